/*
 * Builds a chain of curves, vibrance at 56 and contrast at 56 each time init runs. The curves
 * filter is given only red, green and blue point sets.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Vitality filter
 */
public class FilterChainVitality extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainVitality() {
		mNameResId = R.string.filter_vitality;
		mIconResId = R.drawable.filter_vitality;
	}
	
	@Override
	void init() throws ZImgException {
		// Terminates and removes the filters an earlier init added, so the chain holds only the
		// three added below.
		clearFilters();
		
		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPointR(0, 0);
		curves.addPointR(59, 60);
		curves.addPointR(182, 217);
		curves.addPointR(255, 255);
		
		curves.addPointG(0, 0);
		curves.addPointG(82, 72);
		curves.addPointG(182, 209);
		curves.addPointG(255, 255);
		
		curves.addPointB(0, 0);
		curves.addPointB(58, 25);
		curves.addPointB(165, 165);
		curves.addPointB(255, 255);
		addFilter(curves);
		
		// vibrance
		FilterVibrance vibrance = new FilterVibrance();
		vibrance.setParam(56.0f);
		addFilter(vibrance);
		
		// contrast
		FilterContrast contrast = new FilterContrast();
		contrast.setParam(56.0f);
		addFilter(contrast);
		
		// Must follow the addFilter calls, so that each new filter gets the source and is
		// initialized.
		super.init();
	}
}
