package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

/**
 * Holds the red, green, blue and luminance histograms, filled once from the source image in the
 * constructor.
 */
public class Histogram {
    /** Pocet binu v histogramu */
    static int HISTOGRAM_BINS = 256;
    
    /** src image */
    private Bitmap mSrc;
    /** src image rowBytes */
    private int        mSrcStep;
    /** src image width */
    private int        mWidth;
    /** src image height */
    private int        mHeight;
    /** unpacked bins for RED */
    private int[]      mHistR;
    /** unpacked bins for GREEN */
    private int[]      mHistG;
    /** unpacked bins for BLUE */
    private int[]      mHistB;
    /** unpacked bins for LUMINANCE */
    private int[]      mHistL;
    
    /** Creates histogram from src image */
    public Histogram(Bitmap src) throws ZImgException {
        // With a null src the bin arrays stay null, so the getMin methods return 0 and the getMax
        // methods return 255.
        if (null == src) {
            // bez zdroje zustanou biny nevyplnene
            return;
        }        
        mSrc = src;
        mSrcStep = src.getRowBytes();
        mWidth  = src.getWidth();
        mHeight = src.getHeight();
        fillBins();
    }
        
    public int getMinRed(float dropSuper) {
        return getMin(mHistR, dropSuper);
    }
    
    public int getMaxRed(float dropSuper) {
        return getMax(mHistR, dropSuper);
    }
    
    public int getMinGreen(float dropSuper) {
        return getMin(mHistG, dropSuper);
    }
    
    public int getMaxGreen(float dropSuper) {
        return getMax(mHistG, dropSuper);
    }
    
    public int getMinBlue(float dropSuper) {
        return getMin(mHistB, dropSuper);
    }
    
    public int getMaxBlue(float dropSuper) {
        return getMax(mHistB, dropSuper);
    }
    
    public int getMinLuminance(float dropSuper) {
        return getMin(mHistL, dropSuper);
    }
    
    public int getMaxLuminance(float dropSuper) {
        return getMax(mHistL, dropSuper);
    }

    private int fillBins() throws ZImgException {
        if (null == mHistR)
            mHistR = new int[HISTOGRAM_BINS];
        if (null == mHistG)
            mHistG = new int[HISTOGRAM_BINS];
        if (null == mHistB)
            mHistB = new int[HISTOGRAM_BINS];
        if (null == mHistL)
            mHistL = new int[HISTOGRAM_BINS];
        int tStatus = Zpp.histogram(mSrc, 0, mSrcStep, mWidth, mHeight, mHistR, mHistG, mHistB, mHistL);
        // A failed status throws, so fillBins only ever returns a success status.
        if (TSts.failed(tStatus))
            throw new ZImgException(R.string.zx_illegalstate, tStatus, "Histogram.fillBins() => Zpp.histogram()");
            
        return tStatus;
    }

    /** Returns min in histogram, ignore 'dropSuper' (percentage).
     * 
     * Returns the lowest gray level {0..255} at which the cumulative count from below
     * exceeds dropSuper percent of the image area. */
    private int getMin(int[] bins, float dropSuper) {
        if (null == bins)
            return 0;
        
        // dropSuper is a percentage of the pixel count: 1 on a 100x100 image gives a threshold of
        // 100.
        int threshold = (int)((dropSuper / 100) * (mWidth * mHeight));
        int idx = 0;
        
        // The loop keeps going while threshold >= 0, so dropSuper 0 stops at the first non-empty
        // bin, and idx-- undoes the last post-increment. With bins 50 and 60 and a threshold of
        // 100, it stops after bin 1 and returns 1. If the total never exceeds the threshold, it
        // returns 255.
        while ((threshold >= 0) && (idx < HISTOGRAM_BINS)) {
            threshold -= bins[idx++];
        }
        idx--;
        
        return idx;
    }

    /** Returns max in histogram, ignore 'dropSuper' (percentage) counted from the top. */
    private int getMax(int[] bins, float dropSuper) {
        if (null == bins)
            return HISTOGRAM_BINS - 1;

        int threshold = (int)((dropSuper / 100) * (mWidth * mHeight));
        int idx = HISTOGRAM_BINS - 1;

        // This mirrors getMin, counting down from the top. If the threshold is never exceeded, the
        // result is 0.
        while ((threshold >= 0) && (idx >= 0))
            threshold -= bins[idx--];
        idx++;
        
        return idx;
    }
}
