/*
 * Builds a chain of saturation at 15 followed by a curves filter each time init runs. The curves
 * filter sets points only through addPointR and addPointG, so it is given no blue points.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Gloomy filter
 */
public class FilterChainGloomy extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainGloomy() {
		mNameResId = R.string.filter_gloomy;
		mIconResId = R.drawable.filter_gloomy;
	}
	
	@Override
	void init() throws ZImgException {
		clearFilters();
		
		// saturation
		FilterSaturation saturation = new FilterSaturation();
		saturation.setParam(15.0f);
		addFilter(saturation);
		
		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPointR(0, 0);
		curves.addPointR(64, 0);
		curves.addPointR(194, 255);
		curves.addPointR(255, 255);
		curves.addPointG(0, 0);
		curves.addPointG(38, 0);
		curves.addPointG(226, 255);
		curves.addPointG(255, 255);
		addFilter(curves);
		
		// Initializes both filters once the list is built.
		super.init();
	}
}
