/*
 * Produces a tint-only colour correction by reusing the white-balance matrix of FilterTemperature
 * with both temperature arguments fixed at 5600, so mTint from setParam is the only input that
 * changes it.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

    public class FilterTint extends FilterTemperature {

        public FilterTint() {
            mNameResId = R.string.filter_tint;
            mIconResId = R.drawable.filter_tint;
        }

        @Override
        public void setParam(float param01) {
            // A param01 of 50 gives round(-200 + 200) = 0; 0 gives -200 and 100 gives 200.
            mTint = Math.round(-200 + param01 * 4);
        }
        
        @Override
        Bitmap apply(Bitmap src, Bitmap dst, int offsetX, int offsetY, int w, int h, float scaleFactor) throws ZImgException {
            if ((null == src) || (src.getWidth() != dst.getWidth()) || (src.getHeight() != dst.getHeight()))
                throw new ZImgException(R.string.zx_invalidargument, "FilterTint.apply()");

            final float[][] m = computeWBCorrectionMatrixWithTT(5600, 5600, mTint);

            int srcStep  = src.getRowBytes();
            int dstStep = dst.getRowBytes();
            // Byte offset of the region's first pixel at 4 bytes per pixel; rowBytes 400, offsetX
            // 10 and offsetY 2 give 820.
            int srcPos = srcStep * offsetY + offsetX * 4; 
            int dstPos = dstStep * offsetY + offsetX * 4;

            // Only the four diagonal entries of the matrix reach the native call.
            int tStatus = Zpp.temperature(src, srcPos, srcStep, dst, dstPos, dstStep, w, h, m[0][0],
                    m[1][1], m[2][2], m[3][3]);
            if (TSts.failed(tStatus))
                throw new ZImgException(R.string.zx_illegalstate, tStatus, "FilterTint.apply() => Zpp.temperature()");

            return dst;
        }
    }
