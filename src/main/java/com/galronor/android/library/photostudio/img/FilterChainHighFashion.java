/*
 * Builds a chain holding only a curves filter each time init runs. The filter is given red, green
 * and blue point sets and no addPoint calls. FilterChain then gives it the source and initializes
 * it.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * High fashion filter
 */
public class FilterChainHighFashion extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainHighFashion() {
		mNameResId = R.string.filter_highfashion;
		mIconResId = R.drawable.filter_highfashion;
	}
	
	@Override
	void init() throws ZImgException {
		// Drops any filters left from a previous init.
		clearFilters();
		
		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPointR(0, 0);
		curves.addPointR(0, 77);
		curves.addPointR(104, 173);
		curves.addPointR(202, 244);
		curves.addPointR(255, 255);
		
		curves.addPointG(0, 0);
		curves.addPointG(0, 73);
		curves.addPointG(116, 170);
		curves.addPointG(255, 255);
		
		curves.addPointB(0, 0);
		curves.addPointB(0, 82);
		curves.addPointB(131, 172);
		curves.addPointB(255, 221);
		curves.addPointB(255, 255);
		addFilter(curves);
		
		super.init();
	}
}
