/*
 * Blurs an image while keeping a circle around a focus point sharp, with a soft transition between
 * an inner and an outer focus radius. init puts the focus point at the image centre. prepareParams
 * derives the blur radius and both focus radii from the image size, the slider parameter and the
 * scale factor, and both apply variants pass these values to native Zpp routines. The region
 * variant keeps a blurred copy of the region in mTmp and rebuilds it only when the offset, size or
 * scale changes. term releases that copy.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class FilterCircleBlur extends Filter {

	/**
	 * Focus point in full-image coordinates. It is multiplied by the scale factor in
	 * prepareParams.
	 */
	private float mPointX;
	private float mPointY;
	private float mRadius;

	private float mCenterX;
	private float mCenterY;
	private float mFocusInner;
	private float mFocusOuter;
	
	/**
	 * Cached blurred copy of the last region, owned by this filter. It is freed in term or when
	 * the cache key in mLast* no longer matches.
	 */
	private Bitmap mTmp;
	private int mTmpStep;

	private int mLastX;
	private int mLastY;
	private int mLastW;
	private int mLastH;
	private float mLastScaleFactor;

    public FilterCircleBlur() {
		super();
    	mNameResId = R.string.filter_circleblur;
    	mIconResId = R.drawable.filter_circleblur;
    }
    
    @Override
    void init() throws ZImgException {
    	// Centre of the image, e.g. 4000x3000 gives a focus point of (2000,1500).
    	mPointX = mWidth>>1;
    	mPointY = mHeight>>1;
    }
    
    @Override
    void term() {
    	if(mTmp != null) {
    		BitmapMemory.free(mTmp, "FilterCircleBlur.term() - mTmp");
    		mTmp = null;
    	}
    }

    private void prepareParams(float scaleFactor) {
    	float blurPar = 1.0f * (0.0f + (mParameter / (PARAMETER_MAX - PARAMETER_MIN) + PARAMETER_MIN));
    	// The blur radius is 0.5% of the diagonal. For 4000x3000 the diagonal is 5000, so the
    	// radius is 25 at scale 1.
    	mRadius = (float)Math.sqrt((float)mWidth*mWidth + (float)mHeight*mHeight) * 0.005f;
    	mRadius *= scaleFactor;

    	mCenterX = mPointX * scaleFactor;
    	mCenterY = mPointY * scaleFactor;
    	
    	float inv = 1.0f - blurPar;
    	// The inner focus radius shrinks as blurPar grows, measured along the longer side. For a
    	// 4000-pixel side, blurPar 0 gives 0.4*4000=1600 and blurPar 1 gives 0.15*4000=600. The
    	// outer radius is twice the inner one.
    	mFocusInner = (mWidth>mHeight ? mWidth : mHeight) * (0.4f - (1.0f-inv*inv)*0.25f);
    	mFocusOuter = mFocusInner + mFocusInner;

    	mFocusInner *= scaleFactor;
    	mFocusOuter *= scaleFactor;
    }

    @Override
    Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float scaleFactor) throws ZImgException {
    	if(src == null || src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
    		throw new ZImgException(R.string.zx_invalidargument, "FilterCircleBlur.apply()");
    	}

    	int step = src.getRowBytes();
    	int dstStep = dst.getRowBytes();
        // There are four bytes per pixel, so the region start is y rows plus x*4 bytes.
        int offset = y*step + (x<<2);
        int dstOffset = y*dstStep + (x<<2);
        int status = TSts.ok();
      
        // The focus values are recomputed on every call, so slider changes take effect without
        // rebuilding the blurred cache. The cached blur depends only on size and scale.
        prepareParams(scaleFactor);

		// check if we have allocated temp for previous parameters
		if(mLastX != mX || mLastY != mY || mLastW != w || mLastH != h || mLastScaleFactor != scaleFactor) {
    		if(mTmp != null) {
    			BitmapMemory.free(mTmp, "FilterCircleBlur.apply() - mTmp");
    			mTmp = null;
    		}
    	}
    	
    	// do we need to allocate temp?
    	if(mTmp == null) {
    		mTmp = BitmapMemory.alloc(w, h, src.getConfig(), "FilterCircleBlur.apply() - mTmp");
    		mTmpStep = mTmp.getRowBytes();
    		
    		// save these parameters to check next run
    		mLastX = mX;
    		mLastY = mY;
    		mLastW = w;
    		mLastH = h;
    		mLastScaleFactor = scaleFactor;
    		
    		// The region is blurred twice, first with 0.5x the radius into mTmp and then with 0.7x
    		// the radius in place on mTmp.
    		status = Zpp.boxFilter(src, offset, step, mTmp, 0, mTmpStep, w, h, 0.5f*mRadius);
            if(TSts.failed(status)) {
            	throw new ZImgException(R.string.zx_illegalstate, status, "FilterCircleBlur.apply() => Zpp.boxFilter()");
            }

    		status = Zpp.boxFilter(mTmp, 0, mTmpStep, mTmp, 0, mTmpStep, w, h, 0.7f*mRadius);
            if(TSts.failed(status)) {
            	throw new ZImgException(R.string.zx_illegalstate, status, "FilterCircleBlur.apply() => Zpp.boxFilter()");
            }
    	}
		
    	// Mixes the sharp src and the blurred mTmp into dst, based on each pixel's distance from
    	// the focus centre between the inner and outer radius.
    	status = Zpp.circleBlurBlend(src, offset, step, mTmp, 0, mTmpStep, dst, dstOffset, dstStep, w, h, mCenterX, mCenterY, mFocusInner, mFocusOuter, mX, mY);
        if(TSts.failed(status)) {
        	throw new ZImgException(R.string.zx_illegalstate, status, "FilterCircleBlur.apply() => Zpp.circleBlend()");
        }
        	
        return dst;
    }

    @Override
	public Bitmap apply(Bitmap src, Bitmap dst, float scaleFactor) throws ZImgException {
	    int w = src.getWidth();
	    int h = src.getHeight();
    	
    	int step = src.getRowBytes();
    	int dstStep = dst.getRowBytes();

		// The offset is reset before prepareParams, so the whole image is treated as a single
		// region at the origin.
		setOffset(0, 0);
    	prepareParams(scaleFactor);

		int status = TSts.ok();
		// A single native call blurs and blends the full image without using the mTmp cache.
		status = Zpp.circleBlur(src, 0, step, dst, 0, dstStep, w, h, mRadius, mCenterX, mCenterY, mFocusInner, mFocusOuter, mX, mY);
        if(TSts.failed(status)) {
        	throw new ZImgException(R.string.zx_illegalstate, status, "FilterCircleBlur.apply() => Zpp.circleBlur()");
        }
        
        return dst;
	}
}
