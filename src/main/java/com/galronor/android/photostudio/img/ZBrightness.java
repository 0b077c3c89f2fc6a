/*
 * Brightens or darkens a region of interest by passing both bitmaps, byte offsets and row strides
 * to the native Zpp.brightness routine. The stored filter parameter is rescaled to a signed
 * strength first, and a failing native status is raised as a ZException.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class ZBrightness extends ZFilter {
    
    public ZBrightness () {
        this.mNameResId = R.string.filter_brightness;
    }
    
    @Override
    Bitmap apply (Bitmap src, Bitmap dst,
                  int roiLeft, int roiTop, int roiWidth, int roiHeight,
                  float scaleFactor) throws ZException {
        if (src == null) throw new ZException (R.string.zx_invalidargument,
                                               "ZBrightness.apply()");
        
        if ((src.getWidth() != dst.getWidth()) ||
            (src.getHeight() != dst.getHeight())) throw new ZException (R.string.zx_invalidargument,
                                                                        "ZBrightness.apply()");
        
        // Maps the parameter into <0;1> and then to <-1;1>, so the middle of the parameter range
        // becomes 0.
        float parameter = PARAMETER_MIN + mParameter / (PARAMETER_MAX - PARAMETER_MIN);	// <0;1>
        parameter = -1.0F + (float)(2.0F * parameter);									// <-1;1>

        int sourceStep = src.getRowBytes();
        int destStep = dst.getRowBytes();

        // The start offset is roiTop rows of stride bytes plus roiLeft pixels of 4 bytes each,
        // since the code assumes 32-bit pixels.
        int sts = Zpp.brightness (src, roiTop * sourceStep + roiLeft * 4, sourceStep,
                                  dst, roiTop * destStep + roiLeft * 4, destStep,
                                  roiWidth, roiHeight, parameter);
        if (ZSts.failed (sts)) throw new ZException (R.string.zx_illegalstate, sts,
                                                     "ZBrightness.apply() => Zpp.brightness()");
        return dst;
    }
}
