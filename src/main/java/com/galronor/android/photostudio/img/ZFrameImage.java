/*
 * Loads a frame picture from a file and overlays it on an image. On the first apply, init loads
 * the picture and asks Zpp.findFrameArea for its inner area. init then resamples the picture to
 * the largest size that keeps its aspect ratio inside the inherited mWidth by mHeight. Each apply
 * copies src into dst, scales the stored frame to fit dst's size, draws it into a w by h temporary
 * bitmap, and paints that bitmap onto dst at (x, y).
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.galronor.android.photostudio.R;

import java.security.InvalidParameterException;

public class ZFrameImage extends ZFilter
{
    private String mFilePath;
    /**
     * Holds the bitmap loaded from mFilePath until init replaces it with the resampled copy; null
     * means no init has succeeded yet, which is what apply tests before drawing.
     */
    private Bitmap mFrame;
    private int mFrameWidth;
    private int mFrameHeight;
    /**
     * The larger of the area-to-frame width and height ratios; an area of 580x380 in a 600x400
     * frame gives max(0.967, 0.95) = 0.967.
     */
    private float mFrameScale;
    /**
     * The inner area in the loaded picture's own pixel coordinates, not in the resampled ones.
     */
    private int mAreaX;
    private int mAreaY;
    private int mAreaWidth;
    private int mAreaHeight;

    public ZFrameImage(String filePath) 
    {
        mNameResId = R.string.frame_image;
        mFilePath = filePath;
    }

    /**
     * The inherited mWidth and mHeight must already hold the target size, because both the ratio
     * sR and the resampled dimensions come from them.
     */
    void init() throws ZException 
    {
        mFrame = ZImageFactory.load(mFilePath);

        // area is returned as top, right, bottom, left
        int[] sARR = new int[4];
        int sts = Zpp.findFrameArea(mFrame, 0, mFrame.getRowBytes(), mFrame.getWidth(), mFrame.getHeight(), sARR);
        if (ZSts.failed(sts)) {
            throw new ZException(R.string.zx_illegalstate, sts, "ZFrameImage.init() => Zpp.findFrameArea()");
        }
        
        // The result is converted from edges to origin and size; {10, 590, 390, 10} gives x 10, y
        // 10, width 580, height 380.
        mAreaX = sARR[3];
        mAreaY = sARR[0];
        mAreaWidth = sARR[1] - sARR[3];
        mAreaHeight = sARR[2] - sARR[0];
        
        float sR = (float)mWidth / (float)mHeight;
        float fR = (float)mFrame.getWidth() / (float)mFrame.getHeight();
        float aR = (float)mAreaWidth / (float)mAreaHeight;

        // The frame is fitted inside the target box: with a target of 1000x800 (sR 1.25) and a
        // 600x400 frame (fR 1.5), the frame is wider, so it becomes 1000 by round(1000 / 1.5) =
        // 667.
        if (fR <= sR) {
            mFrameWidth = Math.round(mHeight * fR);
            mFrameHeight = mHeight;
        } else {
            mFrameWidth = mWidth;
            mFrameHeight = Math.round(mWidth / fR);
        }
        
        mFrameScale = Math.max((float)mAreaWidth / (float)mFrame.getWidth(), (float)mAreaHeight / (float)mFrame.getHeight());

       Log.d("Zpp", "sR = " + sR);
       Log.d("Zpp", "fR = " + fR);
       Log.d("Zpp", "aR = " + aR);
       Log.d("Zpp", "sW = " + mWidth);
       Log.d("Zpp", "sH = " + mHeight);
       Log.d("Zpp", "fW = " + mFrameWidth + " <- " + mFrame.getWidth());
       Log.d("Zpp", "fH = " + mFrameHeight + " <- " + mFrame.getHeight());
       Log.d("Zpp", "fS = " + mFrameScale);

        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            throw new ZException(R.string.zx_outofmemory, "ZFrameImage.init() =>  Bitmap.createBitmap(" + mFrameWidth+ ", " + mFrameHeight + ")");
        } catch (IllegalArgumentException e) {
            throw new ZException(R.string.zx_invalidargument, "ZFrameImage.init() => Bitmap.createBitmap(" + mFrameWidth+ ", " + mFrameHeight + ")");
        }
        if (bitmap == null) {            
            throw new ZException(R.string.zx_illegalstate, "ZFrameImage.init() => Bitmap.createBitmap() returns NULL");
        }
        // Upsampling is used only when both dimensions grow. A mixed case, where one side grows
        // and the other shrinks, goes to downSample.
        if (mFrameWidth > mFrame.getWidth() && mFrameHeight > mFrame.getHeight()) {
            sts = Zpp.upSample(mFrame, 0, mFrame.getRowBytes(), mFrame.getWidth(), mFrame.getHeight(), 
                               bitmap, 0, bitmap.getRowBytes(), mFrameWidth, mFrameHeight);
        } else {
            sts = Zpp.downSample(mFrame, 0, mFrame.getRowBytes(), mFrame.getWidth(), mFrame.getHeight(), 
                                 bitmap, 0, bitmap.getRowBytes(), mFrameWidth, mFrameHeight);
        }  
        if (ZSts.failed(sts)) {
            throw new ZException(R.string.zx_illegalstate, sts, "ZFrameImage.init() => Zpp.downSample() OR Zpp.upSample()");
        }
        
        // The loaded picture is freed once its resampled copy exists, so only one frame bitmap is
        // kept from here on.
        mFrame.recycle();
        mFrame = bitmap;
    }

    Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float s) throws ZException
    {
        if (src == null) {
            throw new InvalidParameterException();
        }
        
        if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
            throw new InvalidParameterException();
        }
        
        // The frame is built lazily on the first call. If init fails, any bitmap it left is
        // recycled and mFrame is reset to null, so the next call retries from the file.
        if (mFrame == null) {
            try {
                this.init();
            } catch (ZException e) {
                if (mFrame != null && !mFrame.isRecycled()) {
                    mFrame.recycle();
                }
                mFrame = null;
                throw e;
            }
        }
        
       Log.d("Zpp", "mAX = " + mAreaX);
       Log.d("Zpp", "mAY = " + mAreaY);
       Log.d("Zpp", "mAW = " + mAreaWidth);
       Log.d("Zpp", "mAH = " + mAreaHeight);
       Log.d("Zpp", "x = " + x);
       Log.d("Zpp", "y = " + y);
       Log.d("Zpp", "w = " + w);
       Log.d("Zpp", "h = " + h);
       Log.d("Zpp", "s = " + s);
       Log.d("Zpp", "mX = " + mX);
       Log.d("Zpp", "mY = " + mY);
       Log.d("Zpp", "mW = " + mWidth);
       Log.d("Zpp", "mH = " + mHeight);
       Log.d("Zpp", "dW = " + dst.getWidth());
       Log.d("Zpp", "dH = " + dst.getHeight());
        
        // The temporary overlay is w by h, so any part of the scaled frame beyond those bounds is
        // clipped when it is drawn.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        
        float fR = (float)mFrameWidth / (float)mFrameHeight;
        float dR = (float)dst.getWidth() / (float)dst.getHeight();
        
        int fW = dst.getWidth();
        int fH = dst.getHeight();
        // The frame is fitted to dst the same way init fits it to the target: a 1000x667 frame on
        // an 800x600 dst keeps width 800, gets height round(800 / 1.5) = 533, and uses scale 0.8.
        if (fR <= dR) {
            fW = Math.round(fH * fR);
        } else {
            fH = Math.round(fW / fR);
        }
        
        float fS = (float)fW / (float)mFrameWidth;
       Log.d("Zpp", "fW = " + fW);
       Log.d("Zpp", "fH = " + fH);
       Log.d("Zpp", "fS = " + fS);

        Canvas canvas = new Canvas(b);
        Matrix matrix = new Matrix();
        matrix.setScale(fS, fS);
    
        canvas.drawBitmap(mFrame, matrix, null);

        Canvas comboImage = new Canvas(dst);
        Matrix m = new Matrix();
        m.setScale(1f, 1f);
        // src is copied in full first, so the frame drawn next at (x, y) lands on top of it.
        comboImage.drawBitmap(src, 0f, 0f, null);        
        comboImage.drawBitmap(b, x, y, null);
        
        // The temporary overlay is freed at once, because only dst is returned.
        b.recycle();        
        
        Log.d("ZFrameImage", "ZFrameImage.apply(): " + w + "x" + h + "  " + dst.getWidth() + "x" + dst.getHeight());
        
        return dst;
    }
}
