/*
 * Builds levels lookup tables, one master table and one each for red, green and blue, from an
 * input black point, white point, gamma and output range, then applies all four in one native pass
 * over a bitmap region. The settings live in fields that setDefaults initialises to the identity
 * (inputs and outputs 0..255, gamma 1). The integer setters clamp their values into that range.
 * Each apply call rebuilds the tables from the current fields.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class FilterLevels extends Filter
{
	protected int mInputMin;
	protected int mInputMax;
	protected float mGamma;
	protected int mOutputMin;
	protected int mOutputMax;
	
	protected int mInputMinR;
	protected int mInputMaxR;
	protected float mGammaR;
	protected int mOutputMinR;
	protected int mOutputMaxR;

	protected int mInputMinG;
	protected int mInputMaxG;
	protected float mGammaG;
	protected int mOutputMinG;
	protected int mOutputMaxG;

	protected int mInputMinB;
	protected int mInputMaxB;
	protected float mGammaB;
	protected int mOutputMinB;
	protected int mOutputMaxB;

	/**
	 * Bounds of the 8-bit value range; they fix the table size at 256 and serve as the clamp
	 * limits.
	 */
	private int mMin;
	private int mMax;
	
	public FilterLevels()
	{
		mNameResId = R.string.filter_levels;		
		setDefaults();
	}
	
	private void setDefaults()
	{
		mMin = 0;
		mMax = 255;
		mInputMin = mMin;
		mInputMax = mMax;
		mGamma = 1;
		mOutputMin = mMin;
		mOutputMax = mMax;

		mInputMinR = mMin;
		mInputMaxR = mMax;
		mGammaR = 1;
		mOutputMinR = mMin;
		mOutputMaxR = mMax;
		
		mInputMinG = mMin;
		mInputMaxG = mMax;
		mGammaG = 1;
		mOutputMinG = mMin;
		mOutputMaxG = mMax;
		
		mInputMinB = mMin;
		mInputMaxB = mMax;
		mGammaB = 1;
		mOutputMinB = mMin;
		mOutputMaxB = mMax;
	}

	/**
	 * Limits a value to mMin..mMax, so 300 becomes 255 and -5 becomes 0.
	 */
	private int clampValue (int value)
	{
		if (value < mMin)
			value = mMin;
		if (value > mMax)
			value = mMax;
		return value;
	}	

	public void setInputMin(int inputMin)
	{
		this.mInputMin = clampValue(inputMin);
	}

	public void setInputMax(int inputMax)
	{
		this.mInputMax = clampValue(inputMax);
	}

	/**
	 * Gamma is stored as given, without clamping.
	 */
	public void setGamma(float gamma)
	{
		this.mGamma = gamma;
	}

	public void setOutputMaxG(int outputMaxG)
	{
		this.mOutputMaxG = clampValue(outputMaxG);
	}

	public void setOutputMaxB(int outputMaxB)
	{
		this.mOutputMaxB = clampValue(outputMaxB);
	}

	/**
	 * Builds the table in two steps: first a gamma curve over the full input range, scaled into
	 * outputMin..outputMax; then a remap that flattens everything up to inputMin to the first
	 * entry and everything from inputMax upward to the last entry, and stretches the span between
	 * them across the whole curve.
	 */
	private int[] createLUT(int inputMin, int inputMax, float gamma, int outputMin, int outputMax)
	{		
		int nLUTSize = mMax - mMin + 1;
		int[] tempLUT = new int[nLUTSize];
		
		//Create LUT to perform gamma without min and max adjustments
		
		tempLUT[0] = 0;					
		for (int i = 1; i < nLUTSize; i++)
		{			
			float result = (float)i/(mMax - mMin);				
			// Adding 0.5 before the int cast rounds to nearest; with gamma 1 and output 0..255, i
			// = 128 gives 128.5 and stores 128.
			tempLUT[i] = (int)(outputMin + (outputMax - outputMin)*Math.pow(result, (1/gamma)) + 0.5);
		}
		
		//Adjust for IN MIN and IN MAX
		int[] retLUT = new int[nLUTSize];
		int i = 0;
		
		//Interval 0 to InMin
		while (i <= inputMin)
		{
			retLUT[i] = tempLUT[0];
			i++;
		}
		
		//Interval InMin to InMax - linear
		float scale = (float)(mMax - mMin) / (inputMax - inputMin);
		// With inputs 50..200 the scale is 255 / 150 = 1.7, so i = 125 reads tempLUT[(int)(75 *
		// 1.7 + 0.5)] = tempLUT[128]; the clamp keeps the computed index inside the table.
		i = inputMin+1;
		while (i < inputMax)
		{
			retLUT[i] = tempLUT[clampValue((int)(((i - inputMin) * scale) + 0.5f))];
			i++;
		}
		
		//Interval InMax to mMax
		i = inputMax;
		while (i < nLUTSize)
		{
			retLUT[i] = tempLUT[nLUTSize - 1];
			i++;
		}
		
		return retLUT;
	}	
		
	@Override
	Bitmap apply(Bitmap inputImg, Bitmap outputImg, int p_x, int p_y, int p_width, int p_height, float p_fade) throws ZImgException
	{
		if (inputImg == null)
			throw new ZImgException(R.string.zx_invalidargument, "FilterLevels.apply()");
		if (inputImg.getWidth() != outputImg.getWidth()
			|| inputImg.getHeight() != outputImg.getHeight())
			throw new ZImgException(R.string.zx_invalidargument, "FilterLevels.apply()");
		
		// compute LUT
		int[] lutM = createLUT(mInputMin, mInputMax, mGamma, mOutputMin, mOutputMax);
		// The master table and the three channel tables are all handed to lutRGB in one call.
		int[] lutR = createLUT(mInputMinR, mInputMaxR, mGammaR, mOutputMinR, mOutputMaxR);
		int[] lutG = createLUT(mInputMinG, mInputMaxG, mGammaG, mOutputMinG, mOutputMaxG);
		int[] lutB = createLUT(mInputMinB, mInputMaxB, mGammaB, mOutputMinB, mOutputMaxB);		

		// perform curves transformation
		int status = Zpp.lutRGB(inputImg, p_y * inputImg.getRowBytes() + p_x * 4, inputImg.getRowBytes(),
								outputImg, p_y * outputImg.getRowBytes() + p_x * 4, outputImg.getRowBytes(), p_width, p_height,
								lutM, lutR, lutG, lutB);
		// A failing native status becomes an exception, and outputImg is then not returned.
		if (TSts.failed(status))
			throw new ZImgException(R.string.zx_illegalstate, status, "FilterLevels.apply() => Zpp.lut()");
		
		return outputImg;
	}
}
