/*
 * Builds a chain of curves, a temperature filter set to 4526, and clarity at 75 each time init
 * runs. The curves filter gets an addPoint set plus red, green and blue sets. FilterChain
 * initializes and applies the three filters in that order.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.photostudio.R;

/**
 * Greenland filter
 */
public class FilterChainGreenland extends FilterChain {

	/**
	 * Constructor
	 */
	public FilterChainGreenland() {
		mNameResId = R.string.filter_greenland;
		mIconResId = R.drawable.filter_greenland;
	}
	
	@Override
	void init() throws ZImgException {
		// Clearing first makes init repeatable, because old filters are terminated and dropped
		// rather than kept beside the new ones.
		clearFilters();

		// curves
		FilterCurves curves = new FilterCurves();
		curves.addPoint(0, 0);
		curves.addPoint(0, 39);
		curves.addPoint(45, 59);
		curves.addPoint(120, 118);
		curves.addPoint(231, 255);
		curves.addPoint(255, 255);
		
		curves.addPointR(0, 0);
		curves.addPointR(67, 38);
		curves.addPointR(255, 255);
		
		curves.addPointG(0, 0);
		curves.addPointG(220, 185);
		curves.addPointG(255, 255);
		
		curves.addPointB(0, 0);
		curves.addPointB(87, 52);
		curves.addPointB(232, 172);
		curves.addPointB(255, 255);
		addFilter(curves);
		
		// temperature
		FilterTemperature temperature = new FilterTemperature();
		temperature.setTemperature(4526);
		addFilter(temperature);
		
		// clarity
		FilterClarity clarity = new FilterClarity();
		clarity.setParam(75.0f);
		addFilter(clarity);
		
		super.init();
	}
}
