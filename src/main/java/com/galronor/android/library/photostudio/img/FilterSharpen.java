/*
 * Sharpens or softens a rectangle of a bitmap, depending on which side of the midpoint the filter
 * parameter lies. The parameter is normalised and centred on zero. Negative values run a native
 * box blur, positive values run native sharpening, and values within 0.001 of zero just copy the
 * pixels. The magnitude sets the radius in both cases, scaled by apiScale.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class FilterSharpen extends Filter {

    public FilterSharpen() {
        mNameResId = R.string.filter_sharpen;
        mIconResId = R.drawable.filter_sharpen;
    }

    Bitmap apply(Bitmap srcBitmap, Bitmap dstBitmap, int x, int y, int width, int height, float apiScale) throws ZImgException {
        int ret;

        if (null == srcBitmap) {
            throw new ZImgException(R.string.zx_invalidargument, "FilterSharpen.apply()");
        }
        if (srcBitmap.getWidth() != dstBitmap.getWidth() || srcBitmap.getHeight() != dstBitmap.getHeight()) {
            throw new ZImgException(R.string.zx_invalidargument, "FilterSharpen.apply()");
        }

        // ---------------------------------------------------------------------------
        
        float sharpen = (mParameter - PARAMETER_MIN) / (PARAMETER_MAX - PARAMETER_MIN);

        int srcStep = srcBitmap.getRowBytes();
        int dstStep = dstBitmap.getRowBytes();
        int srcOffset = y * srcStep + x * 4;
        int dstOffset = y * dstStep + x * 4;

        // ---------------------------------------------------------------------------

        float sz = 5.0f;

        sharpen = -1.0F + 2*sharpen;         // <-1 .. 1>
        // The radius grows with strength on either side: sharpen -0.5 with apiScale 1 gives a box
        // radius of 2.5.
        float r = sz * Math.abs(sharpen) * apiScale;

        TSts.ok();

        if (sharpen < -0.001F) {
            ret = Zpp.boxFilter(srcBitmap, srcOffset, srcStep, 
                    dstBitmap, dstOffset, dstStep, width, height, r);
            if (TSts.failed(ret)) {
                throw new ZImgException(R.string.zx_illegalstate, ret, "FilterSharpen.apply() => Zpp.boxFilter()");
            }

            return(dstBitmap);
        }

        if (sharpen > 0.001F) {
            // The amount rises linearly with strength up to 2.0 at full strength; sharpen 0.5
            // gives 1.25.
            float amount = 1.5F * sharpen + 0.5F;

            ret = Zpp.sharpen(srcBitmap, srcOffset, srcStep,
                                dstBitmap, dstOffset, dstStep,
                                width, height,
                                amount, r, 0.299f, 0.587f, 0.114f );
            if (TSts.failed(ret)) {
                throw new ZImgException(R.string.zx_illegalstate, ret, "FilterSharpen.apply() => Zpp.sharpen()");
            }

            return(dstBitmap);
        }

        // Dead band around the midpoint: the pixels are copied so that dst still receives the
        // source rectangle.
        ret = Zpp.copy(srcBitmap, srcOffset, srcStep,
                            dstBitmap, dstOffset, dstStep, width, height );
            if( TSts.failed(ret) )
                throw new ZImgException(R.string.zx_illegalstate, ret, "FilterSharpen.apply() => Zpp.copy()");

        return(dstBitmap);
    }
}
