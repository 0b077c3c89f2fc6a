/*
 * Adjusts vibrance of a region through Zpp.vibrance, turning the slider value into a strength
 * centered on zero.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class ZVibrance extends ZFilter {
    public ZVibrance() {
        mNameResId = R.string.filter_vibrance;
        mIconResId = R.drawable.filter_vibrance;
    }

    @Override
    Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float scaleFactor) throws ZException {
        if (src == null) {
            throw new ZException(R.string.zx_invalidargument, "ZVibrance.apply()");
        }
        if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
            throw new ZException(R.string.zx_invalidargument, "ZVibrance.apply()");
        }

        float param = PARAMETER_MIN + mParameter / (PARAMETER_MAX - PARAMETER_MIN);
        // For a range from 0 to 100, 0 gives -1, 50 gives 0 and 100 gives 1.
        param = -1.0f + 2.0f * param;

        int srcStep = src.getRowBytes();
        int dstStep = dst.getRowBytes();
        // Offsets assume 4 bytes per pixel, placing the region y rows and x pixels into each
        // bitmap.
        int srcOffset = y * srcStep + x * 4;
        int dstOffset = y * dstStep + x * 4;
        
        int sts = Zpp.vibrance(
                src, srcOffset, srcStep,
                dst, dstOffset, dstStep,
                w, h, param);
        if (ZSts.failed(sts)) {
            throw new ZException(R.string.zx_illegalstate, sts, "ZVibrance.apply() => Zpp.vibrance()");
        }

        return dst;
    }
}
