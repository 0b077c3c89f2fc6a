/*
 * Crops, rotates and scales an image to a rectangle given in preview coordinates. setParams stores
 * the rectangle together with the preview scale, and apply(Bitmap) converts it to full resolution
 * and draws src into a new bitmap of that size. In region mode the filter only copies src to dst
 * unchanged.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.galronor.android.library.photostudio.R;

public class FilterCrop extends Filter {

	private int mParamX;
	private int mParamY;
	private int mParamWidth;
	private int mParamHeight;
	private float mParamAngle;
	/**
	 * Scale of the preview in which the crop rectangle was chosen. Dividing by it gives
	 * full-resolution coordinates.
	 */
	private float mParamScale;

    public FilterCrop() {
		super();
    	mNameResId = R.string.filter_crop;
    	mIconResId = R.drawable.filter_crop;
    }
  
    public void setParams(int x, int y, int w, int h, float angle, float scale) {
    	mParamX = x;
    	mParamY = y;
    	mParamWidth = w;
    	mParamHeight = h;
    	mParamAngle = angle;
    	mParamScale = scale;
    }
    
    @Override
    Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float scaleFactor) throws ZImgException {
    	int step = src.getRowBytes();
    	int dstStep = dst.getRowBytes();
        // Copies the whole bitmap, ignoring the region arguments.
        int status = Zpp.copy(src, 0, step, dst, 0, dstStep, src.getWidth(), src.getHeight());
        if(TSts.failed(status)) {
        	throw new ZImgException(R.string.zx_illegalstate, status, "FilterCrop.apply() => Zpp.copy()");
        }
        
        return dst;
    }
    
    @Override
    Bitmap apply(Bitmap src) throws ZImgException {
		// Maps the crop rectangle to full resolution, e.g. x=100 at scale 0.5 gives 200. Width and
		// height round up, so no edge pixel is lost.
		int x = Math.round(mParamX / mParamScale);
		int y = Math.round(mParamY / mParamScale);
		int w = (int)Math.ceil(mParamWidth / mParamScale);
		int h = (int)Math.ceil(mParamHeight / mParamScale);
		float outScale = 1.0f;
		
		// if we are scaling up, then modify
		if(w > mWidth || h > mHeight) {
			float s = (float)mWidth / (float)mHeight;
			float ss = (float)mParamWidth / (float)mParamHeight;
			if(s <= ss) {
				s = (float)mWidth / (float)w;
			} else {
				s = (float)mHeight / (float)h;
			}
			// calculate correcting scale
			outScale = s;
			{
				s = mParamScale / s;
				x = Math.round(mParamX / s);
				y = Math.round(mParamY / s);
				w = (int)Math.ceil(mParamWidth / s);
				h = (int)Math.ceil(mParamHeight / s);
			}
		}

		// A new bitmap is returned, and src is left untouched.
		Bitmap dst = BitmapMemory.alloc(w, h, Bitmap.Config.ARGB_8888, "FilterCrop.apply()");
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        Canvas canvas = new Canvas(dst);
        Matrix matrix = new Matrix();
        // Scales first, then rotates about the origin, then shifts the crop corner to (0,0).
        matrix.setScale(outScale, outScale);
        matrix.postRotate(mParamAngle);
        matrix.postTranslate(-x, -y);
		canvas.drawBitmap(src, matrix, paint);
    
        return dst;
    }
}
