/*
 * Darkens or lightens toward the edges through Zpp.vignette, using the center of the whole scaled
 * image so a region gets its part of the same vignette.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class ZVignette extends ZFilter {

    public ZVignette() {
        mNameResId = R.string.filter_vignette;
        mIconResId = R.drawable.filter_vignette;
    }
    
    @Override
    Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float scaleFactor) throws ZException {
        if (src == null) {
            throw new ZException(R.string.zx_invalidargument, "ZVignette.apply()");
        }
        if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
            throw new ZException(R.string.zx_invalidargument, "ZVignette.apply()");
        }

        // Center of the full image at the current scale; >>1 floors odd sizes, so a width of 3001
        // gives 1500 before scaling.
        float cx = Math.round((mWidth >> 1) * scaleFactor);
        float cy = Math.round((mHeight >> 1) * scaleFactor);
        
        float param = PARAMETER_MIN + mParameter / (PARAMETER_MAX - PARAMETER_MIN);
        param = -1.0f + 2.0f * param;
        // Halving narrows the strength to ±0.5, e.g. 0 gives -0.5 for a range from 0 to 100.
        param = param / 2.0f;

        int srcStep = src.getRowBytes();
        int dstStep = dst.getRowBytes();
        int srcOffset = y * srcStep + x * 4;
        int dstOffset = y * dstStep + x * 4;
        
        // cx and cy describe the whole image while w and h cover only the region, so the region
        // offset mX, mY is passed along with them.
        int sts = Zpp.vignette(
                src, srcOffset, srcStep,
                dst, dstOffset, dstStep,
                w, h,
                param, cx, cy, mX, mY);
        if (ZSts.failed(sts)) {
            throw new ZException(R.string.zx_illegalstate, sts, "ZVignette.apply() => Zpp.vignette()");
        }

        return dst;
    }
}
