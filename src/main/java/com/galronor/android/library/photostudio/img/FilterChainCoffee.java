/*
 * Builds a curves, saturation and contrast chain each time init runs, with saturation set to 25
 * and contrast to 40. FilterChain applies them in that order. The curves filter gets a point set
 * through addPoint plus separate sets through addPointR, addPointG and addPointB.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Coffee filter
 */
public class FilterChainCoffee extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainCoffee() {
		mNameResId = R.string.filter_coffee;
		mIconResId = R.drawable.filter_coffee;
	}
	
	@Override
	void init() throws ZImgException {
		clearFilters();
		
		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPoint(0, 0);
		curves.addPoint(151, 177);
		curves.addPoint(255, 255);
		
		curves.addPointR(0, 0);
		curves.addPointR(0, 44);
		curves.addPointR(255, 212);
		curves.addPointR(255, 255);
		
		curves.addPointG(0, 0);
		curves.addPointG(94, 53);
		curves.addPointG(255, 255);
		
		curves.addPointB(0, 0);
		curves.addPointB(105, 46);
		curves.addPointB(255, 255);
		addFilter(curves);
		
		// saturation
		FilterSaturation saturation = new FilterSaturation();
		saturation.setParam(25.0f);
		addFilter(saturation);
		
		// contrast
		FilterContrast contrast = new FilterContrast();
		contrast.setParam(40.0f);
		addFilter(contrast);
		
		// Must run after all the addFilter calls, so that every new filter receives the source and
		// is initialized.
		super.init();
	}
}
