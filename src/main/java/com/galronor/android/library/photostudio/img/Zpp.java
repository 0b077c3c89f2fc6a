/*
 * Declares static native entry points for bitmap operations. The bodies are implemented in a
 * native library through JNI, and that library must be loaded with System.loadLibrary before the
 * first call, or the JVM throws UnsatisfiedLinkError. The class holds no state and is
 * package-private, so only code in this package calls it. Most methods share one layout: a source
 * bitmap with an x/y origin, a destination bitmap with its own origin, then one width and height
 * for the region. After that come the operation's own float, int or array parameters. Each returns
 * an int whose meaning is set by the native code.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

class Zpp {

    /**
     * These methods take only a source region. Apart from the int return, the caller-allocated
     * arrays are the only way results can come back.
     */
    public static native int findMinMax(Bitmap srcBmp, int x, int y, int width, int height, float[] output);
    public static native int histogram(Bitmap srcBmp, int x, int y, int width, int height, int[] output_R, int[] output_G, int[] output_B, int[] output_L);
    /**
     * Same source-region-to-destination layout, followed by the clip and balance values as floats.
     */
    public static native int normalize(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float shadowsClip, float highlightsClip, float mtlc, float balance);
    public static native int findFrameArea(Bitmap srcBmp, int x, int y, int width, int height, int[] output);
    /**
     * The five frame methods share one signature, so a caller can switch between them without
     * changing its arguments.
     */
    public static native int frameSimple(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float borderWidth, int borderStartColor, int borderEndColor, int outerColor, int mttl, int mttlBackWidth, int mttlFrontWidth, int mttlPos, int mttlDir);
    public static native int frameRounded(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float borderWidth, int borderStartColor, int borderEndColor, int outerColor, int mttl, int mttlBackWidth, int mttlFrontWidth, int mttlPos, int mttlDir);
    public static native int frameEllipse(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float borderWidth, int borderStartColor, int borderEndColor, int outerColor, int mttl, int mttlBackWidth, int mttlFrontWidth, int mttlPos, int mttlDir);
    public static native int frameGradient(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float borderWidth, int borderStartColor, int borderEndColor, int outerColor, int mttl, int mttlBackWidth, int mttlFrontWidth, int mttlPos, int mttlDir);
    public static native int frameComplex(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float borderWidth, int borderStartColor, int borderEndColor, int outerColor, int mttl, int mttlBackWidth, int mttlFrontWidth, int mttlPos, int mttlDir);

    /**
     * The plain and extended variants differ only in that the extended one adds gamma and contrast
     * after the three channel weights.
     */
    public static native int grayscale(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float rdW, float grnW, float blW);
    public static native int grayscaleEx(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float red_weight, float green_weight, float blue_weight, float gamma, float contrast);
    /**
     * Takes twelve floats, grouped per output channel as R_*, G_* and B_*, each group with four
     * values.
     */
    public static native int mixChannels(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float R_r, float R_g, float R_b, float R_c, float G_r, float G_g, float G_b, float G_c, float B_r, float B_g, float B_b, float B_c);
    /**
     * Unlike most methods, the sample methods take separate source and destination sizes, so the
     * two regions may differ in size.
     */
    public static native int downSample(Bitmap srcBmp, int x, int y, int width, int height, Bitmap dstBmp, int dstX, int dstY, int dstWidth, int dstHeight);
    public static native int upSample(Bitmap srcBmp, int x, int y, int width, int height, Bitmap dstBmp, int dstX, int dstY, int dstWidth, int dstHeight);
    public static native int boxFilter(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float radius);
    public static native int unsharpMask(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float amount, float radius, float threshold, float clipRed, float clipBlue);
    /**
     * Adds an anchor point, a destination size and an angle in radians to the source and
     * destination regions.
     */
    public static native int regionRotate(Bitmap srcBmp, int x, int y, int width, int height, Bitmap dstBmp, int dstX, int dstY, int anchorX, int anchorY, int dstWidth, int dstHeight, float radians);
    public static native int copy(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int finalWidth, int finalHeight);

    /**
     * lut takes one int table, while lutRGB takes separate tables for R, G, B and A.
     */
    public static native int lut(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, int[] lutTable);
    public static native int lutRGB(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, int[] lutTableR, int[] lutTableG, int[] lutTableB, int[] lutTableA);

    /**
     * The rotate, flip, transpose and transverse methods take only one width and height, with no
     * separate destination size.
     */
    public static native int rotate90(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height);
    public static native int rotate180(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height);
    public static native int rotate270(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height);

    public static native int flipHorizontal(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height);
    public static native int flipVertical(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height);
    public static native int transpose(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height);
    public static native int transverse(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height);

    public static native int vignette(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float strength, float mttlRadius, float mttlFeather, int mttlCenterX, int mttlCenterY);
    public static native int circleBlur(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float mttlRadius, float mttlFeatherPercent, float mttlFeatherX, float mttlFeatherY, float mttlBlurDegree, int mttlFeatherType, int mttlFeatherNumberOfLoops);
    /**
     * The blend variants take three bitmaps: the source, a blurred bitmap with its own origin, and
     * the destination.
     */
    public static native int circleBlurBlend(Bitmap srcBmp, int srcX, int srcY, Bitmap bluredBmp, int srcBlurX, int srcBlurY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float mttlRadius, float mttlFeatherPercent, float mttlFeatherX, float mttlFeatherY, int mttlFeatherType, int mttlFeatherNumberOfLoops);
    /**
     * The angle is passed together with its cosine and sine as separate floats, so the caller
     * supplies all three.
     */
    public static native int tiltShift(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float mttlPos, float mttlSize, float mttlStrength, float mttlBlurDegree, float mttlAngle, float mttlCosAngle, float mttlSinAngle, int mttlBlurAlgorithm, int mttlBlurQuality);
    public static native int tiltShiftBlend(Bitmap srcBmp, int srcX, int srcY, Bitmap bluredBmp, int srcBlurX, int srcBlurY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float mttlPos, float mttlSize, float mttlStrength, float mttlAngle, float mttlCosAngle, float mttlSinAngle, int mttlBlurAlgorithm, int mttlBlurQuality);

    public static native int exposure(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float tmp_e);
    public static native int brightness(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float percent);
    public static native int contrast(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float percent);
    public static native int saturation(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float percent);
    public static native int hue(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float percent);

    public static native int clarity(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float mtlStrength, float mtlRadius, float mtlFeatherRange, float mtlHighlights, float mtlShadows);
    public static native int vibrance(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float mtlStrength);
    /**
     * The curve data is passed as a plain int array.
     */
    public static native int curves(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, int[] structCSpline);
    public static native int sharpen(Bitmap srcBmp, int srcX, int srcY, Bitmap dstBmp, int dstX, int dstY, int width, int height, float mtlStrength, float mtlRadius, float mtlFeatherRange, float mtlHighlights, float mtlShadows);

    /**
     * The gamma tables are passed as int arrays next to the float strengths.
     */
    public static native int shadowsLights(Bitmap src,
              int srcXOffset, int srcYOffset, Bitmap dst, int dstXOffset, int dstYOffset,
              int width, int height, int[] gammaTable, float mtlShadowsStrength, int[] limitingGammaTableS,
              float mtlShadowsRadius, float mtlHightlightsStrength, float mtlToneExprimStrength);

    /**
     * Keeps the common layout under other parameter names: source, X and Y, destination, pX and
     * pY, then the region size.
     */
    public static native int temperature(Bitmap srcBitmap, int X, int Y, Bitmap dstBitmap, int pX, int pY, int arrayWidth, int arrayHeight, float temperature, float tint, float sR, float sB);
}
