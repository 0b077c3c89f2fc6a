/*
 * Runs the native clarity filter Zpp.clarity over a region of interest, with a radius that grows
 * with the image size. init() has to run before apply() so that mSizeFactor matches the current
 * mWidth and mHeight. apply() then rescales the radius by the caller's scale factor and passes it
 * to the native call together with luminance weights.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class ZClarity extends ZFilter {
    
    /**
     * Radius for the full-size image; it stays zero until init() is called.
     */
    private float mSizeFactor;
    
    public ZClarity () {
        this.mNameResId = R.string.filter_clarity;
        this.mIconResId = R.drawable.filter_clarity;
    }
    
    @Override
    void init () {
        // The diagonal of a 1920x1080 image is about 2203, which the next step turns into a radius
        // of about 18.4; a 3000-pixel diagonal gives exactly 25.
        mSizeFactor = (float)Math.sqrt ((float)mWidth * mWidth + (float)mHeight * mHeight);
        
        // radius scales with the image diagonal
        mSizeFactor = (float)(mSizeFactor / 3000.0F * 25.0F);
    }
    
    @Override
    Bitmap apply (Bitmap src, Bitmap dst,
                  int roiLeft, int roiTop, int roiWidth, int roiHeight,
                  float scaleFactor) throws ZException {
        if (src == null) throw new ZException (R.string.zx_invalidargument,
                                               "ZClarity.apply()");
        
        if ((src.getWidth() != dst.getWidth()) ||
            (src.getHeight() != dst.getHeight())) throw new ZException (R.string.zx_invalidargument,
                                                                        "ZClarity.apply()");
        
        float parameter = PARAMETER_MIN + mParameter / (PARAMETER_MAX - PARAMETER_MIN); // <0;1>
        parameter = -1.0F + (float)(2.0F * parameter);									// <-1;1>

        int sourceStep = src.getRowBytes();
        int destStep = dst.getRowBytes();
        
        // Multiplying by scaleFactor shrinks the radius for a downscaled bitmap so the effect
        // keeps its proportions; the three trailing constants are the Rec. 601 luma weights.
        int sts = Zpp.clarity (src, roiTop * sourceStep + roiLeft * 4, sourceStep,
                               dst, roiTop * destStep + roiLeft * 4, destStep,
                               roiWidth, roiHeight, parameter, mSizeFactor * scaleFactor,
                               0.299F, 0.587F, 0.114F);
        if (ZSts.failed (sts)) throw new ZException (R.string.zx_illegalstate, sts,
                                                     "ZClarity.apply() => Zpp.clarity()");
        return dst;
    }
}
