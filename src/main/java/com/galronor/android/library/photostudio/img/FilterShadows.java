/*
 * Adjusts the shadows in a rectangle of a bitmap by building a tone curve from the filter
 * parameter and passing it to native routines. init precomputes a mask table and a radius scale
 * from the image size. apply must run after init, because its lightening branch reads both values.
 * apply maps the parameter to a signed strength, fills the inherited curve points and turns them
 * into a lookup table. It then runs masked shadow lifting for positive strength, a plain lookup
 * for negative strength, or a straight copy in the small dead band around zero.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class FilterShadows extends FilterCurves {

    // ---------------------------------------------------------------------------

    private int[] mShadowsMaskLUT;
    private float mSizeFactor;

    public FilterShadows() {
        mShadowsMaskLUT = null;
        mNameResId = R.string.filter_shadows;
        mIconResId = R.drawable.filter_shadows;
    }

    void init() {
        int param50 = 50;
        int param10 = 10;
        int threshold = 40;
        int blendSize = 100;
        int intensity = 255;
        
        mShadowsMaskLUT = new int[256];

        // With the fixed constants, funcEnd1 starts at 40-50=-10 and funcEnd2 at 100-10=90; the
        // negative start takes the first branch, giving a ramp over indices 0..99.
        int funcEnd1 = threshold - param50;
        int funcEnd2 = blendSize - param10;
        
        if (funcEnd1 < 0) {
            funcEnd1 = 0;
            funcEnd2 = blendSize;
        } else if (funcEnd2 > 255) {
            funcEnd2 = 255;
            funcEnd1 = funcEnd2 - blendSize;
        }
        
        int i;
        for (i = 0; i < funcEnd1; i++) {
            mShadowsMaskLUT[i] = intensity;
        }
        for (i = funcEnd1; i < funcEnd2; i++) {
            // Linear fall-off over blendSize entries using integer division: i=0 gives 255, i=50
            // gives 255-12750/100=128, and i=99 gives 3.
            mShadowsMaskLUT[i] = intensity - (i - funcEnd1) * intensity / blendSize;
        }
        for (i = funcEnd2; i < 256; i++) {
            mShadowsMaskLUT[i] = 0;
        }
        // The radius scale grows with the image diagonal: a 1800x2400 image has a diagonal of
        // 3000, which gives 120 before apply multiplies by apiScale.
        mSizeFactor = (float)Math.sqrt((float)mWidth*mWidth+(float)mHeight*mHeight);
        mSizeFactor = (mSizeFactor/3000.0F)*120.0F;
    }

    Bitmap apply(Bitmap srcBitmap, Bitmap dstBitmap, int x, int y, int width, int height, float apiScale) throws ZImgException {
        if (null == srcBitmap) {
            throw new ZImgException(R.string.zx_invalidargument, "FilterShadows.apply()");
        }
        if (srcBitmap.getWidth() != dstBitmap.getWidth() || srcBitmap.getHeight() != dstBitmap.getHeight()) {
            throw new ZImgException(R.string.zx_invalidargument, "FilterShadows.apply()");
        }

        // ---------------------------------------------------------------------------

        float parameter = PARAMETER_MIN + (mParameter / (PARAMETER_MAX - PARAMETER_MIN));
        // Centres the parameter on zero and scales it by 99.999, so it acts as a percentage for
        // the point offsets below.
        parameter = (-1.0F + 2.0F * parameter) * 99.999F;

        // Points accumulate in the inherited curve, so they are cleared on every call; in the dead
        // band no points are added.
        clearPoints();

        if( parameter > 0.001f ) {
            int v;
            // Each control point is pushed above the identity line by an offset proportional to
            // strength; at 99.999 the first one becomes (37-26, 27+26) = (11, 53).
            v = Math.round(26*parameter/100.0f);
            addPoint(new TPoint(0, 0));
            addPoint(new TPoint(37-v, 27+v));
            v = Math.round( 48*parameter/100.0f );
            addPoint(new TPoint(90-v, 90+v));
            v = Math.round( 54*parameter/100.0f );
            addPoint(new TPoint(151-v, 151+v));
            v = Math.round( 32*parameter/100.0f );
            addPoint(new TPoint(209-v, 209+v));
            addPoint(new TPoint(255, 255));
           }
           else if( parameter < -0.001f ) {
             // v is negative here, so the second point moves right and the third rises by twice
             // its magnitude; strength -50 gives v=-15 and points (35,20) and (90,90).
             int v = Math.round( 30*parameter/100.0f );
             addPoint(new TPoint(0, 0));
             addPoint(new TPoint(20-v, 20));
             addPoint(new TPoint(60+Math.abs(v)*2, 60+Math.abs(v)*2));
             addPoint(new TPoint(255, 255));
           }

        int[] lut = createLUT(mPoints);
        int ret;
        int srcStep = srcBitmap.getRowBytes();
        int dstStep = dstBitmap.getRowBytes();
        // Byte offset of pixel (x, y), counting four bytes per pixel and rowBytes per row, so the
        // native calls touch only the requested rectangle.
        int srcOffset = y * srcStep + x * 4;
        int dstOffset = y * dstStep + x * 4;

        // ---------------------------------------------------------------------------

        TSts.ok();

        if( parameter > 0.001f ) {
            float r = mSizeFactor*apiScale;
            // The radius comes from init's size factor times apiScale; 0.299, 0.587 and 0.114 are
            // the Rec. 601 luma weights for red, green and blue.
            ret = Zpp.shadowsLights( srcBitmap, srcOffset, srcStep,
                        dstBitmap, dstOffset, dstStep, width, height,
                        lut,
                        r, mShadowsMaskLUT,
                        0.299F, 0.587F, 0.114F );
            if( TSts.failed(ret) )
              throw new ZImgException(R.string.zx_illegalstate, ret, "FilterShadows.apply() => Zpp.shadowsLights()");
        }
        else if( parameter < -0.001f ) {
          ret = Zpp.lut( srcBitmap, srcOffset, srcStep,
                             dstBitmap, dstOffset, dstStep, width, height,
                             lut );
          if( TSts.failed(ret) )
            throw new ZImgException(R.string.zx_illegalstate, ret, "FilterShadows.apply() => Zpp.lut()");
        }
        else {
          ret = Zpp.copy( srcBitmap, srcOffset, srcStep,
                          dstBitmap, dstOffset, dstStep,
                          width, height );
          if( TSts.failed(ret) )
            throw new ZImgException(R.string.zx_illegalstate, ret, "FilterShadows.apply() => Zpp.copy()");
        }

        return(dstBitmap);
    }
}
