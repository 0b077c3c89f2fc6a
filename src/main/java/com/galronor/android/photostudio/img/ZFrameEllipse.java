/*
 * Draws an elliptical frame of one gray level around the image through Zpp.frameEllipse, with the
 * ellipse size set by the filter parameter. The full output size comes from mWidth and mHeight,
 * which only setSource() fills, scaled by the scale argument, while mX and mY place the processed
 * region within it.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

import java.security.InvalidParameterException;

/**
 * Ellipse frame operation implementation.
 *
 */
public class ZFrameEllipse extends ZFrame {
	
	/**
	 * The color is used as a gray level for all three channels; only 0 and 255 select a name
	 * resource.
	 */
	public ZFrameEllipse(int color) {
		/* Set different name resource ids for black and white frames */
		if (color == COLOR_BLACK) {
			mNameResId = R.string.frame_ellipse_black;
		} else if (color == COLOR_WHITE) {
			mNameResId = R.string.frame_ellipse_white;
		}
		setColor(color, color, color);
		
	}
	
	@Override
	Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float scale) throws InvalidParameterException, IllegalStateException {
		/* Check params */
		if (src == null) throw new InvalidParameterException();
		if ((src.getWidth() != dst.getWidth()) || (src.getHeight() != dst.getHeight())) throw new InvalidParameterException();
		
		/* Normalize parameter range */
		float param = PARAMETER_MIN + mParameter / (PARAMETER_MAX - PARAMETER_MIN);
		
		int srcStride   = src.getRowBytes();
		int dstStride   = dst.getRowBytes();
		
    	int srcOffs = y * srcStride + x * 4;
    	int dstOffs = y * dstStride + x * 4;
    	
		/* Ellipse size goes from 0.1 to 0.6 with the parameter */
		float shiftellipse = 0.1f + 0.5f * param;
		
		// For a 1000 by 800 source with scale 0.5 this gives 500 by 400.
		int dstWidth  = Math.round(mWidth * scale);
		int dstHeight = Math.round(mHeight * scale);
		
		/* Perform filter operation */
    	int sts = Zpp.frameEllipse(src, srcOffs, srcStride, dst, dstOffs, dstStride, w, h, 
    							   shiftellipse, mRed, mGreen, mBlue, mAlpha, mX, mY, dstWidth, dstHeight);
    	// A negative native status raises IllegalStateException rather than ZException.
    	if (sts < 0) throw new IllegalStateException();
    	
    	return dst;
	}
	
}
