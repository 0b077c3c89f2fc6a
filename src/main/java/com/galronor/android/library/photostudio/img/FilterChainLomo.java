/*
 * Builds a vignette filter at 80 followed by a curves filter each time init runs, so the curves
 * act on the vignetted pixels. The curves filter gets red, green and blue point sets only.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Lomo filter
 */
public class FilterChainLomo extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainLomo() {
		mNameResId = R.string.filter_lomo;
		mIconResId = R.drawable.filter_lomo;
	}
	
	@Override
	void init() throws ZImgException {
		clearFilters();
		
		// vignette
		FilterVignette vignette = new FilterVignette();
		vignette.setParam(80.0f);
		addFilter(vignette);
		
		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPointR(0, 0);
		curves.addPointR(50, 0);
		curves.addPointR(195, 255);
		curves.addPointR(255, 255);
		
		curves.addPointG(0, 0);
		curves.addPointG(178, 193);
		curves.addPointG(255, 255);
		
		curves.addPointB(0, 0);
		curves.addPointB(99, 65);
		curves.addPointB(183, 157);
		curves.addPointB(255, 255);
		addFilter(curves);
		
		// Initializes both filters once the list is final.
		super.init();
	}
}
