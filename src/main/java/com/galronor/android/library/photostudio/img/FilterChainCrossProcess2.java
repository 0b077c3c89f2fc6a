/*
 * Builds a chain holding a single curves filter each time init runs. The filter gets an addPoint
 * set and separate red, green and blue sets. The base init then gives it the chain's source and
 * initializes it.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Cross process filter
 */
public class FilterChainCrossProcess2 extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainCrossProcess2() {
		mNameResId = R.string.filter_crossprocess2;
		mIconResId = R.drawable.filter_crossprocess2;
	}
	
	@Override
	void init() throws ZImgException {
		// clearFilters also calls term on the filters left from any earlier init before dropping
		// them.
		clearFilters();
		
		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPoint(0, 0);
		curves.addPoint(59, 36);
		curves.addPoint(124, 116);
		curves.addPoint(172, 183);
		curves.addPoint(218, 225);
		curves.addPoint(255, 244);
		curves.addPoint(255, 255);
		
		curves.addPointR(0, 0);
		curves.addPointR(47, 52);
		curves.addPointR(96, 103);
		curves.addPointR(171, 170);
		curves.addPointR(213, 207);
		curves.addPointR(255, 255);
		
		curves.addPointG(0, 0);
		curves.addPointG(40, 57);
		curves.addPointG(102, 124);
		curves.addPointG(184, 191);
		curves.addPointG(255, 255);
		
		curves.addPointB(0, 0);
		curves.addPointB(0, 67);
		curves.addPointB(255, 190);
		curves.addPointB(255, 255);
		addFilter(curves);
		
		super.init();
	}
}
