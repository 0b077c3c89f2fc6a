/*
 * Tint filter built on ZTemperature: setParam maps the slider value to mTint, and apply feeds the
 * diagonal of the matrix from computeWBCorrectionMatrixWithTT to Zpp.temperature for the given
 * region.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class ZTint extends ZTemperature {

    public ZTint() {
        mNameResId = R.string.filter_tint;
    }

    @Override
    public void setParam(float parameter) {
        // Linear map with 50 as neutral: 0 gives -200, 50 gives 0 and 100 gives 200.
        mTint = Math.round(-200.0f + 4.0f * parameter);
    }

    @Override
    Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float scaleFactor) throws ZException {
        if (src == null) {
            throw new ZException(R.string.zx_invalidargument, "ZTint.apply()");
        }
        if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
            throw new ZException(R.string.zx_invalidargument, "ZTint.apply()");
        }

        // Both temperature arguments are the same 5600, so only mTint changes the matrix, and only
        // its four diagonal entries reach the native call.
        float[][] p = computeWBCorrectionMatrixWithTT(5600, 5600, mTint);

        int srcStep = src.getRowBytes();
        int dstStep = dst.getRowBytes();
        int srcOffset = y * srcStep + x * 4;
        int dstOffset = y * dstStep + x * 4;
        
        int sts = Zpp.temperature(
                src, srcOffset, srcStep,
                dst, dstOffset, dstStep,
                w, h,
                p[0][0], p[1][1], p[2][2], p[3][3]);
        if (ZSts.failed(sts)) {
            throw new ZException(R.string.zx_illegalstate, sts, "ZTint.apply() => Zpp.temperature()");
        }

        return dst;
    }
}
