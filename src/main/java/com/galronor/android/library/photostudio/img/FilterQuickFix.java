/*
 * Runs a one-step automatic correction of a bitmap region in three native passes driven by one
 * parameter. Clarity goes from input to output; saturation and a levels stretch then run in place
 * on the output. init must run first: it builds a histogram of the source and a size factor from
 * the image diagonal, and apply reads both. The clip points for the stretch therefore come from
 * the source histogram, not from the image after clarity and saturation.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class FilterQuickFix extends Filter 
{
	/**
	 * Gains applied to the squared and fourth-power parameter terms in apply.
	 */
	static float ZQUICKFIX_CLARITY_AMOUNT = 0.5f;
	static float ZQUICKFIX_SATURATION     = 0.5f;
	static float ZQUICKFIX_CLIPPERCENT    = 1;

	private Histogram mHistogram;
	private float mSizeFactor;
	
	public FilterQuickFix()
	{
		mNameResId = R.string.filter_quickfix;
		mIconResId = R.drawable.filter_quickfix;
	}
	
	@Override
	void init() throws ZImgException
	{
		mHistogram = new Histogram(mSrc);

		// A 4000 by 3000 image has a diagonal of 5000, which gives 5000 / 3000 * 25 ≈ 41.7.
		mSizeFactor = (float)Math.sqrt((float)mWidth * mWidth + (float)mHeight * mHeight);
		// scale the image diagonal: 3000 px maps to 25
		mSizeFactor = mSizeFactor / 3000.0f * 25;
	}
		

	@Override
	void term()
	{
	}

	@Override
	Bitmap apply(Bitmap inputImg, Bitmap outputImg, int p_x, int p_y, int p_width,
			int p_height, float p_fade) throws ZImgException
	{
		if (inputImg == null)	throw new ZImgException(R.string.zx_invalidargument, "FilterQuickFix.apply()");
		if (inputImg.getWidth() != outputImg.getWidth() || inputImg.getHeight() != outputImg.getHeight()) throw new ZImgException(R.string.zx_invalidargument, "FilterQuickFix.apply()");

		int status;

		// clarity
		float param = (mParameter - PARAMETER_MIN) / (PARAMETER_MAX - PARAMETER_MIN);
		// The parameter is normalised to 0..1 when mParameter lies between the bounds, then
		// squared and raised to the fourth power so the effects start gently; at 0.5 the clarity
		// amount is 0.125, the size term 0.0625, saturation 1.03125 and the clip percent 0.0625.
		float clarityParam = param * param;
		
		float clarityAmount = clarityParam * ZQUICKFIX_CLARITY_AMOUNT;
		float claritySize = clarityParam * clarityParam;
		float saturationParam = (1.0f + ZQUICKFIX_SATURATION * claritySize);
		float clipPercentParam = claritySize * ZQUICKFIX_CLIPPERCENT;
		// Clarity reads inputImg and writes outputImg; the following passes read outputImg, so
		// this pass must come first.
		status = Zpp.clarity (inputImg, p_y * inputImg.getRowBytes() + p_x * 4, inputImg.getRowBytes(),
								outputImg, p_y * outputImg.getRowBytes() + p_x * 4, outputImg.getRowBytes(),
								p_width, p_height, clarityAmount, mSizeFactor * p_fade, 0.299f, 0.587f, 0.114f);
		if (TSts.failed(status))
			throw new ZImgException(R.string.zx_illegalstate, status, "FilterQuickFix.apply() => Zpp.clarity()");
		
		// saturation
		status = Zpp.saturation(outputImg, p_y * outputImg.getRowBytes() + p_x * 4, outputImg.getRowBytes(),
								outputImg, p_y * outputImg.getRowBytes() + p_x * 4, outputImg.getRowBytes(),
								p_width, p_height, saturationParam);
		if (TSts.failed(status))
			throw new ZImgException(R.string.zx_illegalstate, status, "FilterQuickFix.apply() => Zpp.saturation()");

		// levels
		// find clip points
		int minRed  = mHistogram.getMinRed(clipPercentParam);
		int maxRed  = mHistogram.getMaxRed(clipPercentParam);
		int minGreen = mHistogram.getMinGreen(clipPercentParam);
		int maxGreen = mHistogram.getMaxGreen(clipPercentParam);
		int minBlue = mHistogram.getMinBlue(clipPercentParam);
		int maxBlue = mHistogram.getMaxBlue(clipPercentParam);
		int minLuminance = mHistogram.getMinLuminance(clipPercentParam);
		int maxLuminance = mHistogram.getMaxLuminance(clipPercentParam);
		
		// Takes the darkest channel minimum and the brightest channel maximum, then averages each
		// with the luminance bound weighted two to one; minRGB 9 with minLuminance 18 gives (9 +
		// 36) / 3 = 15.
		int minRGB = Math.min(Math.min(minRed, minGreen), minBlue);
		int maxRGB = Math.max(Math.max(maxRed, maxGreen), maxBlue);
		// average RGB with luminance
		int min = (minRGB + 2*minLuminance) / 3;
		int max = (maxRGB + 2*maxLuminance) / 3;
		
		// map to new range
		float factor = (255 - 0) / (float)(max - min);

		// crete pattern our of the minimum, maximum, and range
		int []lut = new int[256];
		// The table sends 0..min to 0 and max..255 to 255, and stretches the levels between
		// linearly; with min 15 and max 240 the factor is 255 / 225, so level 120 maps to 105 *
		// 255 / 225 + 0.5 = 119.5, stored as 119.
		int i;
		i = 0;
		// 0 .. min
		while (i <= min)
		{
			lut[i] = 0;                
		    i++;
		}
                
		// min .. max
		i = min + 1;
		while (i < max)
		{
			lut[i] = (int)(((i - min) * factor) + 0.5f);                
			i++;
		}

		// max .. 256
		i = max;
		while (i < 256)
		{
			lut[i] = 255;                
			i++;
		}
    
		// perform contrast correction
		status = Zpp.curves(outputImg, p_y * outputImg.getRowBytes() + p_x * 4, outputImg.getRowBytes(),
							outputImg, p_y * outputImg.getRowBytes() + p_x * 4, outputImg.getRowBytes(),
							p_width, p_height, lut);
		if (TSts.failed(status))
			throw new ZImgException(R.string.zx_illegalstate, status, "FilterQuickFix.apply() => Zpp.curves()");
			
		return outputImg;
	}
}
