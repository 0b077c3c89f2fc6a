package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

/** Tilt-shift filter. Blurs parts of the image to create an optical illusion of miniature scenes. */
public class FilterTiltShift extends Filter {
    /** Size of the blur radius relative to image diagonal. */
    private static final float BLUR_MULTIPLIER = 0.002f;

    /** Ratio of the unchanged area in the image -- relative to image height. */
    private float mFocusSize = 0.05f;
    /** Ratio of the first blurred area in the image -- relative to image height. */
    private float mBlur1Size = 0.14f;
    /** Ratio of the second blurred area in the image -- relative to image height. */
    private float mBlur2Size = 0.14f;
    /** Blur light intensity multiplier. */
    private float mLight = 1.33f;
    /** Image color intensity multiplier. */
    private float mColor = 1.25f;

    /** Base position of the focus band. */
    private float mPosition;

    /** Blur radius. */
    private float mRadius;

    /** TiltShift mask bounds. */
    private float blurStart, focusStart, focusEnd, blurEnd;

    /** Previous offsets and sizes -- used to determine if mTmp holds correct temp blurred image. */
    private int mLastX, mLastY, mLastW, mLastH;
    /** Previous scaleFactor -- used to determine if mTmp holds correct temp blurred image. */
    private float mLastScaleFactor;
    /** Temporary image for a partially blurred source image -- saves time when panning/zooming after parameter set. */
    private Bitmap mTmp;
    /** mTmp bmp step (rowBytes). */
    private int mTmpStep;

    /**
     * The name and icon resource ids set here are what the filter list shows for this filter.
     */
    public FilterTiltShift() {
        super();
        mNameResId = R.string.filter_tiltshift;
        mIconResId = R.drawable.filter_tiltshift;
    }

    /**
     * Nulling mTmp after freeing it makes the next region apply allocate and blur again.
     */
    @Override
    void term() {
        if (null != mTmp) {
            BitmapMemory.free(mTmp, "FilterTiltShift.term() - mTmp");
            mTmp = null;
        }
    }

    /**
     * Derives the blur radius and the four band edges in output pixels. mRadius depends only on
     * image size and scaleFactor, so changing the parameter alone leaves it the same.
     */
    private void prepareParams(float scaleFactor) {
        float param_norm = (mParameter - PARAMETER_MIN) / (PARAMETER_MAX - PARAMETER_MIN);
        // The float casts keep the squares from overflowing int on large images. For example,
        // 4000x3000 gives a 5000 diagonal and a radius of 10 at scale 1.
        mRadius = (float) Math.sqrt((float) mWidth * mWidth + (float) mHeight * mHeight) * BLUR_MULTIPLIER;
        mRadius *= scaleFactor;
        float pos = mPosition + param_norm * 0.9f;
        float scaledHeight = mHeight * scaleFactor;
        // The edges stay ordered blurStart <= focusStart <= focusEnd <= blurEnd while the sizes
        // are non-negative. With pos 0.5 and a scaled height of 1000 they are 335, 475, 525 and
        // 665.
        blurStart = (pos - mFocusSize / 2 - mBlur1Size) * scaledHeight;
        focusStart = blurStart + mBlur1Size * scaledHeight;
        focusEnd = focusStart + mFocusSize * scaledHeight;
        blurEnd = focusEnd + mBlur2Size * scaledHeight;
    }

    @Override
    Bitmap apply(Bitmap src, Bitmap dst, int focusX, int focusY, int regionW, int regionH, float scaleFactor)
            throws ZImgException {
        if (null == src)
            throw new ZImgException(R.string.zx_invalidargument, "ZFilterTiltShift.apply()");
        if ((src.getWidth() != dst.getWidth()) || (src.getHeight() != dst.getHeight()))
            throw new ZImgException(R.string.zx_invalidargument, "FilterTiltShift.apply()");

        prepareParams(scaleFactor);

        int srcStep = src.getRowBytes();
        int dstStep = dst.getRowBytes();
        int srcPos = (src.getRowBytes() * focusY) + (focusX * 4);
        int dstPos = (dst.getRowBytes() * focusY) + (focusX * 4);

        int tStatus = TSts.ok();

        // The cached blur is keyed on offset, region size and scale only. A new parameter value
        // reuses it, and only the blend below runs again.
        if (mLastX != mX || mLastY != mY || mLastW != regionW || mLastH != regionH
                || mLastScaleFactor != scaleFactor) {
            if (null != mTmp) {
                BitmapMemory.free(mTmp, "FilterTiltShift.apply() - mTmp");
                mTmp = null;
            }
        }

        if (null == mTmp) {
            // mTmp has the region's size, so every access to it uses offset 0 and its own row
            // step.
            mTmp = BitmapMemory.alloc(regionW, regionH, src.getConfig(), "FilterTiltShift.apply() - mTmp");
            mTmpStep = mTmp.getRowBytes();

            mLastX = mX;
            mLastY = mY;
            mLastW = regionW;
            mLastH = regionH;
            mLastScaleFactor = scaleFactor;

            // Two box passes run at 0.5 and 0.7 of mRadius. The second reads and writes mTmp in
            // place.
            tStatus = Zpp.boxFilter(src, srcPos, srcStep, mTmp, 0, mTmpStep, regionW, regionH,
                    mRadius * 0.5f);
            if (TSts.failed(tStatus))
                throw new ZImgException(R.string.zx_illegalstate, tStatus,
                        "FilterTiltShift.apply() => Zpp.boxFilter()");
            tStatus = Zpp.boxFilter(mTmp, 0, mTmpStep, mTmp, 0, mTmpStep, regionW, regionH,
                    mRadius * 0.7f);
            if (TSts.failed(tStatus))
                throw new ZImgException(R.string.zx_illegalstate, tStatus,
                        "FilterTiltShift.apply() => Zpp.boxFilter()");
        }

        // Blends the sharp source with the blurred mTmp across the band edges. This runs on every
        // call, whether the cache was reused or not.
        tStatus = Zpp.tiltShiftBlend(src, srcPos, srcStep, mTmp, 0, mTmpStep, dst, dstPos, dstStep,
                regionW, regionH, 

                blurStart, focusStart, focusEnd, blurEnd, 

                mLight, mColor, mX, mY);
        if (TSts.failed(tStatus))
            throw new ZImgException(R.string.zx_illegalstate, tStatus,
                    "FilterTiltShift.apply() => Zpp.tiltShiftBlend()");

        return dst;
    }

    /**
     * The whole-image path blurs with the full mRadius and blends in one native call. It neither
     * reads nor updates the mTmp cache.
     */
    @Override
    public Bitmap apply(Bitmap src, Bitmap dst, float scaleFactor) throws ZImgException {
        int regionW = src.getWidth();
        int regionH = src.getHeight();
        setOffset(0, 0);

        prepareParams(scaleFactor);

        int srcStep = src.getRowBytes();
        int dstStep = dst.getRowBytes();

        int tStatus = TSts.ok();

        tStatus = Zpp.tiltShift(src, 0, srcStep, dst, 0, dstStep, regionW, regionH,
                mRadius,

                blurStart, focusStart, focusEnd, blurEnd, 

                mLight, mColor, mX, mY);
        if (TSts.failed(tStatus))
            throw new ZImgException(R.string.zx_illegalstate, tStatus, "FilterTiltShift.apply() => Zpp.tiltShift()");

        return dst;
    }

}
