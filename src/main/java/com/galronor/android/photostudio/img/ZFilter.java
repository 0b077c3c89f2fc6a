package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

/**
 * Base class of the image filters.
 * 
 */
public abstract class ZFilter {

	/**
	 * Name bitmap (string) resource ID.
	 * Shown around in the app.
	 */
	public int mNameResId;
	
	/**
	 * Icon bitmap (image) resource ID.
	 */
	public int mIconResId;
	
	/**
	 * Filter parameter range definition.
	 */
	public static float PARAMETER_MIN = 0;
	/**
	 * Subclasses normalise mParameter as MIN + p / (MAX - MIN), giving 0..1 for this range.
	 */
	public static float PARAMETER_MAX = 100;
	public static float PARAMETER_DEFAULT = 50;
	
	/**
	 * Parameter value.
	 */
	protected float mParameter = PARAMETER_DEFAULT;

	/**
	 * Source bitmap.
	 */
	protected Bitmap mSrc;	

	/**
	 * Source bitmap stride.
	 */
	protected int mSrcStep;	

	/**
	 * Source area width.
	 */
	protected int mWidth;

	/**
	 * Source area height.
	 */
	protected int mHeight;
	
	/**
	 * Source area X offset.
	 */
	protected int mX;

	/**
	 * Source area Y offset.
	 */
	protected int mY;
	
	
	void init() throws ZException {}
	
	void term() {}
	
	/**
	 * Used for direct (in-source) processing.
	 * @param src Source bitmap
	 */
	void setSource(Bitmap src) {
		// A null source is ignored and keeps the earlier source and its size.
		if (src != null) {
			mSrc = src;
			mSrcStep = src.getRowBytes();
			mWidth = src.getWidth();
			mHeight = src.getHeight();
		}
	}
	
	/**
	 * Set param value from PARAMETER_MIN to PARAMETER_MAX.
	 * @param param Filter parameter value (PARAMETER_MIN - PARAMETER_MAX)
	 */
	public void setParam(float param) {
		mParameter = param;
	}
	
	/**
	 * Set source area offset.
	 * @param x X offset
	 * @param y Y offset
	 */
	public void setOffset(int x, int y) {
		// Negative offsets are clamped to 0.
		mX = Math.max(x, 0);
		mY = Math.max(y, 0);
	}
	
	/**
	 * Source-destination copy version.
	 * @param src Source bitmap
	 * @param dst Destination bitmap
	 * @param x Source X offset
	 * @param y Source Y offset
	 * @param w Source area width
	 * @param h Source area height
	 * @param scale Scale factor
	 * @return Destination bitmap
	 * @throws ZException 
	 */
	Bitmap apply(Bitmap src, Bitmap dst, int x, int y,int w, int h, float scale) throws ZException {
    	// The base filter only copies the w x h area at (x, y) from src to dst.
    	int srcStride   = src.getRowBytes();
    	int dstStride   = dst.getRowBytes();
    	
    	int srcOffs = y * srcStride + x * 4;
    	int dstOffs = y * dstStride + x * 4;
    	
    	/* Perform filter operation */
    	int sts = Zpp.copy(src, srcOffs, srcStride, dst, dstOffs, dstStride, w, h);
    	if (ZSts.failed(sts)) throw new ZException(R.string.zx_illegalstate, sts, "ZFilter.apply() => Zpp.copy()");
		
		return dst;
	}	

	/**
	 * Area version.
	 * @param src Source bitmap
	 * @param dst Destination bitmap
	 * @param w Area width
	 * @param h Area height
	 * @param scale Scale factor
	 * @return Destination bitmap
	 * @throws ZException
	 */
	Bitmap apply(Bitmap src, Bitmap dst,int w, int h, float scale) throws ZException {
		// All convenience overloads reset the offset to 0 before delegating.
		setOffset(0, 0);
		return apply(src, dst, 0, 0, w, h, scale);
	}
	
	
	/**
	 * Other-Self apply.
	 * @param src Source bitmap
	 * @param dst Destination bitmap
	 * @param scale Scaling factor
	 * @return Destination bitmap
	 * @throws ZException 
	 */
	public Bitmap apply(Bitmap src, Bitmap dst, float scale) throws ZException {
    	int w = src.getWidth();
    	int h = src.getHeight();
    	
    	setOffset(0, 0);
    	return apply(src, dst, 0, 0, w, h, scale);
	}


	/**
	 * Other-Self apply.
	 * @param src Source bitmap
	 * @param dst Destination bitmap
	 * @return Destination bitmap
	 * @throws ZException
	 */
	Bitmap apply(Bitmap src, Bitmap dst) throws ZException {
		setOffset(0, 0);
		return apply(src, dst, 1.0f);
	}
	
	/**
	 * Other-Other apply.
	 * @param src Source bitmap
	 * @return Destination bitmap
	 * @throws ZException 
	 */
	Bitmap apply(Bitmap src) throws ZException {
    	int w = src.getWidth();
    	int h = src.getHeight();

    	/* Create destination bitmap */
    	Bitmap dst;
    	try {
    		// The destination has the same size and config as the source. Out of memory and
    		// invalid sizes are mapped to ZException codes.
    		dst = Bitmap.createBitmap(w, h, src.getConfig());
    	} catch (OutOfMemoryError e) {
			throw new ZException(R.string.zx_outofmemory, "ZFilter.apply() =>  Bitmap.createBitmap(" + w + ", " + h + ")");
    	} catch (IllegalArgumentException e) {
			throw new ZException(R.string.zx_invalidargument, "ZFilter.apply() => Bitmap.createBitmap(" + w + ", " + h + ")");
    	}
    	if (dst == null) throw new ZException(R.string.zx_illegalstate, "ZFilter.apply() => Bitmap.createBitmap() returns NULL");
    	
    	return apply(src, dst);
	}
		
	/**
	 * In-place apply on the source bitmap set by setSource().
	 * @return Source bitmap
	 * @throws ZException 
	 */
	Bitmap apply() throws ZException {
		// Uses the bitmap from setSource() as both source and destination; mSrc is null if no
		// non-null source was ever set.
		return apply(mSrc, mSrc);
	}
	
}
