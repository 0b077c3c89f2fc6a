/*
 * Animates a horizontally scrolling filter strip between its full width and the width of one
 * filter view, while cross-fading that filter's icon and apply views. expand() and collapse()
 * cancel any running animation, record the collapsed filter (collapse stores it, expand clears
 * it), then start an animation that rewrites this view's layout width on each frame. Each
 * resulting size change reaches onSizeChanged, which hands the new width to the running animation
 * so it can adjust the scroll position. While a collapsed filter is recorded, drag gestures are
 * consumed so the strip cannot scroll.
 */
package com.galronor.android.photostudio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.HorizontalScrollView;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.photostudio.R;

public class FiltersHorizontalScrollView extends HorizontalScrollView implements FilterList {

    /**
     * Set by collapse, cleared by expand; getCurrentFilter returns it, and while it is non-null
     * onTouchEvent blocks scrolling.
     */
    private View mCurrFilter;

    public FiltersHorizontalScrollView(Context context) {
        super(context);
    }

    public FiltersHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FiltersHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void expand(View filterView) {
        // Cancel first, so a half-finished animation cannot keep resizing the view against the new
        // one.
        Animation anim = getAnimation();
        if(anim != null) anim.cancel();

        mCurrFilter = null;
        anim = new ExpandAnimation(filterView);
        anim.setDuration(Globals.mediumAnimDuration);
        startAnimation(anim);
    }

    public void collapse(View filterView) {
        Animation anim = getAnimation();
        if(anim != null) anim.cancel();

        mCurrFilter = filterView;
        anim = new CollapseAnimation(filterView);
        anim.setDuration(Globals.mediumAnimDuration);
        startAnimation(anim);
    }

    public View getCurrentFilter() {
        return mCurrFilter;
    }

    public void setVisibility(boolean visible ) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Only down and pointer-up reach the scroll view while a filter is collapsed; move, up and
        // cancel are swallowed, so the strip ignores drags.
        switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                break;
            default:
                if(mCurrFilter != null) return true;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The cast relies on every animation on this view being started by expand or collapse.
        FilterAnimation anim = (FilterAnimation) getAnimation();
        if(anim != null) {
            anim.onSizeChanged(w, oldw);
        }
    }

    private abstract class FilterAnimation extends Animation {

        /**
         * Captured once when the animation is built, before any resizing, so the scroll math in
         * onSizeChanged measures against the starting layout.
         */
        protected int startWidth, filterViewWidth;
        protected float filterViewX;
        protected View filterView, iconView, applyView;

        protected FilterAnimation(View view) {
            filterView = view;
            iconView = filterView.findViewById(R.id.filter_image);
            applyView = filterView.findViewById(R.id.filter_apply);

            startWidth = getWidth();
            filterViewWidth = view.getWidth();
            filterViewX = view.getX();
        }

        public abstract void onSizeChanged(int newWidth, int oldWidth);

        @Override public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Widens the strip from its current width to the parent's width.
     */
    private class ExpandAnimation extends FilterAnimation {

        private int targetWidth;

        public ExpandAnimation(View view) {
            super(view);

            targetWidth = ((View)getParent()).getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Icon fades from 0.33 to 1 while the apply view fades out; collapse runs the same
            // ramps in reverse.
            iconView.setAlpha(0.33f + 0.66999996f * interpolatedTime);
            applyView.setAlpha(1f - interpolatedTime);

            // Linear interpolation: with a start of 200, a target of 1000 and a time of 0.5, the
            // width is 600.
            int newWidth = (int)(startWidth + (targetWidth - startWidth) * interpolatedTime);
            // On the last frame the width becomes MATCH_PARENT, so the strip keeps following the
            // parent after the animation ends.
            getLayoutParams().width = (newWidth == targetWidth) ? ViewGroup.LayoutParams.MATCH_PARENT : newWidth;
            requestLayout();
        }

        @Override
        public void onSizeChanged(int newWidth, int oldWidth) {
            // Keeps the filter centred: with the filter at x 800, 200 wide and a new width of 600,
            // the scroll is 800 - 200 = 600, which leaves 200 free on each side.
            scrollTo((int)(filterViewX - ((newWidth - filterViewWidth) / 2)), 0);
        }
    }

    private class CollapseAnimation extends FilterAnimation {

        private int targetWidth;

        /**
         * The state is chosen on the first size change and then kept, so each later frame scrolls
         * the same way.
         */
        private final static int STATE_AUTO = 0;
        private final static int STATE_PAST_TARGET = 1;
        private final static int STATE_ON_RIGHT_BEFORE_TARGET = 2;
        private final static int STATE_ON_LEFT_BEFORE_TARGET = 3;
        private int state;

        public CollapseAnimation(View view) {
            super(view);

            state = STATE_AUTO;
            targetWidth = view.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            iconView.setAlpha(1f - 0.66999996f * interpolatedTime);
            applyView.setAlpha(interpolatedTime);

            // Shrinks from the strip's width to the filter's own width, with layout requested on
            // every frame.
            int newWidth = (int)(startWidth + (targetWidth - startWidth) * interpolatedTime);
            getLayoutParams().width = newWidth;
            requestLayout();
        }

        @Override
        public void onSizeChanged(int newWidth, int oldWidth) {
            int scrollX = getScrollX();
            // A positive value means the strip shrank by that many pixels on this frame.
            int dw = oldWidth - newWidth;

            // Determine where the filter lies relative to the scroll position
            if(state == STATE_AUTO) { // We will determine in 1st call
                // Filter right edge past the visible right edge: with a scroll of 0, a width of
                // 900, the filter at 1000 and 200 wide, 900 < 1200 gives RIGHT. If the scroll
                // equals the filter x, the state stays AUTO and is checked again on the next call.
                if(scrollX + newWidth < filterViewX + targetWidth) state = STATE_ON_RIGHT_BEFORE_TARGET;
                else if(scrollX < filterViewX) state = STATE_ON_LEFT_BEFORE_TARGET;
                else if(scrollX > filterViewX) state = STATE_PAST_TARGET;
            }

            switch(state) {
                case STATE_ON_RIGHT_BEFORE_TARGET:
                    // When the next step would overshoot, snap so the filter's right edge meets
                    // the view's right edge; otherwise move right by twice the shrink.
                    if(scrollX + oldWidth + dw > filterViewX + targetWidth) {
                        scrollTo((int)filterViewX + targetWidth - newWidth, 0);
                    } else {
                        scrollTo(scrollX + dw * 2, 0);
                    }
                    break;
                case STATE_PAST_TARGET: {
                    int targetScroll = scrollX - dw;
                    // Scroll back by the shrink amount, but never left of the filter's start.
                    if(targetScroll < filterViewX) {
                        scrollTo((int)filterViewX, 0);
                    } else {
                        scrollTo(targetScroll, 0);
                    }
                    break;
                }
                case STATE_ON_LEFT_BEFORE_TARGET: {
                    int targetScroll = scrollX + dw;
                    // Move right by the shrink amount, stopping at the filter's start.
                    if(targetScroll > filterViewX) {
                        scrollTo((int)filterViewX, 0);
                    } else {
                        scrollTo(targetScroll, 0);
                    }
                    break;
                }
            }
        }
    }
}
