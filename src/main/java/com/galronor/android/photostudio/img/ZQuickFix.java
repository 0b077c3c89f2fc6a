/*
 * Performs a one-step automatic correction on a rectangle: local clarity, then a saturation boost,
 * then a contrast stretch from histogram levels. init must run first, because it builds the
 * histogram from the source image and a radius scale from its size. apply chains three native
 * calls. The first writes src into dst, and the next two work in place on dst, so their order is
 * fixed. All three strengths grow with the parameter, through its square or fourth power.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class ZQuickFix extends ZFilter {

    static float ZQUICKFIX_CLARITY_AMOUNT = 0.5F;
    static float ZQUICKFIX_SATURATION = 0.5F;
    static float ZQUICKFIX_CLIPPERCENT = 1.0F;
    
    private Histogram mHistogram;
    private float mSizeFactor;

    public ZQuickFix() {
        mNameResId = R.string.filter_quickfix;
        mIconResId = R.drawable.filter_quickfix;
    }

    void init() throws ZException {
        mHistogram = new Histogram(mSrc);
        // Radius scale from the image diagonal: a 3000-pixel diagonal gives 25 before apiScale is
        // applied.
        mSizeFactor = (float)Math.sqrt((float)mWidth * (float)mWidth + (float)mHeight * (float)mHeight);
        mSizeFactor = mSizeFactor / 3000.0F * 25.0F;
    }

    void term() {
    }

    Bitmap apply(Bitmap srcBitmap, Bitmap dstBitmap, int x, int y, int width, int height, float apiScale) throws ZException {
        int ret;

        if (null == srcBitmap) {
           throw new ZException(R.string.zx_invalidargument, "ZQuickFix.apply()");
        }
        if (srcBitmap.getWidth() != dstBitmap.getWidth() || srcBitmap.getHeight() != dstBitmap.getHeight()) {
            throw new ZException(R.string.zx_invalidargument, "ZQuickFix.apply()");
        }
        
        // ---------------------------------------------------------------------------

        int srcStep = srcBitmap.getRowBytes();
        int dstStep = dstBitmap.getRowBytes();
        int srcOffset = y * srcStep + x * 4;
        int dstOffset = y * dstStep + x * 4;

        // ---------------------------------------------------------------------------

        float parameter = (mParameter - PARAMETER_MIN) / (PARAMETER_MAX - PARAMETER_MIN);

        // Squaring softens low settings: parameter 0.5 gives 0.25, so clarity is 0.125.
        parameter *= parameter;
        float clarityValue = parameter * ZQUICKFIX_CLARITY_AMOUNT;

        // A second squaring gives the fourth power, here 0.0625, so saturation becomes 1.03125 and
        // the clip percentage 0.0625.
        parameter *= parameter;
        float saturationValue = 1.0F + parameter * ZQUICKFIX_SATURATION;
        float clipPercentage = parameter * ZQUICKFIX_CLIPPERCENT;
        float sizeFactor = mSizeFactor * apiScale;

        ret = Zpp.clarity(srcBitmap, srcOffset, srcStep,
                dstBitmap, dstOffset, dstStep, width, height,
                clarityValue, sizeFactor, 0.299F, 0.587F, 0.114F);
        if (ZSts.failed(ret)) {
            throw new ZException(R.string.zx_illegalstate, ret, "ZQuickFix.apply() => Zpp.clarity()");
        }

        // Works in place on dst, so it builds on the clarity result rather than on src.
        ret = Zpp.saturation(dstBitmap, dstOffset, dstStep, 
                dstBitmap, dstOffset, dstStep, width, height,
                saturationValue);
        if(ZSts.failed(ret)) {
            throw new ZException(R.string.zx_illegalstate, ret, "ZQuickFix.apply() => Zpp.saturation()");
        }

        // ---------------------------------------------------------------------------

        int minRed = mHistogram.getMinRed(clipPercentage);
        int maxRed = mHistogram.getMaxRed(clipPercentage);

        int minGreen = mHistogram.getMinGreen(clipPercentage);
        int maxGreen = mHistogram.getMaxGreen(clipPercentage);

        int minBlue = mHistogram.getMinBlue(clipPercentage);
        int maxBlue = mHistogram.getMaxBlue(clipPercentage);

        int minLuma = mHistogram.getMinLuminance(clipPercentage);
        int maxLuma = mHistogram.getMaxLuminance(clipPercentage);

        int minimum = Math.min(Math.min(minRed, minGreen), minBlue);
        int maximum = Math.max(Math.max(maxRed, maxGreen), maxBlue);

        // luminance weighted twice as much as the color channels
        minimum = (minLuma * 2 + minimum) / 3;
        // Example: minLuma 20 with channel minimum 8 gives (40+8)/3 = 16, and maxLuma 230 with
        // channel maximum 245 gives (460+245)/3 = 235.
        maximum = (maxLuma * 2 + maximum) / 3;

        // Linear stretch from minimum..maximum onto 0..255: with 16 and 235, ratio is 255/219, and
        // lut[100] is (int)(1.164*84+0.5) = 98.
        float ratio = 255.0F / (float)(maximum - minimum);
        int[] lut = new int[256];
        int i;

        for (i = 0; i <= minimum; i++) {
            lut[i] = 0;
        }
        for (i = minimum + 1; i < maximum; i++) {
            lut[i] = (int)(ratio * (i - minimum) + 0.5F);
        }
        for (i = maximum; i < 256; i++) {
            lut[i] = 255;
        }

        ret = Zpp.curves(dstBitmap, dstOffset, dstStep,
                dstBitmap, dstOffset, dstStep, width, height, lut);
        if(ZSts.failed(ret)) {
            throw new ZException(R.string.zx_illegalstate, ret, "ZQuickFix.apply() => Zpp.curves()");
        }

        return(dstBitmap);
    }
}
