/*
 * Builds a chain holding a single curves filter each time init runs, with red, green and blue
 * point sets only. The blue set has six points and the others have four. FilterChain then sets the
 * filter's source and initializes it.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Red hell filter
 */
public class FilterChainRedHell extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainRedHell() {
		mNameResId = R.string.filter_redhell;
		mIconResId = R.drawable.filter_redhell;
	}
	
	@Override
	void init() throws ZImgException {
		clearFilters();
		
		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPointR(0, 0);
		curves.addPointR(60, 109);
		curves.addPointR(147, 221);
		curves.addPointR(255, 255);
		
		curves.addPointG(0, 0);
		curves.addPointG(95, 55);
		curves.addPointG(198, 221);
		curves.addPointG(255, 255);
		
		curves.addPointB(0, 0);
		curves.addPointB(97, 11);
		curves.addPointB(149, 79);
		curves.addPointB(193, 171);
		curves.addPointB(226, 235);
		curves.addPointB(255, 255);
		addFilter(curves);
		
		super.init();
	}
}
