/*
 * Builds a chain of saturation at 60, contrast at 40, clarity at 20 and vignette at 60 each time
 * init runs. It relies on FilterChain to initialize and apply them in that order.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Dreamportrait filter
 */
public class FilterChainDreamPortrait extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainDreamPortrait() {
		mNameResId = R.string.filter_dreamportrait;
		mIconResId = R.drawable.filter_dreamportrait;
	}
	
	@Override
	void init() throws ZImgException {
		// Without this, each init call would append another four filters to the chain.
		clearFilters();

		// saturation
		FilterSaturation saturation = new FilterSaturation();
		saturation.setParam(60.0f);
		addFilter(saturation);
		
		// contrast
		FilterContrast contrast = new FilterContrast();
		contrast.setParam(40.0f);
		addFilter(contrast);
		
		// clarity
		FilterClarity clarity = new FilterClarity();
		clarity.setParam(20.0f);
		addFilter(clarity);
		
		// vignette
		FilterVignette vignette = new FilterVignette();
		vignette.setParam(60.0f);
		addFilter(vignette);
		
		super.init();
	}
}
