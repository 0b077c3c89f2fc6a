/*
 * Base class for image filters, holding a source bitmap, a strength parameter (bounds 0 and 100,
 * default 50) and an offset. Every apply overload funnels into the seven-argument apply that
 * subclasses override; this base version just copies the rectangle. init and term are empty hooks.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.library.photostudio.R;

public abstract class Filter
{
	public int				mNameResId; 				// string resource with a name of the filter
	public int				mIconResId;					// drawable resource with a icon of the filter

	protected float 		mParameter							= PARAMETER_DEFAULT;
	protected int			mX, mY, mWidth, mHeight;
	
	public static float 	PARAMETER_MIN						= 0.0f;
	public static float 	PARAMETER_DEFAULT					= 50.0f;
	public static float 	PARAMETER_MAX						= 100.0f;
	
	protected Bitmap		mSrc;
	
	void setSource(Bitmap src)
	{
		if (src==null) return;
		
		mSrc=src;
		mWidth=(int)mSrc.getRowBytes()/4;
		mWidth=(int)mSrc.getWidth();
		mHeight=(int)mSrc.getHeight();
	}
	
	public void setParam(float param)
	{
		mParameter = param;
	}
	
	/**
	 * Negative values are clamped to zero: (-5, 3) becomes (0, 3).
	 */
	public void setOffset (int x, int y)
	{
		mX=Math.max(x, 0);
		mY=Math.max(y, 0);
	}
	
	void init() throws ZImgException
	{
	}

	void term()
	{
	}
	
	// filter - simply copies sub-bitmap
	Bitmap apply (Bitmap  src, Bitmap dst, int sX, int sY, int sW, int sH, float param) throws ZImgException
	{
		int sR = src.getRowBytes();
		int dR = dst.getRowBytes();
		// Byte offsets assume four bytes per pixel: sX=10 and sY=2 with 4000-byte rows start at
		// 10*4+2*4000=8040. The same origin is used in dst.
		int s=Zpp.copy (src, sX*4 + sY*sR, sR, dst, sX*4 + sY*dR, dR, sW, sH);
		if (TSts.failed(s))
			throw new ZImgException(R.string.zx_illegalstate, s, "Filter.apply() => Zpp.copy()");
		return(dst);
	}
	
	// applies filter only within 0,0, source.width, source.height boundaries
	public Bitmap apply (Bitmap src, Bitmap dst, float param) throws ZImgException
	{
		int sW=src.getWidth();
		int sH=src.getHeight();

		setOffset(0,0);

		return(apply (src, dst, 0, 0, sW, sH, param));
	}

	Bitmap apply (Bitmap src, Bitmap dst) throws ZImgException
	{
		setOffset(0,0);
		return(apply(src, dst, 1));
	}

	Bitmap apply (Bitmap src) throws ZImgException
	{
		// The destination takes the source's size and config through BitmapMemory, so the caller
		// owns it and frees it with BitmapMemory.free.
		return (apply(src, BitmapMemory.alloc(src.getWidth(), src.getHeight(), src.getConfig(), "Filter.apply()")));
	}
}
