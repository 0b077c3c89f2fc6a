/*
 * Crops, rotates and scales an image into a new bitmap sized to a rectangle given through
 * setParams(). apply(Bitmap) divides the rectangle by mParamScale to get source pixels. If the
 * result is larger than the image, it shrinks everything to fit, then draws the source through a
 * single matrix. The region-based apply() only copies the source into dst.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.galronor.android.photostudio.R;

public class ZCrop extends ZFilter {
    
    private int mParamX, mParamY;
    private int mParamWidth, mParamHeight;
    private float mParamAngle;
    private float mParamScale;
    
    public ZCrop () {
        this.mNameResId = R.string.filter_crop;
        this.mIconResId = R.drawable.filter_crop;
    }
    
    /**
     * x, y, width and height are divided by scale in apply(Bitmap) to get source pixels; angle is
     * in degrees, as Matrix.postRotate expects.
     */
    public void setParams (int x, int y, int width, int height, float angle, float scale) {
	mParamX = x;
	mParamY = y;
	mParamWidth = width;
	mParamHeight = height;
	mParamAngle = angle;
	mParamScale = scale;
    }
    
    @Override
    Bitmap apply (Bitmap src, Bitmap dst, int roiLeft, int roiTop, int roiWidth, int roiHeight, float scaleFactor) throws ZException {
	int sourceStep = src.getRowBytes();
	int destStep = dst.getRowBytes();
	
	// The copy spans the full source size regardless of the ROI arguments and scaleFactor.
	int sts = Zpp.copy (src, 0, sourceStep, 
			    dst, 0, destStep, 
			    src.getWidth(), src.getHeight());
	if (ZSts.failed(sts)) throw new ZException (R.string.zx_illegalstate, sts,
						    "ZCrop.apply() => Zpp.copy()");
	return dst;
    }
    
    @Override
    Bitmap apply (Bitmap src) throws ZException {
	
	// With mParamScale 0.5, an x of 200 becomes 400; sizes round up so the last partial pixel is
	// kept.
	int mParamX2 = Math.round (mParamX / ((float)mParamScale));
	int mParamY2 = Math.round (mParamY / ((float)mParamScale));
	int mParamWidth2 = (int)Math.ceil (mParamWidth / ((float)mParamScale));
	int mParamHeight2 = (int)Math.ceil (mParamHeight / ((float)mParamScale));
	float scale = 1;

	// On a 1000x800 image, a 600x400 crop at scale 0.5 would need 1200 pixels of width. Image
	// aspect 1.25 is not above 1.5, so scale becomes 1000/1200, about 0.83, and the rectangle
	// becomes 1000x667.
	if ((mParamWidth2 > mWidth) || (mParamHeight2 > mHeight)) {

	    float imageAspect = ((float)mWidth) / mHeight;
	    float paramAspect = ((float)mParamWidth) / mParamHeight;

	    if (imageAspect <= paramAspect) 
		scale = ((float)mWidth) / mParamWidth2;
	    else 
		scale = ((float)mHeight) / mParamHeight2;

	    mParamX2 = Math.round (mParamX / ((float)(mParamScale / scale)));
	    mParamY2 = Math.round (mParamY / ((float)(mParamScale / scale)));
	    mParamWidth2 = (int)Math.ceil (mParamWidth / ((float)(mParamScale / scale)));
	    mParamHeight2 = (int)Math.ceil (mParamHeight / ((float)(mParamScale / scale)));
	}

        Bitmap dBitmap;
        try {
            dBitmap = Bitmap.createBitmap(mParamWidth2, mParamHeight2, Bitmap.Config.ARGB_8888);
        } 
        catch (OutOfMemoryError e) {
            // A failed allocation is turned into a ZException so callers handle it like other
            // filter errors.
            throw new ZException (R.string.zx_outofmemory,
                                  "ZCrop.apply() => Bitmap.createBitmap()");
        }
        
        Paint paint = new Paint (Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        
        Canvas canvas = new Canvas (dBitmap);
        Matrix m = new Matrix ();
	// Order matters: the source is scaled first, then rotated about the origin, then shifted so
	// the crop's top-left corner lands at (0,0); anything outside the new bitmap is clipped.
	m.setScale (scale, scale);
	m.postRotate (mParamAngle);
        m.postTranslate (-mParamX2, -mParamY2);
        canvas.drawBitmap (src, m, paint);
	
        return dBitmap;
    }
}
