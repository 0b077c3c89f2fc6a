/*
 * Changes colour saturation in a rectangle of a bitmap through one native call. apply checks the
 * bitmaps and turns the filter parameter into a saturation factor. It passes that factor and the
 * rectangle's byte offsets to Zpp.saturation, and throws ZException if the call fails.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class ZSaturation extends ZFilter {

    public ZSaturation() {
        mNameResId = R.string.filter_saturation;
        mIconResId = R.drawable.filter_saturation;
    }

    Bitmap apply(Bitmap srcBitmap, Bitmap dstBitmap, int x, int y, int width, int height, float apiScale) throws ZException {
        int ret;

        if (null == srcBitmap) {
            throw new ZException(R.string.zx_invalidargument, "ZSaturation.apply()");
        }
        if (srcBitmap.getWidth() != dstBitmap.getWidth() || srcBitmap.getHeight() != dstBitmap.getHeight()) {
            throw new ZException(R.string.zx_invalidargument, "ZSaturation.apply()");
        }

        // ---------------------------------------------------------------------------

        float saturation = PARAMETER_MIN + (mParameter / (PARAMETER_MAX - PARAMETER_MIN));
        saturation = 0.0F + 2 * saturation; // <0 , 2>

        int srcStep = srcBitmap.getRowBytes();
        int dstStep = dstBitmap.getRowBytes();
        int srcOffset = y * srcStep + x * 4;
        // The offsets count four bytes per pixel and getRowBytes per row, so only the requested
        // rectangle is processed.
        int dstOffset = y * dstStep + x * 4;

        // ---------------------------------------------------------------------------

        ret = Zpp.saturation(srcBitmap, srcOffset, srcStep, dstBitmap, dstOffset, dstStep,
                              width, height, saturation);

        if (ZSts.failed(ret)) {
            throw new ZException(R.string.zx_illegalstate, ret, "ZSaturation.apply() => Zpp.saturation()");
        }
        return(dstBitmap);
    }
}
