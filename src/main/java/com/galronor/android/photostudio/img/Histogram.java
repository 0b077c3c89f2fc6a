/*
 * Builds red, green, blue and luminance histograms of a bitmap with the native Zpp.histogram call,
 * then finds clipped black and white points in them. The constructor fills all four 256-bin tables
 * at once, so the getters only read them. With a null bitmap the tables stay null and the getters
 * return the full range, 0 and 255.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class Histogram {
    
    static int HISTOGRAM_BINS = 256;
    
    private int[] mHistR, mHistG, mHistB, mHistL;
    private Bitmap mSrc;
    private int mSrcStep;
    private int mWidth, mHeight;
    
    public Histogram (Bitmap src) throws ZException {
        if (src != null) {
            mSrc = src;
            // Row stride in bytes, passed to the native code so it can step over any padding at
            // the end of each row.
            mSrcStep = src.getRowBytes();
            mWidth = src.getWidth();
            mHeight = src.getHeight();
            fillBins ();
        }
    }
    
    public int getMinRed (float clip) {
        return getMin (mHistR, clip);
    }
    
    public int getMaxRed (float clip) {
        return getMax (mHistR, clip);
    }
    
    public int getMinGreen (float clip) {
        return getMin (mHistG, clip);
    }
    
    public int getMaxGreen (float clip) {
        return getMax (mHistG, clip);
    }
    
    public int getMinBlue (float clip) {
        return getMin (mHistB, clip);
    }
    
    public int getMaxBlue (float clip) {
        return getMax (mHistB, clip);
    }
    
    public int getMinLuminance (float clip) {
        return getMin (mHistL, clip);
    }

    public int getMaxLuminance (float clip) {
        return getMax (mHistL, clip);
    }
    
    private int fillBins () throws ZException {
        if (mHistR == null) mHistR = new int[HISTOGRAM_BINS];
        if (mHistG == null) mHistG = new int[HISTOGRAM_BINS];
        if (mHistB == null) mHistB = new int[HISTOGRAM_BINS];
        if (mHistL == null) mHistL = new int[HISTOGRAM_BINS];
        
        int sts = Zpp.histogram (mSrc,
                                 0, mSrcStep, mWidth, mHeight,
                                 mHistR, mHistG, mHistB, mHistL);
        // A failed native status becomes a ZException carrying that status, so construction fails
        // instead of leaving zeroed bins.
        if (ZSts.failed (sts)) throw new ZException (R.string.zx_illegalstate, sts,
                                                     "Histogram.fillBins() => Zpp.histogram()");
        return sts;
    }
    
    private int getMin (int[] ins, float clip) {
        if (ins == null) return 0;
        
        int min;
        // clip is a percent of all pixels: 1.0 on a 100x100 image lets 100 pixels fall below the
        // returned bin.
        int clippedPixels = (int)(clip / 100.0F * (mWidth * mHeight));
        for (min = 0; (clippedPixels >= 0) && (min < HISTOGRAM_BINS); min++) {
            clippedPixels -= ins[min];
        }
        // The loop steps one past the bin where the budget went negative, hence the minus one;
        // with clip 0 this is the first non-empty bin, and if the budget never goes negative the
        // result is 255.
        return min - 1;
    }
    
    private int getMax (int[] ins, float clip) {
        if (ins == null) return HISTOGRAM_BINS - 1;
        
        int max;
        int clippedPixels = (int)(clip / 100.0F * (mWidth * mHeight));
        for (max = HISTOGRAM_BINS - 1; (clippedPixels >= 0) && (max >=0); max--) {
            clippedPixels -= ins[max];
        }
        // Mirror of getMin, walking down from bin 255, so the plus one undoes the final decrement.
        return max + 1;
    }
}
