/*
 * Reshapes the light tones of a bitmap region with a tone curve whose control points depend on the
 * signed filter parameter. init prepares a highlight mask table and a size factor from the image
 * diagonal. apply clears and rebuilds the inherited curve points and turns them into a table with
 * the inherited createLUT. It then runs the masked native lights routine for positive values, a
 * plain table lookup for negative ones, or a straight copy near zero. init has to run before a
 * positive apply, because that branch uses both of its results.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class FilterLights extends FilterCurves
{
	private int[] mLightsMaskLUT = null;
	private float mSizeFactor;

	public FilterLights()
	{
		mNameResId = R.string.filter_lights;
		mIconResId = R.drawable.filter_lights;
	}

	@Override
	void init() 
	{
		// Mask by input level: 0 for levels up to 134, a linear ramp from 135 to 254, and 255 at
		// the top; for example level 195 maps to 60 * 255 / 120 = 127.
		mLightsMaskLUT = new int[256];
		for (int i = 0; i < 135; i++)
			mLightsMaskLUT[i] = 0;
		for (int i = 135; i < 255; i++)
			mLightsMaskLUT[i] = (i - 135) * 255 / (255 - 135);
		for (int i = 255; i < 256; i++)
			mLightsMaskLUT[i] = 255;

		// For a 4000 by 3000 image the diagonal is 5000, and the factor becomes 5000 / 3000 * 120
		// = 200.
		mSizeFactor = (float)Math.sqrt((float)mWidth * mWidth + (float)mHeight * mHeight);
		// scale the image diagonal: 3000 px maps to 120
		mSizeFactor = mSizeFactor / 3000.0f * 120;
	}
	
	@Override
	Bitmap apply(Bitmap inputImg, Bitmap outputImg, int p_x, int p_y, int p_width, int p_height, float p_fade) throws ZImgException
	{
		if (inputImg == null)
			throw new ZImgException(R.string.zx_invalidargument, "FilterLights.apply()");
		if (inputImg.getWidth() != outputImg.getWidth() || inputImg.getHeight() != outputImg.getHeight())
			throw new ZImgException(R.string.zx_invalidargument, "FilterLights.apply()");
		
		float param = (PARAMETER_MIN + mParameter) / (PARAMETER_MAX - PARAMETER_MIN) * 2 + (-1);

		param *= 100;  // parameter range is <-1;1>, the <-100;100> is needed

		clearPoints();
		// Values within 0.001 of zero add no points and end in the copy branch below.
		if (param > 0.001f)
		{
			addPoint(new TPoint(0, 0)); // toe
			// For positive values the two middle points shift right and down by the same amount;
			// at param 100 the offsets are 55 and 61, giving the points (149, 39) and (218, 96).
			int val = Math.round(55 * param / 100);
			addPoint(new TPoint(94 + val, 94 - val));
			val = Math.round(61 * param / 100);
			addPoint(new TPoint(157 + val, 157 - val));
			val = Math.round(60 * param / 100);
			addPoint(new TPoint(255, 255)); // shoulder
		}
		else if (param < -0.001f)
		{
			// Here val is negative; at param -100 it is -55, and the middle points become (70, 70)
			// and (170, 225).
			int val = Math.round(55 * param / 100);
			addPoint(new TPoint(0, 0)); // toe
			addPoint(new TPoint(180 - Math.abs(val) * 2 , 180 - Math.abs(val) * 2));
			addPoint(new TPoint(225 + val, 225));            
			addPoint(new TPoint(255, 255)); // shoulder
		}

		int []lut = createLUT(mPoints);

		int status;
		if (param > 0.001f)
		{
			// The lights size grows with the image diagonal and is scaled by p_fade.
			float lightsSize = mSizeFactor * p_fade;
			// The curve table is passed together with the mask table and the Rec. 601 luma
			// weights.
			status = Zpp.shadowsLights(inputImg, p_y * inputImg.getRowBytes() + p_x * 4, inputImg.getRowBytes(),
								outputImg, p_y * outputImg.getRowBytes() + p_x * 4, outputImg.getRowBytes(), p_width, p_height,
								lut, lightsSize, mLightsMaskLUT, 0.299f, 0.587f, 0.114f);
			if (TSts.failed(status))
				throw new ZImgException(R.string.zx_illegalstate, status, "FilterLights.apply() => Zpp.shadowsLights()");
		}
		else if (param < -0.001f)
		{
			// Negative values apply the curve table directly, without the mask.
			status = Zpp.lut (inputImg, p_y * inputImg.getRowBytes() + p_x * 4, inputImg.getRowBytes(),
								outputImg, p_y * outputImg.getRowBytes() + p_x * 4, outputImg.getRowBytes(), p_width, p_height, lut);
			if (TSts.failed(status))
				throw new ZImgException(R.string.zx_illegalstate, status, "FilterLights.apply() => Zpp.lut()");
		}
		else
		{
			// param == 0
			status = Zpp.copy(inputImg, p_y * inputImg.getRowBytes() + p_x * 4, inputImg.getRowBytes(),
								outputImg, p_y * outputImg.getRowBytes() + p_x * 4, outputImg.getRowBytes(), p_width, p_height);
			if (TSts.failed(status))
				throw new ZImgException(R.string.zx_illegalstate, status, "FilterLights.apply() => Zpp.copy()");
		}
		
		return outputImg;
	}
}
