/*
 * Builds a chain of curves, saturation at 25 and contrast at 40 each time init runs. The curves
 * filter takes an addPoint set and separate red, green and blue sets. FilterChain then initializes
 * and applies the three filters in that order.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Rainy day filter
 */
public class FilterChainRainyDay extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainRainyDay() {
		mNameResId = R.string.filter_rainyday;
		mIconResId = R.drawable.filter_rainyday;
	}
	
	@Override
	void init() throws ZImgException {
		// Keeps repeated init calls from stacking extra copies of the three filters.
		clearFilters();
		
		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPoint(0, 0);
		curves.addPoint(88, 87);
		curves.addPoint(212, 186);
		curves.addPoint(255, 255);
		
		curves.addPointR(0, 0);
		curves.addPointR(0, 6);
		curves.addPointR(84, 80);
		curves.addPointR(195, 224);
		curves.addPointR(255, 255);
		
		curves.addPointG(0, 0);
		curves.addPointG(97, 99);
		curves.addPointG(208, 229);
		curves.addPointG(255, 255);
		
		curves.addPointB(0, 0);
		curves.addPointB(0, 41);
		curves.addPointB(130, 89);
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
		
		super.init();
	}
}
