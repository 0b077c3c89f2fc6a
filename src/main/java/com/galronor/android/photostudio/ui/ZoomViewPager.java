/*
 * A ViewPager that forwards two layout events, each to one listener. Size changes are passed on
 * after the pager has recorded its new size, and system window insets before the pager itself
 * handles them. If a listener is unset, that event just goes to ViewPager as usual.
 */
package com.galronor.android.photostudio.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The viewer's pager of zoomable pages. It reports size changes and the system window insets to
 * the viewer, which lays its pages out again.
 */
public class ZoomViewPager extends ViewPager {

    public interface OnSizeChangedListener {
        void onSizeChanged();
    }

    public interface OnFitSystemWindowsListener {
        void onFitSystemWindows(Rect insets);
    }

    private OnSizeChangedListener mOnSizeChangedListener;
    private OnFitSystemWindowsListener mOnFitSystemWindowsListener;

    public ZoomViewPager(Context context) {
        super(context);
    }

    public ZoomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    public void setOnFitSystemWindowsListener(OnFitSystemWindowsListener listener) {
        mOnFitSystemWindowsListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // super runs first so that the pager's own size is already updated when the listener runs.
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnSizeChangedListener != null)
            mOnSizeChangedListener.onSizeChanged();
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The listener sees the insets before super.fitSystemWindows does, and the value returned
        // is still ViewPager's own.
        if (mOnFitSystemWindowsListener != null)
            mOnFitSystemWindowsListener.onFitSystemWindows(insets);
        return super.fitSystemWindows(insets);
    }
}
