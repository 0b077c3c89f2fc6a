package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class ZLights extends ZFilter {

	//
	// CLASS VARIABLES
	private float mSizeFactor;
	private int[] mLightsMaskLUT = null;

    /*
     * CONSTRUCTORS
     * -------------------------------------------------------------
     */

	public ZLights() {
		mNameResId = R.string.filter_lights;
		mIconResId = R.drawable.filter_lights;
	}

	@Override
	void init() {
		int threshold = 200;
		int blendsize = 120;
		int intensity = 255;
		// create mask lut to be used every time lights filter is set to value greater than 0
		mLightsMaskLUT = new int[256];
		// With threshold 200 and blendsize 120, t2 would be 260, so it clamps to 255 and t1 to
		// 135. The mask is 0 below 135, ramps as (i-135)*255/120 up to 252 at 254, and is 255 at
		// 255.
		int t1 = threshold - blendsize / 2;
		int t2 = threshold + blendsize / 2;
		if (t1 < 0) {
			t1 = 0;
			t2 = blendsize;
		} else if (t2 > 255) {
			t2 = 255;
			t1 = t2 - blendsize;
		}
		int i;
		for (i=0; i<t1; i++) {
			mLightsMaskLUT[i] = 0;
		}
		for (i=t1; i<t2; i++) {
			mLightsMaskLUT[i] = ((i-t1)*intensity)/blendsize;
		}
		for (i=t2; i<256; i++) {
			mLightsMaskLUT[i] = intensity;
		}
		// the size of the image has influence on calculations
		mSizeFactor = (float)Math.sqrt(((float)mWidth*(float)mWidth)+((float)mHeight*(float)mHeight));
		mSizeFactor = mSizeFactor/3000.0F*120.0F;
	}

	@Override
	Bitmap apply(Bitmap srcbitmap, Bitmap dstbitmap, int x, int y, int w, int h, float scale) throws ZException {
		if (srcbitmap == null)
			throw new ZException(R.string.zx_invalidargument, "ZLights.apply()");
		// check image dimensions
		if (srcbitmap.getWidth() != dstbitmap.getWidth() || srcbitmap.getHeight() != dstbitmap.getHeight())
			throw new ZException(R.string.zx_invalidargument, "ZLights.apply()");
		// normalize parameter range to 0.0 - 1.0
		float fParameter = (PARAMETER_MIN+mParameter)/(PARAMETER_MAX-PARAMETER_MIN);
		// range is -100 - 100
		fParameter = (-1.0F+fParameter*2.0F)*100.0F;
		// init curve structure
		ZCurves curves = new ZCurves();
		// brighten
		if (fParameter > 0.001F) {
			int valueLowEnd     = 94;
			// At +100, the points are (0,0), (149,39), (218,96), (255,255).
			int offsetLowEnd    = Math.round(55*fParameter/100.0F);
			int valueHighStart  = 157;
			int offsetHighStart = Math.round(61*fParameter/100.0F);
			// set low values curve
			curves.addPoint(new ZPoint(0, 0));
			curves.addPoint(new ZPoint(valueLowEnd + offsetLowEnd, valueLowEnd - offsetLowEnd));
			// set mid values curve
			curves.addPoint(new ZPoint(valueHighStart + offsetHighStart, valueHighStart - offsetHighStart));
			// set high values curve
			curves.addPoint(new ZPoint(255, 255));
		}
		// decrease
		else if (fParameter < -0.001F) {
			// offsetMidStart is negative here. At -100 it is -55, giving points (0,0), (70,70),
			// (170,225), (255,255).
			int offsetMidStart  = Math.round(55*fParameter/100.0F);
			int valueMidStart   = 180;
			int valueHighStart  = 225;
			// set mid values curve
			curves.addPoint(new ZPoint(0, 0));
			curves.addPoint(new ZPoint(
				valueMidStart - (Math.abs(offsetMidStart)*2),
				valueMidStart - (Math.abs(offsetMidStart)*2)
			));
			// set high values curve
			curves.addPoint(new ZPoint(valueHighStart + offsetMidStart, valueHighStart));
			curves.addPoint(new ZPoint(255, 255));
		}
		// load curves
		int[] lut = curves.getLUT();
		// calculate offsets
		int strideSrc = srcbitmap.getRowBytes();
		int strideDst = dstbitmap.getRowBytes();
		// Offsets assume 4 bytes per pixel. Strides are taken separately, because the two bitmaps
		// must match in size but may differ in row bytes.
		int offsetSrc = ((y*strideSrc)+(x*4));
		int offsetDst = ((y*strideDst)+(x*4));
		// apply on bitmap (positive values)
		int sts;
		if (fParameter > 0.001F) {
			// The size factor follows the preview scale, so the effect's spatial extent matches
			// the full image.
			float effectiveSizeFactor = mSizeFactor*scale;
			// 0.299, 0.587 and 0.114 are the Rec. 601 luma weights.
			sts = Zpp.shadowsLights(
				srcbitmap, offsetSrc, strideSrc,
				dstbitmap, offsetDst, strideDst,
				w, h, lut, effectiveSizeFactor, mLightsMaskLUT, 0.299f, 0.587f, 0.114f
			);
			if (ZSts.failed(sts))
				throw new ZException(R.string.zx_illegalstate, sts, "ZLights.apply() => Zpp.shadowsLights()");
		}
		// apply on bitmap (negative values)
		else if (fParameter < -0.001F) {
			// apply on bitmap
			sts = Zpp.curves(
				srcbitmap, offsetSrc, strideSrc,
				dstbitmap, offsetDst, strideDst,
				w, h,
				lut
			);
			if (ZSts.failed(sts))
				throw new ZException(R.string.zx_illegalstate, sts, "ZLights.apply() => Zpp.curves()");
		}
		// just copy
		else {
			sts = Zpp.copy(
				srcbitmap, offsetSrc, strideSrc,
				dstbitmap, offsetDst, strideDst,
				w, h);
			if (ZSts.failed(sts))
				throw new ZException(R.string.zx_illegalstate, sts, "ZLights.apply() => Zpp.copy()");
		}
		// done
		return dstbitmap;
	}
}
