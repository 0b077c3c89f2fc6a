/*
 * Scales a whole bitmap to a size set beforehand with setParams. It allocates a new ARGB_8888
 * bitmap of that size and fills it by native downsampling or upsampling. Both dimensions must
 * shrink or both must grow; any other mix, or a native failure, frees the new bitmap and throws.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class FilterResize extends Filter
{
	private int mParamWidth;
	private int mParamHeight;

	public FilterResize()
	{
		mNameResId = R.string.filter_resize;
		mIconResId = R.drawable.filter_resize;		
	}

	public void setParams(int p_width, int p_height)
	{
		mParamWidth = p_width;
		mParamHeight = p_height;
	}

	@Override
	Bitmap apply(Bitmap inputImg) throws ZImgException
	{
		int srcWidth = inputImg.getWidth();
		int srcHeight = inputImg.getHeight();
		
		Bitmap outBmp = BitmapMemory.alloc(mParamWidth, mParamHeight, Bitmap.Config.ARGB_8888, "FilterResize.apply()");
		
		int status;
		// This branch is taken when neither dimension gets larger, which includes an unchanged
		// size; 800x600 to 400x300 lands here.
		if ((srcWidth >= mParamWidth) && (srcHeight >= mParamHeight))
		{
			// downsampling
			status = Zpp.downSample (
					inputImg, 0, inputImg.getRowBytes(), srcWidth, srcHeight,
					outBmp, 0, outBmp.getRowBytes(), mParamWidth, mParamHeight);
		}
		else if ((srcWidth <= mParamWidth) && (srcHeight <= mParamHeight))
		{
			// upsampling
			status = Zpp.upSample (
					inputImg, 0, inputImg.getRowBytes(), srcWidth, srcHeight,
					outBmp, 0, outBmp.getRowBytes(), mParamWidth, mParamHeight);
		}
		else
		{
			// One dimension shrinking while the other grows, such as 800x600 to 400x900, matches
			// neither branch.
			BitmapMemory.free(outBmp, "FitlerResize.apply() - no operation");
			throw new ZImgException(R.string.zx_invalidargument, "FilterResize.apply()");			
		}
		// On native failure the new bitmap is released before throwing, so only successful calls
		// return it.
		if (TSts.failed(status))
		{
			BitmapMemory.free(outBmp, "FitlerResize.apply() - Zpp.downSample() OR Zpp.upSample() failed");
			throw new ZImgException(R.string.zx_illegalstate, status, "FilterResize.apply() => Zpp.downSample() or Zpp.upSample()");			
		}
			
		return outBmp;		
	}

}
