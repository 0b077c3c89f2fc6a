/*
 * Brightens or darkens the image with an exposure tone curve derived from the slider and applied
 * to all channels through a lookup table. Positive values lift the mid-tones, negative values pull
 * them down and may also lower the white point. A near-zero value adds no points, which leaves the
 * identity curve.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class FilterExposure extends FilterCurves {

    public FilterExposure() {
		super();
    	mNameResId = R.string.filter_exposure;
    	mIconResId = R.drawable.filter_exposure;
    }
 
    @Override
    Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float scaleFactor) throws ZImgException {
    	if(src == null || src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
    		throw new ZImgException(R.string.zx_invalidargument, "FilterExposure.apply()");
    	}

    	// The strength becomes about -100 to 100 when the normalized parameter lies between 0 and
    	// 1.
    	float par = (-1.0f + 2.0f * (0.00f + (mParameter / (PARAMETER_MAX - PARAMETER_MIN) + PARAMETER_MIN)))*99.999f;

    	clearPoints();
    	
	    if(par > 0.001f) {
            addPoint( new TPoint(0, 0));

            // Each anchor moves up-left by a share of par. For par=50 the anchors become (20,54),
            // (59,121), (116,186) and (188,230).
            int r = Math.round(par * 34.0f / 100.0f);
            addPoint( new TPoint(37-r, 37+r));

            r = Math.round(par * 62.0f / 100.0f);
            addPoint( new TPoint(90-r, 90+r));

            r = Math.round(par * 70.0f / 100.0f);
            addPoint( new TPoint(151-r, 151+r));

            r = Math.round(par * 42.0f / 100.0f);
            addPoint( new TPoint(209-r, 209+r));

            addPoint( new TPoint(255, 255));
	    } else if(par < -0.001f) {
            addPoint( new TPoint(0, 0));

            // Here r is negative, so each anchor moves down-right. For par=-50 the first anchor
            // becomes (101,43).
            int r = Math.round(par * 58.0f / 100.0f);
            addPoint( new TPoint(72-r, 72+r));

            r = Math.round(par * 78.0f / 100.0f);
            addPoint( new TPoint(128-r, 128+r));

            r = Math.round(par * 67.0f / 100.0f);
            addPoint( new TPoint(179-r, 179+r));

            r = Math.round(par * 120.0f / 100.0f);
            TPoint p = new TPoint(255, 255);
            // Strong darkening also lowers the white point. For par=-50, r=-60, so white maps to
            // 255-36=219.
            if(r < -24) {
            	p.mY += r + 24;
            }
            
            addPoint(p);
	    }
    	
        // If no points were added, this returns the identity table.
        int[] lut = createLUT(mPoints);

    	int step = src.getRowBytes();
        int offset = y*step + (x<<2); 

    	int dstStep = dst.getRowBytes();
        int dstOffset = y*dstStep + (x<<2);

        int status = Zpp.lut(src, offset, step, dst, dstOffset, dstStep, w, h, lut);
        if(TSts.failed(status)) {
        	throw new ZImgException(R.string.zx_illegalstate, status, "FilterExposure.apply() => Zpp.lut()");
        }

        return dst;    	
    }
}
