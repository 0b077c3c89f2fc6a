package com.galronor.android.photostudio.img;

/**
 * Base class for frame filters.
 * Provides default frame color.
 *
 */
public class ZFrame extends ZFilter {
	
	/* Some predefined colors */
	public static int COLOR_BLACK = 0;
	/**
	 * These are gray levels: the constructors use the value for all three channels.
	 */
	public static int COLOR_WHITE = 255;

	/**
	 * The default color is opaque white.
	 */
	protected int mRed = 255; 
	protected int mGreen = 255; 
	protected int mBlue = 255;
	protected int mAlpha = 255;
	
	public void setColor(int red,int green,int blue) {
		mRed = red; 
		mGreen = green; 
		mBlue = blue;
		// The three-argument form always resets alpha to fully opaque.
		mAlpha = 255;
	}
	
	public void setColor(int red, int green, int blue, int alpha) {
		mRed = red; 
		mGreen = green; 
		mBlue = blue;
		mAlpha = alpha;
	}
	
}
