/*
 * Tilt-shift filter whose blur and blend run in native Zpp calls. prepareParams turns the slider
 * value and scale into a blur radius and four row positions that split the height into a first
 * blur zone, a focus zone and a second blur zone. The region apply keeps a blurred copy of the
 * region in mTmp, made by two box-filter passes, and reuses it while offset, size and scale are
 * unchanged, so only Zpp.tiltShiftBlend reruns; term frees that copy. The whole-image apply does
 * blur and blend in one Zpp.tiltShift call without the cache.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class ZTiltShift extends ZFilter {
	/**
	 * Zone sizes as fractions of the image height.
	 */
	private float mFocusSize = 0.05f;
    private float mBlur1Size = 0.14f;
    private float mBlur2Size = 0.14f;
    private float mRadius;
    private float mBs;
    private float mFs;
    private float mFe;
    private float mBe;
    private float mLight = 1.33f;
    private float mColor = 1.25f;
    private float mPosition;
    private Bitmap mTmp;
    private int mTmpStep;
    
    /**
     * Key of the region, offset and scale that mTmp was blurred for.
     */
    private int mLastX;
    private int mLastY;
    private int mLastW;
    private int mLastH;
    private float mLastScaleFactor;

    public ZTiltShift() {
        mNameResId = R.string.filter_tiltshift;
        mIconResId = R.drawable.filter_tiltshift;
    }

    @Override
    void term() {
        if (mTmp != null) {
            mTmp.recycle();
            mTmp = null;
        }
    }
    
    /**
     * param maps PARAMETER_MIN..PARAMETER_MAX to 0..1. The radius is 0.002 of the image diagonal,
     * scaled: 4000x3000 gives 10 at full scale. With pos 0.45 and a scaled height of 1000 the rows
     * are mBs 285, mFs 425, mFe 475, mBe 615.
     */
    private void prepareParams(float scaleFactor) {
        float param = (mParameter - PARAMETER_MIN) / (PARAMETER_MAX - PARAMETER_MIN);
        
        mRadius = 0.002f * (float) Math.sqrt((float) mWidth * mWidth + (float) mHeight * mHeight);
        mRadius *= scaleFactor;
        float pos = mPosition + 0.9f * param;
        float h = mHeight * scaleFactor;
        mBs = (pos - mFocusSize / 2.0f - mBlur1Size) * h;
        mFs = mBs + mBlur1Size * h;
        mFe = mFs + mFocusSize * h;
        mBe = mFe + mBlur2Size * h;
    }
    
    @Override
    Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float scaleFactor) throws ZException {
        if (src == null) {
            throw new ZException(R.string.zx_invalidargument, "ZTiltShift.apply()");
        }
        if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
            throw new ZException(R.string.zx_invalidargument, "ZTiltShift.apply()");
        }

        prepareParams(scaleFactor);

        int srcStep = src.getRowBytes();
        int dstStep = dst.getRowBytes();
        // Offsets assume 4 bytes per pixel: the region starts y rows and x pixels into each
        // bitmap.
        int srcOffset = y * srcStep + x * 4;
        int dstOffset = y * dstStep + x * 4;
        
        ZSts.ok();

        // The parameter is not part of this key because the blur uses only mRadius, which comes
        // from size and scale; a slider change reruns just the blend.
        if (mLastX != mX || mLastY != mY || mLastW != w || mLastH != h || mLastScaleFactor != scaleFactor) {
            if (mTmp != null) {
                mTmp.recycle();
                mTmp = null;
            }
        }
        
        int sts;
        if (mTmp == null) {
            /* CREATES HELPER BITMAP **********************************************/
            try {
                mTmp = Bitmap.createBitmap(w, h, src.getConfig());
            } catch (OutOfMemoryError ex) {
                throw new ZException(R.string.zx_outofmemory,
                        "ZTiltShift.apply()" +
                        " => Bitmap.createBitmap(" + w + ", " + h + ")");
            } catch (IllegalArgumentException ex) {
                throw new ZException(R.string.zx_invalidargument,
                        "ZTiltShift.apply()" +
                        " => Bitmap.createBitmap(" + w + ", " + h + ")");
            }
            if (mTmp == null) {
                throw new ZException(R.string.zx_illegalstate,
                        "ZTiltShift.apply()" +
                        " => Bitmap.createBitmap() returns NULL");
            }

            mTmpStep = mTmp.getRowBytes();

            mLastX = mX;
            mLastY = mY;
            mLastW = w;
            mLastH = h;
            mLastScaleFactor = scaleFactor;
            // Two box passes, at half and then 0.7 of the radius, the second in place on mTmp,
            // smooth more than a single box.
            sts = Zpp.boxFilter(
                    src, srcOffset, srcStep,
                    mTmp, 0, mTmpStep,
                    w, h,
                    (1.0f / 2.0f) * mRadius);
            if (ZSts.failed(sts)) {
                throw new ZException(R.string.zx_illegalstate, sts, "ZTiltShift.apply() => Zpp.boxFilter()");
            }

            sts = Zpp.boxFilter(
                    mTmp, 0, mTmpStep,
                    mTmp, 0, mTmpStep,
                    w, h,
                    0.7f * mRadius);
            if (ZSts.failed(sts)) {
                throw new ZException(R.string.zx_illegalstate, sts, "ZTiltShift.apply() => Zpp.boxFilter()");
            }
        }

        // mTmp holds only the region, so it is read from offset 0 while src and dst use the region
        // offsets.
        sts = Zpp.tiltShiftBlend(
                src, srcOffset, srcStep,
                mTmp, 0, mTmpStep,
                dst, dstOffset, dstStep,
                w, h,
                mBs, mFs, mFe, mBe, mLight, mColor, mX, mY);
        if (ZSts.failed(sts)) {
            throw new ZException(R.string.zx_illegalstate, sts, "ZTiltShift.apply() => Zpp.tiltShiftBlend()");
        }

        return dst;
    }

    @Override
    public Bitmap apply(Bitmap src, Bitmap dst, float scaleFactor) throws ZException {
        int w = src.getWidth();
        int h = src.getHeight();
        // The whole bitmap is processed from its origin, so the offset is reset before the native
        // call reads mX and mY.
        setOffset(0, 0);
        prepareParams(scaleFactor);

        int srcStep = src.getRowBytes();
        int dstStep = dst.getRowBytes();
        int srcOffset = 0;
        int dstOffset = 0;
        
        ZSts.ok();
        int sts = Zpp.tiltShift(
                src, srcOffset, srcStep,
                dst, dstOffset, dstStep,
                w, h,
                mRadius,
                mBs, mFs, mFe, mBe, mLight, mColor, mX, mY);
        if (ZSts.failed(sts)) {
            throw new ZException(R.string.zx_illegalstate, sts, "ZTiltShift.apply() => Zpp.tiltShift()");
        }
        
        return dst;
    }
}
