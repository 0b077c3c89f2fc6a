/*
 * Turns the filter parameter into a tone curve, brightening or darkening, and applies it through
 * Zpp.curves to a w by h region of src written into dst at the same offset. A parameter near the
 * midpoint adds no control points. Control points lie on the diagonal and are shifted
 * perpendicular to it, up-left to brighten and down-right to darken.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

/**
 * Implementation of the Curves filter with exposure effect.
 *
 */
public class ZExposure extends ZFilter {
	
	public ZExposure() {
		mNameResId = R.string.filter_exposure;
		mIconResId = R.drawable.filter_exposure;
	}
	
	@Override
	Bitmap apply(Bitmap src, Bitmap dst,int x, int y, int w, int h, float scale) throws ZException {
		/* Check params */
		if (src == null) throw new ZException(R.string.zx_invalidargument, "ZExposure.apply()");
		// src and dst must have the same size, because the region offset is computed the same way
		// in both.
		if ((src.getWidth() != dst.getWidth()) || (src.getHeight() != dst.getHeight())) throw new ZException(R.string.zx_invalidargument, "ZExposure.apply()");

		/* Normalize parameter range */
		float param = PARAMETER_MIN + mParameter / (PARAMETER_MAX - PARAMETER_MIN);
		
		/* Rescale param to -100.0 - 100.0 */
		param = (-1.0f + 2.0f * param) * 99.999f;

		ZCurves curves = new ZCurves();
		// For param 50 the first offset is round(34 * 0.5) = 17, giving point (20, 54), above the
		// diagonal.
		if (param > 0.001f)
		{
			// Brightness enhanced
			ZPoint p;
			int offs;
			
			p = new ZPoint(0, 0);
			curves.addPoint(p);
			
			offs = Math.round(34.0f * param / 100.0f);
			p = new ZPoint(37 - offs, 37 + offs);
			curves.addPoint(p);
			
			offs = Math.round(62.0f * param / 100.0f);
			p = new ZPoint(90 - offs, 90 + offs);
			curves.addPoint(p);
			
			offs = Math.round(70.0f * param / 100.0f);
			p = new ZPoint(151 - offs, 151 + offs);
			curves.addPoint(p);
			
			offs = Math.round(42.0f * param / 100.0f);
			p = new ZPoint(209 - offs, 209 + offs);
			curves.addPoint(p);

			p = new ZPoint(255, 255);
			curves.addPoint(p);
		}
		else if (param < -0.001f)
		{
			// Brightness decreased
			ZPoint p;
			int offs;
			
			p = new ZPoint(0, 0);
			curves.addPoint(p);
			
			offs = Math.round(58.0f * param / 100.0f);
			p = new ZPoint(72 - offs, 72 + offs);
			curves.addPoint(p);
			
			offs = Math.round(78.0f * param / 100.0f);
			p = new ZPoint(128 - offs, 128 + offs);
			curves.addPoint(p);
			
			offs = Math.round(67.0f * param / 100.0f);
			p = new ZPoint(179 - offs, 179 + offs);
			curves.addPoint(p);
			
			offs = Math.round(120.0f * param / 100.0f);
			p = new ZPoint(255, 255);
			// The white point is lowered only past -24: for param -50 offs = round(-60) = -60, so
			// mY becomes 255 - 36 = 219.
			if (offs < -24) p.mY += (offs +24);
			curves.addPoint(p);
		}

		// Apply the curve
		int fpLut[] = curves.getLUT();

		int srcStride   = src.getRowBytes();
		int dstStride   = dst.getRowBytes();
		
    	// Offsets are in bytes, so x and y are pixel positions in a 4-byte-per-pixel bitmap.
    	int srcOffs = y * srcStride + x * 4;
    	int dstOffs = y * dstStride + x * 4;
    	
    	/* Perform filter operation */
    	int sts = Zpp.curves(src, srcOffs, srcStride, dst, dstOffs, dstStride, w, h, fpLut);
    	// A failing native status is raised as ZException, carrying the status code.
    	if (ZSts.failed(sts)) throw new ZException(R.string.zx_illegalstate, sts, "ZExposure.apply() => Zpp.curves()");
    	
    	return dst;
	}
	
}
