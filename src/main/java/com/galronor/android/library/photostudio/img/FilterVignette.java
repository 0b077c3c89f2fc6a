/*
 * Runs Zpp.vignette over a w by h region of src into a dst of equal size, with radii taken from
 * the full image size rather than the region, a signed strength from mParameter, and the mX, mY
 * offsets.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

    /** Ztmavi okraje obrazku */
    public class FilterVignette extends Filter {
        public FilterVignette() {
            mNameResId = R.string.filter_vignette;
            mIconResId = R.drawable.filter_vignette;
        }
        
        @Override
        Bitmap apply(Bitmap src, Bitmap dst, int offsetX, int offsetY, int w, int h, float scaleFactor) throws ZImgException {
            if ((null == src) || (src.getWidth() != dst.getWidth()) || (src.getHeight() != dst.getHeight()))
                throw new ZImgException(R.string.zx_invalidargument, "FilterVignette.apply()");

            // mWidth >> 1 halves the full width; mWidth 1000 at scaleFactor 0.5 gives radiusX
            // round(250) = 250.
            float radiusX = Math.round((mWidth >> 1) * scaleFactor);
            float radiusY = Math.round((mHeight >> 1) * scaleFactor);
            // Maps inner = PARAMETER_MIN + mParameter / (PARAMETER_MAX - PARAMETER_MIN) by inner*2
            // - 1; after the halving below, inner 0 gives -0.5 and inner 1 gives 0.5.
            float effect = -1.0f + (PARAMETER_MIN + mParameter / (PARAMETER_MAX - PARAMETER_MIN)) * 2;
         
            // samotny efekt je pul od zadaneho
            effect /= 2;

            int srcStep  = src.getRowBytes();
            int dstStep = dst.getRowBytes();
            int srcPos = srcStep * offsetY + offsetX * 4; 
            int dstPos = dstStep * offsetY + offsetX * 4;
            
            int tStatus = Zpp.vignette(src, srcPos, srcStep, dst, dstPos, dstStep, w, h, effect, radiusX,
                    radiusY, mX, mY);
            if (TSts.failed(tStatus))
                throw new ZImgException(R.string.zx_illegalstate, tStatus, "FilterVignette.apply() => Zpp.vignette()");

            return dst;
        }
    }
