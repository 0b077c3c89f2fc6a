/*
 * Changes contrast by building a four-point tone curve from the filter parameter and applying its
 * lookup table to a region through Zpp.curves. The end points stay fixed at 0 and 255 while the
 * two inner points move, and every apply() call builds a new curve.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class ZContrast extends ZFilter {
    
    public ZContrast () {
        this.mNameResId = R.string.filter_contrast;
        this.mIconResId = R.drawable.filter_contrast;
    }
    
    @Override
    Bitmap apply (Bitmap src, Bitmap dst,
                  int roiLeft, int roiTop, int roiWidth, int roiHeight,
                  float scaleFactor) throws ZException {
        if (src == null) throw new ZException (R.string.zx_invalidargument,
                                               "ZContrast.apply()");
        
        if ((src.getWidth() != dst.getWidth()) ||
            (src.getHeight() != dst.getHeight())) throw new ZException (R.string.zx_invalidargument,
                                                                        "ZContrast.apply()");
        
        float parameter = PARAMETER_MIN + mParameter / (PARAMETER_MAX - PARAMETER_MIN); // <0;1>
        parameter = -1.0F + (2.0F * parameter);											// <-1;1>
        parameter *= 50.0F;																// <-50;50>
        
        ZCurves curves = new ZCurves ();
        // p runs from -16 to 16. At +50, p is 16, which gives the points (80,48) and (176,208) and
        // a middle slope of 160/96, about 1.67, so midtones are stretched. At -50 the points are
        // (48,80) and (208,176), with a slope of 0.6. At 0 the curve is the identity.
        int p = Math.round (32.0F * parameter / 100.0F);
        // Points are added in ascending x order because ZCurves interpolates between list
        // neighbours and sizes the table from the first to the last point, which gives 256 entries
        // here.
        curves.addPoint (new ZPoint (0, 0));
        curves.addPoint (new ZPoint (64 + p,
                                     64 - p));
        curves.addPoint (new ZPoint (192 - p,
                                     192 + p));
        curves.addPoint (new ZPoint (255,
                                     255));
        int[] lut = curves.getLUT ();
        
        int sourceStep = src.getRowBytes();
        int destStep = dst.getRowBytes();
        
        int sts = Zpp.curves (src, roiTop * sourceStep + roiLeft * 4, sourceStep,
                               dst, roiTop * destStep + roiLeft * 4, destStep,
                               roiWidth, roiHeight, lut);
        if (ZSts.failed (sts)) throw new ZException (R.string.zx_illegalstate, sts,
                                                     "ZContrast.apply() => Zpp.curves()");
        return dst;
    }
    
}
