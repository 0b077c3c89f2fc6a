/*
 * Sharpens a region through Zpp.unsharpMask, with the strength taken from the slider value and a
 * 2-pixel base radius scaled to the working size.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class ZUnsharpMask extends ZFilter {
    private float mRadius = 2.0f;

    public ZUnsharpMask() {
        mNameResId = R.string.filter_unsharpmask;
    }

    @Override
    Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float scaleFactor) throws ZException {
        if (src == null) {
            throw new ZException(R.string.zx_invalidargument, "ZUnsharpMask.apply()");
        }
        if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
            throw new ZException(R.string.zx_invalidargument, "ZUnsharpMask.apply()");
        }

        // param is mParameter over the range width; for a width of 100, 50 gives param 0.5 and
        // amount 1.0.
        float param = mParameter / (PARAMETER_MAX - PARAMETER_MIN);

        float amount = 2.0f * param;
        // Scaling keeps the radius proportional to the image, e.g. 1 pixel at a scaleFactor of
        // 0.5.
        float radius = scaleFactor * mRadius;

        int srcStep = src.getRowBytes();
        int dstStep = dst.getRowBytes();
        int srcOffset = y * srcStep + x * 4;
        int dstOffset = y * dstStep + x * 4;
        
        // The last three values are the Rec. 601 luma weights.
        int sts = Zpp.unsharpMask(
                src, srcOffset, srcStep,
                dst, dstOffset, dstStep,
                w, h,
                amount, radius,
                0.299f, 0.587f, 0.114f);
        if (ZSts.failed(sts)) {
            throw new ZException(R.string.zx_illegalstate, sts, "ZUnsharpMask.apply() => Zpp.unsharpMask()");
        }

        return dst;
    }
}
