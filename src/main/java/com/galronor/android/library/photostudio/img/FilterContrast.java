/*
 * Changes contrast by building a four-point tone curve from the slider and applying it to all
 * channels through a lookup table. The curve points replace any existing ones on every call, and
 * the inherited FilterCurves code smooths and tabulates them.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class FilterContrast extends FilterCurves {

    public FilterContrast() {
		super();
    	mNameResId = R.string.filter_contrast;
    	mIconResId = R.drawable.filter_contrast;
    }
  
    @Override
    Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float scaleFactor) throws ZImgException {
    	if(src == null || src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
    		throw new ZImgException(R.string.zx_invalidargument, "FilterContrast.apply()");
    	}

    	// The signed strength is multiplied by 16 (50*32/100) and rounded, so a -1..1 strength
    	// gives a shift from -16 to 16.
    	int par = Math.round((-1.0f + 2.0f * (0.00f + (mParameter / (PARAMETER_MAX - PARAMETER_MIN) + PARAMETER_MIN)))*50.0f*32.0f/100.0f);

        clearPoints();
        addPoint( new TPoint(0, 0));
        // A positive shift gives an S-curve. For par=16 the points are (80,48) and (176,208),
        // which darken shadows and brighten highlights. A negative shift flattens the curve.
        addPoint( new TPoint(64+par, 64-par));
        addPoint( new TPoint(192-par, 192+par));
        addPoint( new TPoint(255, 255));
        
        int[] lut = createLUT(mPoints);

    	int step = src.getRowBytes();
        int offset = y*step + (x<<2); 

    	int dstStep = dst.getRowBytes();
        int dstOffset = y*dstStep + (x<<2);

        int status = Zpp.lut(src, offset, step, dst, dstOffset, dstStep, w, h, lut);
        if(TSts.failed(status)) {
        	throw new ZImgException(R.string.zx_illegalstate, status, "FilterContrast.apply() => Zpp.lut()");
        }

        return dst;    	
    }
}
