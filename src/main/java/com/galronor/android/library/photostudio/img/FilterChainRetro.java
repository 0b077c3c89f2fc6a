/*
 * Builds a chain of curves, vignette at 66 and contrast at 70 each time init runs. FilterChain
 * applies filters in list order, so the curves act first and contrast acts last, on pixels the
 * vignette has already changed. The curves filter takes red, green and blue point sets only.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Retro filter
 */
public class FilterChainRetro extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainRetro() {
		mNameResId = R.string.filter_retro;
		mIconResId = R.drawable.filter_retro;
	}
	
	@Override
	void init() throws ZImgException {
		// Clearing first keeps a repeated init from doubling the chain.
		clearFilters();

		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPointR(0, 0);
		curves.addPointR(0, 8);
		curves.addPointR(44, 43);
		curves.addPointR(201, 200);
		curves.addPointR(255, 242);
		curves.addPointR(255, 255);
		
		curves.addPointG(0, 0);
		curves.addPointG(0, 14);
		curves.addPointG(66, 67);
		curves.addPointG(126, 126);
		curves.addPointG(187, 180);
		curves.addPointG(255, 225);
		curves.addPointG(255, 255);
		
		curves.addPointB(0, 0);
		curves.addPointB(0, 40);
		curves.addPointB(62, 92);
		curves.addPointB(255, 203);
		curves.addPointB(255, 255);
		addFilter(curves);
		
		// vignette
		FilterVignette vignette = new FilterVignette();
		vignette.setParam(66.0f);
		addFilter(vignette);
		
		// contrast
		FilterContrast contrast = new FilterContrast();
		contrast.setParam(70.0f);
		addFilter(contrast);
		
		super.init();
	}
}
