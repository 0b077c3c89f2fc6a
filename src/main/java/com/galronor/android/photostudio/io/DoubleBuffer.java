package com.galronor.android.photostudio.io;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

/** Maintains two buffers for optimistic background rendering. Write buffer is where fresh data is written
 * and read buffer keeps last completed rendered data, staying for asynchronic drawing in UI thread */
class DoubleBuffer {
    /**
     * The read buffer and read matrix are only touched under this object's lock. A null read
     * matrix means there is nothing to draw.
     */
    private Bitmap mWriteBuffer;
    private Bitmap mReadBuffer;
    private Matrix mReadMatrix;
    private Matrix mWriteMatrix;
    private int mWidth;
    private int mHeight;

    private final Matrix mDiffMatrix = new Matrix();	// temporary instance for draw()

    /** Initializes new buffers of given size. Expensive operation, use sparingly.
     * @param width - size in pixels
     * @param height - size in pixels
     */
    void setSize(int width, int height) {
        // Bitmaps are reallocated only when the size changes. A 0x0 request while still unsized
        // allocates nothing.
        if ((width!=mWidth) || (height!=mHeight)) {
            Bitmap bmWrite = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Bitmap bmRead = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mWidth = width;
            mHeight = height;
            // Bitmaps are created outside the lock, then swapped in under it.
            init(bmWrite, bmRead);
        }
    }


    /** Sets up buffers, recycling the previous ones.
     * @param newWriteBuffer - buffer for new rendering
     * @param newReadBuffer - buffer for last completed rendering
     */
    private synchronized void init(Bitmap newWriteBuffer, Bitmap newReadBuffer) {
        if (mWriteBuffer != null) mWriteBuffer.recycle();
        if (mReadBuffer != null) mReadBuffer.recycle();
        mWriteBuffer = newWriteBuffer;
        mReadBuffer = newReadBuffer;
        // The new buffers are empty, so draw skips them until a write completes.
        mReadMatrix = null;
        mWriteMatrix = null;
    }


    /** Begins rendering operation. Provides bitmap buffer for writing.
     * @param imageMatrix - matrix used to transform image coordinates into buffer coordinates
     * @return Bitmap buffer for rendering
     */
    synchronized Bitmap writeStart(Matrix imageMatrix) {
        //TODO: should validate that this is called once at time
        mWriteMatrix = imageMatrix;
        return mWriteBuffer;
    }


    /** Ends rendering operation. Swaps read and write buffers.
     */
    synchronized void writeEnd(boolean invalidated) {
        // The completed frame becomes readable. The old read buffer becomes the next write target
        // and keeps its stale pixels unless erased.
        Bitmap bSwap = mWriteBuffer;
        mWriteBuffer = mReadBuffer;
        mReadBuffer = bSwap;
        Matrix mSwap = mWriteMatrix;
        mWriteMatrix = mReadMatrix;
        mReadMatrix = mSwap;
        // erase the recycled surface when it is scheduled for refresh
        if (invalidated) {
            mWriteBuffer.eraseColor(Color.TRANSPARENT);
        }
    }


    /** Draws "diff" that has to be merged with original bitmap to obtain full image
     * @param canvas - canvas to draw on
     * @param matrix - transform matrix
     */
    synchronized void draw(Canvas canvas, Matrix matrix) {
        if (mReadMatrix!=null) {
            // The read matrix is applied first, then the caller's current matrix.
            mDiffMatrix.set(mReadMatrix);
            mDiffMatrix.postConcat(matrix);
            canvas.drawBitmap(mReadBuffer, mDiffMatrix, null);
        }
        // Waiters are notified even when nothing was drawn.
        notifyAll();	// Notifies waiting update clients that buffer was used
    }


    /** Invalidates current contents of read buffer. It will no longer be rendered
     */
    synchronized void invalidate() {
        mReadMatrix = null;
    }

}
