/*
 * Builds a chain of curves followed by contrast at 40 each time init runs. FilterChain then passes
 * the source to both filters and initializes them in that order. The curves filter uses red, green
 * and blue sets only.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Sunset filter
 */
public class FilterChainSunset extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainSunset() {
		mNameResId = R.string.filter_sunset;
		mIconResId = R.drawable.filter_sunset;
	}
	
	@Override
	void init() throws ZImgException {
		// Drops the filters from any earlier init.
		clearFilters();
		
		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPointR(0, 0);
		curves.addPointR(0, 33);
		curves.addPointR(152, 200);
		curves.addPointR(255, 246);
		curves.addPointR(255, 255);
		
		curves.addPointG(0, 0);
		curves.addPointG(57, 46);
		curves.addPointG(188, 205);
		curves.addPointG(255, 255);
		
		curves.addPointB(0, 0);
		curves.addPointB(0, 19);
		curves.addPointB(120, 73);
		curves.addPointB(255, 255);
		addFilter(curves);
		
		// contrast
		FilterContrast contrast = new FilterContrast();
		contrast.setParam(40.0f);
		addFilter(contrast);
		
		super.init();
	}
}
