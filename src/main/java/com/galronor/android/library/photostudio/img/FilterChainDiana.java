/*
 * Builds a vignette filter at 60 followed by a levels filter each time init runs. The levels
 * filter sets an input minimum of 21 and maximum of 230, gamma 1.18, and output maximums of 226
 * for green and 190 for blue.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Diana filter
 */
public class FilterChainDiana extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainDiana() {
		mNameResId = R.string.filter_diana;
		mIconResId = R.drawable.filter_diana;
	}
	
	@Override
	void init() throws ZImgException {
		clearFilters();

		// vignette
		FilterVignette vignette = new FilterVignette();
		vignette.setParam(60.0f);
		addFilter(vignette);
		
		// levels
		FilterLevels levels = new FilterLevels();
		levels.setInputMin(21);
		levels.setInputMax(230);
		levels.setGamma(1.18f);
		levels.setOutputMaxG(226);
		levels.setOutputMaxB(190);
		addFilter(levels);
		
		super.init();
	}
}
