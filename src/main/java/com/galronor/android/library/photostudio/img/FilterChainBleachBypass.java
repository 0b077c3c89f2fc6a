/*
 * Builds a two-step chain each time init runs: a curves filter, then a saturation filter set to
 * 20. It then hands the chain to the FilterChain init, which sets the sources and initializes the
 * filters.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Bleach bypass filter
 */
public class FilterChainBleachBypass extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainBleachBypass() {
		mNameResId = R.string.filter_bleachbypass;
		mIconResId = R.drawable.filter_bleachbypass;
	}
	
	@Override
	void init() throws ZImgException {
		// Clearing first stops a repeated init call from appending a second copy of every filter.
		clearFilters();
		
		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPoint(0, 0);
		curves.addPoint(78, 46);
		curves.addPoint(181, 201);
		curves.addPoint(255, 255);
		addFilter(curves);
		
		// saturation
		FilterSaturation saturation = new FilterSaturation();
		saturation.setParam(20.0f);
		addFilter(saturation);
		
		super.init();
	}
}
