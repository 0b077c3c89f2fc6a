/*
 * A RelativeLayout that lets the user slide its overlay child up and down between two stops. At
 * the open stop the overlay's full height shows above the bottom of the file_system_window child.
 * At the collapsed stop only the handle view's height shows. A GestureDetector turns drags into
 * clamped moves and fast flings into a Scroller-driven FlingRunnable. On release, onTouchEvent
 * snaps the overlay to a stop, and a tap toggles it. Snaps go through showExif, which animates and
 * stores the state in mExifShowing; toggleExif also reports that state to the listener. Heights
 * are read in onLayout, so positions only hold after a layout pass.
 */
package com.galronor.android.photostudio.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.photostudio.R;

public class ExifRelativeLayout extends RelativeLayout {

    private View mOverlayView;
    private View mHandleView;

    private int mOverlayHeight;
    private int mHandleHeight;
    /**
     * Height of file_system_window, refreshed in onLayout and onSizeChanged; both stops are
     * measured up from it.
     */
    private int mHeight;

    /**
     * True for the open stop, false for the handle-only stop; onLayout reapplies it after every
     * layout.
     */
    private boolean mExifShowing;

    /**
     * Set by FilePage.showOverlay; while false, onInterceptTouchEvent never takes gestures away
     * from the children.
     */
    boolean mOverlayShowing;

    /**
     * Set by onSingleTapUp and cleared on ACTION_UP, so a release can tell a tap from a drag.
     */
    private boolean mIsTap;
    private boolean mDragging;

    // Custom insets
    public Rect mSystemInsets;

    private FlingRunnable mFlingRunnable = new FlingRunnable();

