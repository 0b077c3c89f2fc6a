/*
 * Converts a bitmap region to gray using a weighted sum of R, G and B. The single filter parameter
 * sweeps through twelve consecutive presets of channel weights. The parameter is scaled into a
 * preset index plus a fraction, and the switch interpolates that preset's start and end weights by
 * the fraction. The result goes to one of two native routines: the plain one for presets 1 to 10,
 * and the extended one, which also takes the fade and blend amounts that only presets 0 and 11
 * set.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class FilterGrayscale extends Filter
{

	public FilterGrayscale()
	{
		mNameResId = R.string.filter_bw;
		mIconResId = R.drawable.filter_bw;		
	}	
	
	@Override
	Bitmap apply(Bitmap inputImg, Bitmap outputImg, int p_x, int p_y, int p_width, int p_height, float p_fade) throws ZImgException
	{
		if (inputImg == null)	throw new ZImgException(R.string.zx_invalidargument, "FilterGrayscale.apply()");
		if (inputImg.getWidth() != outputImg.getWidth() || inputImg.getHeight() != outputImg.getHeight()) throw new ZImgException(R.string.zx_invalidargument, "FilterGrayscale.apply()");

		// The intensity is multiplied by the preset count, so its integer part picks a preset and
		// its remainder the position inside it; for example an intensity of 0.5 gives 6.0, which
		// is preset 6 with fraction 0, the 0.299/0.587/0.114 weights.
		float l_intensity = PARAMETER_MIN + this.mParameter / (PARAMETER_MAX - PARAMETER_MIN);
		final int l_presets_count = 12;
		float l_value = l_intensity * (l_presets_count) + 0.0f;

		int l_idx = (int)l_value;
		float l_fract = l_value - l_idx;
		// the last preset is reached in full at the maximum parameter
		if (l_idx == l_presets_count)
		{
			l_fract = 1.0f;
			l_idx = l_presets_count - 1;
		}
		// Fade and blend stay zero unless preset 0 or 11 sets them, and only the extended native
		// call reads them.
		float l_fade = 0;
		float l_blend = 0;

		// Rec. 601 luma weights, which remain in effect when the index matches no case.
		float l_nR = 0.299f;
		float l_nG = 0.587f;
		float l_nB = 0.114f;
		// Each preset ends on the weights the next one starts with, so the weights change without
		// jumps as the parameter rises, and since every endpoint sums to 1 the interpolated
		// weights always sum to 1.
		switch (l_idx)	
		{
			// Preset 0 moves from the Rec. 709 luma weights toward an equal red/green mix while
			// the fade falls from 1 to 0; at fraction 0.25 red is 0.2126 + 0.2874 * 0.25 ≈ 0.284.
			case 0:
				l_nR = 0.2126f + (0.5f   -0.2126f) * l_fract;
				l_nG = 0.7152f + (0.5f   -0.7152f) * l_fract;
				l_nB = 0.0722f + (0.0f   -0.0722f) * l_fract;
				l_fade = 1.0f - l_fract;
				break;
			case 1:
				l_nR = 0.5f     + (1.0f   -0.5f)    * l_fract;
				l_nG = 0.5f     + (0.0f   -0.5f)    * l_fract;
				l_nB = 0.0f     + (0.0f   -0.0f)    * l_fract;	
				break;
			case 2:
				l_nR = 1.0f     + (0.5f   -1.0f)    * l_fract;
				l_nG = 0.0f     + (0.0f   -0.0f)    * l_fract;
				l_nB = 0.0f     + (0.5f   -0.0f)    * l_fract;	
				break;
			case 3:
				l_nR = 0.5f     + (0.0f   -0.5f)	* l_fract;
				l_nG = 0.0f     + (0.0f   -0.0f)	* l_fract;
				l_nB = 0.5f     + (1.0f   -0.5f)	* l_fract;	
				break;
			case 4:
				l_nR = 0.0f     + (0.0f   -0.0f)	* l_fract;
				l_nG = 0.0f     + (0.5f   -0.0f)	* l_fract;
				l_nB = 1.0f     + (0.5f   -1.0f)	* l_fract;
				break;
			case 5:
				l_nR = 0.0f     + (0.299f -0.0f)    * l_fract;
				l_nG = 0.5f     + (0.587f -0.5f)    * l_fract;
				l_nB = 0.5f     + (0.114f -0.5f)    * l_fract;
				l_fade = 0;
				break;
			case 6:
				l_nR = 0.299f   + (0.0f   -0.299f)  * l_fract;
				l_nG = 0.587f   + (0.5f   -0.587f)  * l_fract;			
				l_nB = 0.114f   + (0.5f   -0.114f)  * l_fract;				
				l_fade = 0;
				break;
			case 7:
				l_nR = 0.0f     + (0.0f   -0.0f)    * l_fract;
				l_nG = 0.5f     + (1.0f   -0.5f)    * l_fract;
				l_nB = 0.5f     + (0.0f   -0.5f)    * l_fract;			
				break;
			case 8:
				l_nR = 0.0f     + (0.5f   -0.0f)    * l_fract;
				l_nG = 1.0f     + (0.5f   -1.0f)   * l_fract;
				l_nB = 0.0f     + (0.0f   -0.0f)    * l_fract;			
				break;				
			case 9:
				l_nR = 0.5f     + (0.2126f -0.5f)   * l_fract;
				l_nG = 0.5f     + (0.7152f - 0.5f)	* l_fract;
				l_nB = 0.0f     + (0.0722f - 0.0f)	* l_fract;			
				break;	
			case 10:
				l_nR = 0.2126f  + (0.333f -0.2126f)  * l_fract;
				l_nG = 0.7152f  + (0.334f - 0.7152f) * l_fract;
				l_nB = 0.0722f  + (0.333f - 0.0722f) * l_fract;	
				break;				
			// Preset 11 keeps equal weights and only ramps the blend from 0 to 1, reaching 1 at
			// the maximum parameter because index 12 is folded back here with fraction 1.
			case 11:
				l_nR = 0.333f   + (0.333f   -0.333f)    * l_fract;
				l_nG = 0.334f   + (0.334f - 0.334f)   * l_fract;
				l_nB = 0.333f   + (0.333f - 0.333f)   * l_fract;	
				l_blend = 0.0f  + (1.0f - 0.0f)       * l_fract;
				l_fade = 0;		
				break;									
		}
		// Presets 0 and 11, and any index outside 0..11, take the extended call instead.
		if (l_idx > 0 && l_idx < 11)
		{
			// presets 1..10 need only the channel weights
			int status = Zpp.grayscale(inputImg, p_y * inputImg.getRowBytes() + p_x * 4, inputImg.getRowBytes(),
				outputImg, p_y * outputImg.getRowBytes() + p_x * 4, outputImg.getRowBytes(), p_width, p_height,
				l_nR, l_nG, l_nB);	
			// A failing native status becomes an exception, so outputImg is returned only after a
			// successful pass.
			if (TSts.failed(status)) throw new ZImgException(R.string.zx_illegalstate, status, "FilterGrayscale.apply() => Zpp.grayscale()");
		} 
		else
		{
			// Offsets are the byte position of the region's top-left pixel: row times stride plus
			// column times four bytes per pixel.
			int status = Zpp.grayscaleEx (inputImg, p_y * inputImg.getRowBytes() + p_x * 4, inputImg.getRowBytes(),
				outputImg, p_y * outputImg.getRowBytes() + p_x * 4, outputImg.getRowBytes(), p_width, p_height,
				l_nR, l_nG, l_nB, l_fade, l_blend);	
			if (TSts.failed(status)) throw new ZImgException(R.string.zx_illegalstate, status, "FilterGrayscale.apply() => Zpp.grayscaleEx()");
		}

		return outputImg;
	}

}
