/*
 * Builds a chain of curves, vibrance at 64 and contrast at 60 each time init runs. The curves
 * filter takes only red, green and blue point sets, and FilterChain applies the three filters in
 * that order.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Raspberry filter
 */
public class FilterChainRaspberry extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainRaspberry() {
		mNameResId = R.string.filter_raspberry;
		mIconResId = R.drawable.filter_raspberry;
	}
	
	@Override
	void init() throws ZImgException {
		// Removes filters from any earlier init, after calling term on each of them.
		clearFilters();
		
		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPointR(0, 0);
		curves.addPointR(0, 43);
		curves.addPointR(89, 97);
		curves.addPointR(255, 255);
		
		curves.addPointG(0, 0);
		curves.addPointG(100, 94);
		curves.addPointG(194, 177);
		curves.addPointG(255, 255);
		
		curves.addPointB(0, 0);
		curves.addPointB(0, 24);
		curves.addPointB(255, 225);
		curves.addPointB(255, 255);
		addFilter(curves);
		
		// vibrance
		FilterVibrance vibrance = new FilterVibrance();
		vibrance.setParam(64.0f);
		addFilter(vibrance);
		
		// contrast
		FilterContrast contrast = new FilterContrast();
		contrast.setParam(60.0f);
		addFilter(contrast);
		
		// Runs after the last addFilter call, so all three filters are initialized with the
		// chain's source.
		super.init();
	}
}
