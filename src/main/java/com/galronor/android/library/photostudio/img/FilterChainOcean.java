/*
 * Builds a chain of curves, vibrance at 64 and contrast at 60 each time init runs, and FilterChain
 * applies them in that order. The curves filter gets an addPoint set plus separate red, green and
 * blue sets.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Ocean filter
 */
public class FilterChainOcean extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainOcean() {
		mNameResId = R.string.filter_ocean;
		mIconResId = R.drawable.filter_ocean;
	}
	
	@Override
	void init() throws ZImgException {
		// Without clearing, each init call would grow the chain by another three filters.
		clearFilters();

		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPoint(0, 0);
		curves.addPoint(0, 33);
		curves.addPoint(46, 50);
		curves.addPoint(125, 112);
		curves.addPoint(224, 255);
		curves.addPoint(255, 255);
		
		curves.addPointR(0, 0);
		curves.addPointR(89, 48);
		curves.addPointR(255, 255);
		
		curves.addPointG(0, 0);
		curves.addPointG(0, 9);
		curves.addPointG(157, 153);
		curves.addPointG(255, 235);
		curves.addPointG(255, 255);
		
		curves.addPointB(0, 0);
		curves.addPointB(45, 74);
		curves.addPointB(161, 162);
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
		
		// Must come last, so the vibrance and contrast filters added above also receive the
		// source.
		super.init();
	}
}
