/*
 * Adjusts colour vibrance by a signed amount mapped from mParameter, running Zpp.vibrance over a w
 * by h region of src and writing the same region of dst, which must match src in width and height.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

    /** Uprava vibrance.
     * 
     * Zvedne syceni barev se slabym puvodnim syceni. */
    public class FilterVibrance extends Filter {
        public FilterVibrance() {
            mNameResId = R.string.filter_vibrance;
            mIconResId = R.drawable.filter_vibrance;
        }
        
        @Override
        Bitmap apply(Bitmap src, Bitmap dst, int offsetX, int offsetY, int w, int h, float scaleFactor) throws ZImgException {
            if ((null == src) || (src.getWidth() != dst.getWidth()) || (src.getHeight() != dst.getHeight()))
                throw new ZImgException(R.string.zx_invalidargument, "FilterVibrance.apply()");

            // inner = PARAMETER_MIN + mParameter / (PARAMETER_MAX - PARAMETER_MIN) is mapped by
            // inner*2 - 1, so inner 0.5 gives 0 and inner 1 gives 1.
            float vibrance = -1.0f + (PARAMETER_MIN + (mParameter) / (PARAMETER_MAX - PARAMETER_MIN)) * 2; 

            int srcStep  = src.getRowBytes();
            int dstStep = dst.getRowBytes();
            // Both offsets use the same pixel position, but each steps rows by its own bitmap's
            // rowBytes.
            int srcPos = srcStep * offsetY + offsetX * 4; 
            int dstPos = dstStep * offsetY + offsetX * 4;

            int tStatus = Zpp.vibrance(src, srcPos, srcStep, dst, dstPos, dstStep, w, h, vibrance);
            if (TSts.failed(tStatus))
                throw new ZImgException(R.string.zx_illegalstate, tStatus, "FilterVibrance.apply() => Zpp.vibrance()");

            return dst;
        }
    }
