/*
 * Builds a five-filter chain each time init runs: levels, saturation at 25, contrast at 40,
 * clarity at 100, then curves. FilterChain applies filters in list order, so the curves run last
 * on pixels the other four have already changed.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Dramatic portrait filter
 */
public class FilterChainDramaticPortrait extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainDramaticPortrait() {
		mNameResId = R.string.filter_dramaticportrait;
		mIconResId = R.drawable.filter_dramaticportrait;
	}
	
	@Override
	void init() throws ZImgException {
		clearFilters();

		// levels
		FilterLevels levels = new FilterLevels();
		levels.setInputMin(12);
		levels.setInputMax(218);
		levels.setGamma(0.9f);
		addFilter(levels);
		
		// saturation
		FilterSaturation saturation = new FilterSaturation();
		saturation.setParam(25.0f);
		addFilter(saturation);
		
		// contrast
		FilterContrast contrast = new FilterContrast();
		contrast.setParam(40.0f);
		addFilter(contrast);
		
		// clarity
		FilterClarity clarity = new FilterClarity();
		clarity.setParam(100.0f);
		addFilter(clarity);
		
		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPoint(0, 0);
		curves.addPoint(66, 45);
		curves.addPoint(206, 198);
		curves.addPoint(255, 255);
		addFilter(curves);
		
		// Called after the list is complete, so all five filters get the source and are
		// initialized.
		super.init();
	}
}
