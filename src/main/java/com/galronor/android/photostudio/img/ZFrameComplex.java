package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

import java.security.InvalidParameterException;

/**
 * A class represents complex frame.
 * 
 */
public class ZFrameComplex extends ZFrame {
	
	public ZFrameComplex(int color) {
		/* Set different name resource ids for black and white frames */
		if (color == COLOR_BLACK) {
			mNameResId = R.string.frame_complex_black;
		} else if (color == COLOR_WHITE) {
			mNameResId = R.string.frame_complex_white;
		}
		setColor(color, color, color);
	}

	@Override
	Bitmap apply(Bitmap src, Bitmap dst,int x, int y, int w, int h, float scale) throws InvalidParameterException, IllegalStateException {
		/* Check params */
		if (src == null) throw new InvalidParameterException();
		if ((src.getWidth() != dst.getWidth()) || (src.getHeight() != dst.getHeight())) throw new InvalidParameterException();
		
		/* Normalize parameter range */
		float param = PARAMETER_MIN + mParameter / (PARAMETER_MAX - PARAMETER_MIN);
		
		int srcStride   = src.getRowBytes();
		int dstStride   = dst.getRowBytes();
		
    	int srcOffs = y * srcStride + x * 4;
    	int dstOffs = y * dstStride + x * 4;
    	
		/* The frame width goes from 1% to 16% of the shorter side, then scaled */
		float minside = Math.min((float) mWidth, (float) mHeight);
		// For a shorter side of 1000 and param 0.5, value is (10 + 75) * scale, which is 85 at
		// scale 1.
		float value = (0.01f * minside + 0.15f * minside * param) * scale;
		
		int dstWidth  = Math.round(mWidth * scale);
		int dstHeight = Math.round(mHeight * scale);
    	
    	/* Perform filter operation */
    	int sts = Zpp.frameComplex(src, srcOffs, srcStride, dst, dstOffs, dstStride, w, h, 
    							   value, mRed, mGreen, mBlue, mAlpha, mX, mY, dstWidth, dstHeight);
    	// Any negative status counts as failure.
    	if (sts < 0) throw new IllegalStateException();
    	
    	return dst;
	}

}
