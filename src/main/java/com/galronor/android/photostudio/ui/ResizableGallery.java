/*
 * Gallery that reports size changes and pinch-out zooms to optional listeners. While mAllowTouch
 * is true, touch events first feed a ScaleGestureDetector. A spread beyond 10/9 of the starting
 * span calls the zoom listener with the selected view and clears mAllowTouch. Move events that are
 * more vertical than horizontal are then kept from the Gallery, so only sideways drags scroll it.
 */
package com.galronor.android.photostudio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Gallery;

public class ResizableGallery extends Gallery
{
    public interface OnSizeChangedListener
    {
        /** Called when the gallery changes its width or height. */
        void onSizeChanged();
    }

    public interface OnItemZoomedListener
    {
        /**
         * Called when the item is zoomed by a pinch gesture.
         *
         * @param view The view which is currently selected in the gallery.
         */
        void onItemZoomed(View view);
    }

    private OnItemZoomedListener mOnItemZoomedListener;

    private OnSizeChangedListener mOnSizeChangedListener;

    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Public, and only initialised to true in this class. Once a zoom clears it, nothing here sets
     * it back, so the detector gets no further events until outside code re-enables it.
     */
    public boolean mAllowTouch = true;

    public ResizableGallery(Context context)
    {
        super(context);
        init(context);
    }

    public ResizableGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ResizableGallery(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnSizeChangedListener != null)
            mOnSizeChangedListener.onSizeChanged();
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener)
    {
        mOnSizeChangedListener = listener;
    }

    public void setOnItemZoomedListener(OnItemZoomedListener listener)
    {
        mOnItemZoomedListener = listener;
    }

    /**
     * Each constructor calls this after super, so the detector exists before any touch arrives.
     */
    protected void init(Context context)
    {
        mScaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener()
                {
                    private float mStartDist;

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector)
                    {
                        mStartDist = detector.getCurrentSpan();
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector)
                    {
                        View view = getSelectedView();
                        float currentSpan = detector.getCurrentSpan();
                        if (currentSpan / mStartDist > 1)
                        {
                            // A zoom fires only past about 1.11 times the start span. For example,
                            // fingers moving from 300 px to 340 px give 1.13 and fire, while
                            // pinching in gives a ratio below 1 and never fires.
                            if (currentSpan / mStartDist > 10f / 9)
                            {
                                if (mOnItemZoomedListener != null)
                                    mOnItemZoomedListener.onItemZoomed(view);
                                // After zoom we don't allow swipes
                                mAllowTouch = false;
                            }
                        }
                        return true;
                    }
                });
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        if (mAllowTouch)
            mScaleGestureDetector.onTouchEvent(e);

        // The user has to be moving right or left
        if (e.getHistorySize() > 0)
        {
            // Compares the oldest batched sample with the current position. For example, dx 5 and
            // dy 20 reject the event, while equal magnitudes still reach the Gallery.
            float dx = e.getHistoricalX(0) - e.getX();
            float dy = e.getHistoricalY(0) - e.getY();
            if (Math.abs(dx) < Math.abs(dy))
                return false;
        }

        return super.onTouchEvent(e);
    }
}
