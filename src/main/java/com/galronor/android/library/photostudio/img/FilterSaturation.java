/*
 * Changes the color saturation of a bitmap region in one native pass, using a factor derived from
 * the filter parameter.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class FilterSaturation extends Filter {

	public FilterSaturation()
	{
		mNameResId = R.string.filter_saturation;
		mIconResId = R.drawable.filter_saturation;
	}
	
	@Override
	Bitmap apply(Bitmap inputImg, Bitmap outputImg, int p_x, int p_y, int p_width, int p_height, float p_fade) throws ZImgException
	{
		if (inputImg == null)	throw new ZImgException(R.string.zx_invalidargument, "FilterSaturation.apply()");
		if (inputImg.getWidth() != outputImg.getWidth() || inputImg.getHeight() != outputImg.getHeight()) throw new ZImgException(R.string.zx_invalidargument, "FilterSaturation.apply()");

		// The factor is twice the parameter term, so it spans 0..2 when that term spans 0..1; a
		// term of 0.5 gives 1.0.
		float l_sat = 0.0f + (2.0f - 0.0f) * (PARAMETER_MIN + this.mParameter / (PARAMETER_MAX - PARAMETER_MIN));		
				
		int status = Zpp.saturation (inputImg, p_y * inputImg.getRowBytes() + p_x * 4, inputImg.getRowBytes(),
				outputImg, p_y * outputImg.getRowBytes() + p_x * 4, outputImg.getRowBytes(),
				p_width, p_height, l_sat);
		if (TSts.failed(status))	throw new ZImgException(R.string.zx_illegalstate, status, "FilterSaturation.apply() => Zpp.saturation()");
		
		return outputImg;
	}

}
