/*
 * Builds a chain of curves followed by saturation at 40, rebuilt each time init runs. The curves
 * are set only through addPointR, addPointG and addPointB. FilterChain then initializes both
 * filters in list order.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Polaroid effect filter
 */
public class FilterChainPolaroidEffect extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainPolaroidEffect() {
		mNameResId = R.string.filter_polaroideffect;
		mIconResId = R.drawable.filter_polaroideffect;
	}
	
	@Override
	void init() throws ZImgException {
		// Terminates and discards any filters left from an earlier init.
		clearFilters();
		
		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPointR(0, 0);
		curves.addPointR(31, 31);
		curves.addPointR(151, 217);
		curves.addPointR(255, 255);
		
		curves.addPointG(0, 0);
		curves.addPointG(43, 35);
		curves.addPointG(174, 220);
		curves.addPointG(255, 255);
		
		curves.addPointB(0, 0);
		curves.addPointB(0, 45);
		curves.addPointB(255, 222);
		curves.addPointB(255, 255);
		addFilter(curves);
		
		// saturation
		FilterSaturation saturation = new FilterSaturation();
		saturation.setParam(40.0f);
		addFilter(saturation);
		
		super.init();
	}
}