    private GestureDetector mGestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {

            mFlingRunnable.stop();

            mIsTap = false;
            mDragging = true;

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            mIsTap = true;

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {

            // distanceY is the previous minus the current finger Y, so subtracting it moves the
            // overlay with the finger. Example: with mHeight 1000, overlay 400 and handle 80, Y
            // stays within 600..920.
            int sY = (int)(mOverlayView.getY() - distanceY);

            // Keep between constraints
            if (sY < mHeight - mOverlayHeight) {
                sY = mHeight - mOverlayHeight;
            }
            if (sY > mHeight - mHandleHeight) {
                sY = mHeight - mHandleHeight;
            }

            mOverlayView.setY(sY);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Flings under 500 px/s in either direction are ignored, leaving the release snap in
            // onTouchEvent to choose the stop.
            if (velocityY > 500 || velocityY < -500) {
                mFlingRunnable.start((int)velocityY);
            }

            return true;
        }
    });

    public ExifRelativeLayout(Context context, AttributeSet attrs,
        int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExifRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExifRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Runs first so the children have their sizes before their heights are read.
        super.onLayout(changed, l, t, r, b);

        View v1 = findViewById(R.id.file_system_window);
        mHeight = v1.getHeight();

        mOverlayHeight = mOverlayView.getHeight();
        mHandleHeight = mHandleView.getHeight();

        // Zero duration puts the overlay straight onto its current stop after a resize.
        showExif(mExifShowing, 0);

        // Apply custom insets
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)v1.getLayoutParams();
        // Margins are set only when they differ, because requestLayout leads back into onLayout;
        // equal margins end that cycle.
        if (mSystemInsets != null && !(
            p.leftMargin == mSystemInsets.left &&
            p.topMargin == mSystemInsets.top &&
            p.rightMargin == mSystemInsets.right &&
            p.bottomMargin == mSystemInsets.bottom)
           )
        {
            p.setMargins(mSystemInsets.left, mSystemInsets.top, mSystemInsets.right, mSystemInsets.bottom);
            v1.requestLayout();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mOverlayView = findViewById(R.id.file_overlay);
        mHandleView = findViewById(R.id.file_description);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mHeight = findViewById(R.id.file_system_window).getHeight();
    }

    public interface OnExifVisibilityChangedListener {
        public void onExifVisibilityChanged(boolean visible);
    }

    private OnExifVisibilityChangedListener mOnExifVisibilityChangedListener;

    public void setOnExifVisibilityChangedListener(OnExifVisibilityChangedListener listener) {
        mOnExifVisibilityChangedListener = listener;
    }

    /**
     * Static, so it is resolved once when the class loads, and Globals.res must already be set by
     * then.
     */
    private static final int mDropTolerance = Globals.res.getDimensionPixelOffset(R.dimen.drop_tolerance);

    public boolean isDragging() {
        return mDragging;
    }

    public void showExif(boolean show) {
        showExif(show, Globals.shortAnimDuration);
    }

    public void showExif(boolean show, int animDuration) {
        mExifShowing = show;

        // Animate animDuration unless already there
        int y = mHeight - (mExifShowing ? mOverlayHeight : mHandleHeight);
        // An exact comparison; an overlay already on the target skips starting a new animation.
        if (mOverlayView.getY() != y) {
            mOverlayView.animate().y(y).setDuration(animDuration).start();
        }
    }

    private void toggleExif() {
        toggleExif(Globals.shortAnimDuration);
    }

    private void toggleExif(int animDuration) {
        showExif(!mExifShowing, animDuration);

        // We have changed state
        if (mOnExifVisibilityChangedListener != null) {
            mOnExifVisibilityChangedListener.onExifVisibilityChanged(mExifShowing);
        }
    }

    /**
     * Moves the overlay one step per posted frame from a Scroller fling. isFlinging tells
     * onTouchEvent to leave the release to this runnable.
     */
    private class FlingRunnable implements Runnable {

        private Scroller mScroller;
        private int mLastFlingY;
        public boolean isFlinging = false;

        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }

        public void start(int initialVelocity) {
            if (initialVelocity == 0) {
                return;
            }

            removeCallbacks(this);

            // Default Flinger value
            mLastFlingY = (initialVelocity < 0) ? Integer.MAX_VALUE : 0;

            mScroller.fling(
                    0, mLastFlingY,
                    0, (int)(0.7 * initialVelocity),
                    0, Integer.MAX_VALUE,
                    0, Integer.MAX_VALUE);

            isFlinging = true;

            post(this);
        }

        public void stop() {
            removeCallbacks(this);
            mScroller.forceFinished(true);
            isFlinging = false;
        }

        @Override
        public void run() {

            final Scroller scroller = mScroller;
            boolean moreScrolling = scroller.computeScrollOffset();

            int y = scroller.getCurrY();
            // Only the change since the last frame is applied, so it adds to wherever the overlay
            // currently sits.
            int delta = y - mLastFlingY;

            boolean stopFlinging = false;

            float sY = mOverlayView.getY() + delta;

            // Keep between constraints
            if (sY < mHeight - mOverlayHeight) {
                sY = mHeight - mOverlayHeight;
                stopFlinging = true;
            }
            else if (sY > mHeight - mHandleHeight) {
                sY = mHeight - mHandleHeight;
                stopFlinging = true;
            }

            mOverlayView.setY(sY);

            if (moreScrolling && !stopFlinging) {
                mLastFlingY = y;

                post(this);
            }
            else {
                mScroller.forceFinished(true);
                isFlinging = false;

                mDragging = false;

                // The end of a fling sets mExifShowing to the fling direction and notifies the
                // listener, jumping to that stop with zero duration.
                mExifShowing = (mScroller.getStartY() == 0);
                // toggleExif inverts the value just set, so a downward fling (start 0) ends
                // collapsed and an upward one ends open; either way the listener is notified.
                toggleExif(0); // Force gravity using 0 delay
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // The detector runs first, so on a fast release onFling has already set isFlinging, and
        // the snap below is skipped in favour of the runnable.
        boolean res = mGestureDetector.onTouchEvent(ev);

        // Hack! Gravity...
        if (ev.getAction() == MotionEvent.ACTION_UP && !mFlingRunnable.isFlinging) {

            mDragging = false;

            if (mIsTap) {

                mIsTap = false;
                // Report click event to accessibility managers
                mOverlayView.performClick();
                toggleExif();
            }
            else {
                if (mExifShowing) {
                    // Shrink down
                    if (mOverlayView.getY() < mHeight - mHandleHeight - mDropTolerance) {
                        // The pre-flip cancels toggleExif's flip. With mHeight 1000, handle 80 and
                        // tolerance 50, a release at Y 700 (below 870) flips to false and is
                        // toggled back to open. A release at Y 880 is toggled to collapsed.
                        mExifShowing = !mExifShowing;
                    }

                    // The animation lasts as many milliseconds as the overlay is pixels below the
                    // open stop: Y 700 against stop 600 gives 100 ms.
                    toggleExif((int)mOverlayView.getY() - (mHeight - mOverlayHeight));
                }
                else {
                    // Shrink up
                    if (mOverlayView.getY() > mHeight - mOverlayHeight  + mDropTolerance) {
                        // Mirror case: with the same sizes, a release at Y 700 (past 650) flips to
                        // true and is toggled back to collapsed. A release at Y 620 opens.
                        mExifShowing = !mExifShowing;
                    }

                    // Duration in milliseconds equals the overlay's distance in pixels above the
                    // collapsed stop.
                    toggleExif((int)(mHeight - mHandleHeight - mOverlayView.getY()));
                }
            }
        }
        if (ev.getAction() == MotionEvent.ACTION_CANCEL) {

            mDragging = false;

            // A cancelled gesture returns to the current stop with the short default duration and
            // does not notify the listener.
            showExif(mExifShowing);
        }

        return res;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Intercept ACTION_DOWN for Exif TouchEvents in ViewGroup above
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mOverlayShowing
                && ev.getY() > mOverlayView.getY()) {

            // The whole gesture then goes to this layout's onTouchEvent instead of the child under
            // the finger.
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
