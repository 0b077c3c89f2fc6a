/*
 * Raises or lowers local contrast (clarity) with a native Zpp routine. The effect size grows with
 * the image diagonal, so the result looks similar across resolutions.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class FilterClarity extends Filter {

	private float mSizeFactor;
	
    public FilterClarity() {
		super();
    	mNameResId = R.string.filter_clarity;
    	mIconResId = R.drawable.filter_clarity;
    }
 
    @Override
    void init() {
    	// calculate diagonal
    	mSizeFactor = (float)Math.sqrt((float)mWidth*mWidth + (float)mHeight*mHeight);
    	// define size factor for different resolutions
    	mSizeFactor = (mSizeFactor/3000.0f)*25.0f;
    }
 
    @Override
    Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float scaleFactor) throws ZImgException {
    	if(src == null || src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
    		throw new ZImgException(R.string.zx_invalidargument, "FilterClarity.apply()");
    	}

    	// The parameter is normalized with PARAMETER_MAX and PARAMETER_MIN and then stretched by
    	// 2x-1. A 0..1 fraction therefore becomes a strength from -1 to 1.
    	float par = -1.0f + 2.0f * (0.00f + (mParameter / (PARAMETER_MAX - PARAMETER_MIN) + PARAMETER_MIN));
    	
    	int step = src.getRowBytes();
        int offset = y*step + (x<<2); 

    	int dstStep = dst.getRowBytes();
        int dstOffset = y*dstStep + (x<<2);

        // The weights 0.299, 0.587 and 0.114 are the standard luma weights for R, G and B. The
        // size factor follows the preview scale.
        int status = Zpp.clarity(src, offset, step, dst, dstOffset, dstStep, w, h, par, mSizeFactor*scaleFactor, 0.299f, 0.587f, 0.114f);
        if(TSts.failed(status)) {
        	throw new ZImgException(R.string.zx_illegalstate, status, "FilterClarity.apply() => Zpp.clarity()");
        }

        return dst;    	
    }

}
