/*
 * Resizes a whole bitmap to the size given by setParams, which must be called before apply. apply
 * allocates a new ARGB_8888 bitmap of that size. It downsamples when neither dimension grows,
 * upsamples when neither shrinks, and rejects mixed directions. The new bitmap is returned to the
 * caller, or recycled before any exception thrown after allocation.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class ZResize extends ZFilter {

    private int mParamWidth;
    private int mParamHeight;

    public ZResize() {
        mNameResId = R.string.filter_resize;
        mIconResId = R.drawable.filter_resize;
    }

    public void setParams(int width, int height) {
        mParamWidth = width;
        mParamHeight = height;
    }
    
    Bitmap apply(Bitmap srcBitmap) throws ZException {
        Bitmap dstBitmap;
        int ret;

        int width  = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();

        try {
            // Allocation failures are mapped to ZException, with separate message ids for running
            // out of memory and for invalid sizes.
            dstBitmap = Bitmap.createBitmap(mParamWidth, mParamHeight,
                                            Bitmap.Config.ARGB_8888);
        } catch( OutOfMemoryError e ) {
            throw new ZException(R.string.zx_outofmemory, "ZResize.apply() => Bitmap.createBitmap(" + mParamWidth + ", " + mParamHeight + ")");
        } catch( IllegalArgumentException e ) {
            throw new ZException(R.string.zx_invalidargument, "ZResize.apply() => Bitmap.createBitmap(" + mParamWidth + ", " + mParamHeight + ")");
        }
        if( dstBitmap == null )
            throw new ZException(R.string.zx_illegalstate, "ZResize.apply() => Bitmap.createBitmap() returns NULL");

        // Equal sizes on both axes take this branch, so a same-size request is downsampled.
        if (width >= mParamWidth && height >= mParamHeight) {
        	ret = Zpp.downSample(srcBitmap, 0, srcBitmap.getRowBytes(), width, height, 
							dstBitmap, 0, dstBitmap.getRowBytes(), mParamWidth, mParamHeight);
        } else if (width <= mParamWidth && height <= mParamHeight) {
            ret = Zpp.upSample(srcBitmap, 0, srcBitmap.getRowBytes(), width, height, 
                    dstBitmap, 0, dstBitmap.getRowBytes(), mParamWidth, mParamHeight);
        } else {
            // One axis growing while the other shrinks is not handled; the new bitmap is freed
            // before throwing.
            dstBitmap.recycle();
            throw new ZException(R.string.zx_invalidargument, "ZResize.apply()");
        }
        if(ZSts.failed(ret)) {
            dstBitmap.recycle();
            throw new ZException(R.string.zx_illegalstate, ret, "ZResize.apply() => Zpp.downSample() or Zpp.upSample()");
        }

        return(dstBitmap);
    }

    // ---------------------------------------------------------------------------
}
