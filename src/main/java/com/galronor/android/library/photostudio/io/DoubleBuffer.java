package com.galronor.android.library.photostudio.io;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Implementation of double buffer.
 */
class DoubleBuffer
{
	private int mWidth;
	private int mHeight;

	private Bitmap mReadBuffer;
	private Bitmap mWriteBuffer;

	private Matrix mReadMatrix;
	private Matrix mWriteMatrix;
	/** Allocated matrix for draw(). */
	private final Matrix mDiffMatrix = new Matrix();

	/** Sets buffers to support given image size. */
	void setSize(int width, int height)
	{
		// Same size keeps the existing buffers and their contents. Otherwise two new ARGB_8888
		// bitmaps are made, e.g. 1000x1000 takes 4,000,000 bytes each.
		if (width == mWidth && height == mHeight)
			return;

		Bitmap b1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Bitmap b2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mWidth = width;
		mHeight = height;
		init(b1, b2);
	}

	/** Initialize buffers as specified. */
	private synchronized void init(Bitmap writeBuf, Bitmap readBuf)
	{
		// Old bitmaps are recycled under the lock, so draw() never sees a recycled one.
		if (mWriteBuffer != null)
			mWriteBuffer.recycle();
		if (mReadBuffer != null)
			mReadBuffer.recycle();

		mWriteBuffer = writeBuf;
		mReadBuffer  = readBuf;

		mReadMatrix = null;
		mWriteMatrix = null;
	}

	/** Start write session, return bitmap to write to. */
	synchronized Bitmap writeStart(Matrix matrix)
	{
		mWriteMatrix = matrix;
		// The caller draws into this bitmap outside the lock. The matrix stays paired with it.
		return mWriteBuffer;
	}

	/** Ends the write session. */
	synchronized void writeEnd(boolean eraseTarget)
	{
		// Switch buffers, so draw() gets current changes
		Bitmap b     = mWriteBuffer;
		mWriteBuffer = mReadBuffer;
		mReadBuffer  = b;

		// Matrices swap together with the bitmaps, so mReadMatrix always describes mReadBuffer.
		Matrix m     = mWriteMatrix;
		mWriteMatrix = mReadMatrix;
		mReadMatrix  = m;

		// Prepare write buffer for next session
		if (eraseTarget) mWriteBuffer.eraseColor(0);
	}

	/**
	 * Renders image data onto Canvas, scaled from source coordinates to view
	 * coordinates.
	 */
	synchronized void draw(Canvas canvas, Matrix viewMat)
	{
		// A null read matrix means no data, so nothing is drawn.
		if (mReadMatrix != null)
		{
			mDiffMatrix.set(mReadMatrix);
			mDiffMatrix.postConcat(viewMat);

			canvas.drawBitmap(mReadBuffer, mDiffMatrix, null);
		}

		// Wakes any threads waiting on this object once a frame has been drawn.
		notifyAll();
	}

	/** Clears saved matrix to denote no data */
	synchronized void invalidate()
	{
		mReadMatrix = null;
	}
}
