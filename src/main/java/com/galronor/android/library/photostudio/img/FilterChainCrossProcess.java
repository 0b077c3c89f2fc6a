/*
 * Builds a chain of curves followed by contrast at 60 each time init runs. The curves filter gets
 * only red, green and blue point sets, with no addPoint calls. FilterChain then initializes both
 * filters in that order.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Cross process filter
 */
public class FilterChainCrossProcess extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainCrossProcess() {
		mNameResId = R.string.filter_crossprocess;
		mIconResId = R.drawable.filter_crossprocess;
	}
	
	@Override
	void init() throws ZImgException {
		// Emptying the list first stops a second init from leaving two copies of each filter in
		// the chain.
		clearFilters();
		
		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPointR(0, 0);
		curves.addPointR(90, 40);
		curves.addPointR(178, 188);
		curves.addPointR(227, 255);
		curves.addPointR(255, 255);
		
		curves.addPointG(0, 0);
		curves.addPointG(65, 65);
		curves.addPointG(185, 205);
		curves.addPointG(255, 255);
		
		curves.addPointB(0, 0);
		curves.addPointB(0, 23);
		curves.addPointB(255, 227);
		curves.addPointB(255, 255);
		addFilter(curves);
		
		// contrast
		FilterContrast contrast = new FilterContrast();
		contrast.setParam(60.0f);
		addFilter(contrast);
		
		super.init();
	}
}
