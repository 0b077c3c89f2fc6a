/*
 * Wraps its XML children in an inflated container so that a vertical drag from the top pulls the
 * content down to reveal an info strip above it. Touches pass through onInterceptTouchEvent, which
 * forwards them to a GestureDetector only while the content cannot scroll up, and onScroll moves
 * both layers. On finger-up, a pull past the threshold makes goUp snapshot the content into a
 * bitmap, call ContentInterface.onGoUp so the real content can change, and animate the snapshot
 * off the bottom. Any other release animates everything back to the top.
 */
package com.galronor.android.photostudio.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.photostudio.R;

public class UpRelativeLayout extends RelativeLayout {

    /**
     * These are read from Globals.res when the class is initialised, so Globals.res must already
     * be set by then, as the application's onCreate does.
     */
    private static final int PULL_THRESHOLD = Globals.res.getDimensionPixelOffset(R.dimen.up_pull_threshold);
    private static final int PULL_MIN = Globals.res.getDimensionPixelOffset(R.dimen.up_pull_min);
    private static final int TOUCH_PADDING = Globals.res.getDimensionPixelOffset(R.dimen.touch_padding);

    /**
     * The layer that is dragged; after inflation it holds every child declared for this layout in
     * XML.
     */
    private ViewGroup mContentLayout;
    private View mInfoBelowLayout;
    private TextView mInfoBelowText;
    private ImageView mInfoBelowImage;
    private View mInfoOverLayout;
    private ImageView mContentImageView;
    /**
     * Sized to this view in onSizeChanged and reused by every goUp, so each snapshot overwrites
     * the previous one.
     */
    private Bitmap mContentBitmap;
    private Canvas mContentCanvas;
    private int mHeight;
    private GestureDetector mGestureDetector;
    private ContentInterface mContentInterface;
    private boolean mUpAllowed = true;
    /**
     * Decided once per gesture on ACTION_DOWN and kept until the next down, so a touch that
     * started in a denied spot never starts a pull.
     */
    private boolean mDeniedOnDown = false;
    private boolean mUseMinPull;

    public UpRelativeLayout(Context context) {
        super(context);
        setGestureDetection();
    }

    public UpRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGestureDetection();
    }

    public UpRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGestureDetection();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        // A full ARGB_8888 bitmap is reallocated on every size change, so the snapshot always
        // matches the current view size.
        mContentBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mContentCanvas = new Canvas(mContentBitmap);
        resetContentView();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final View up = inflate(getContext(), R.layout.up, null);
        mContentLayout = (ViewGroup) up.findViewById(R.id.up_content);
        mContentImageView = (ImageView) up.findViewById(R.id.up_image);
        mInfoBelowLayout = up.findViewById(R.id.up_info_below_layout);
        mInfoBelowImage = (ImageView) up.findViewById(R.id.up_info_below_image);
        mInfoBelowText = (TextView) up.findViewById(R.id.up_info_below_text);
        mInfoOverLayout = up.findViewById(R.id.up_info_over_layout);
        // The count is taken first and index 0 is used each time, because every removeViewAt
        // shifts the remaining children down one place.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(0);
            removeViewAt(0);
            mContentLayout.addView(child);
        }
        // After this the inflated container is the only direct child.
        addView(up);
    }

    public void setContentInterface(ContentInterface iface) {
        mContentInterface = iface;
    }

    public void allowUp(boolean allow) {
        mUpAllowed = allow;
    }

    public void setUseMinPull(boolean use) {
        mUseMinPull = use;
    }

    public void showUpControls(boolean show) {
        allowUp(show);
        // A colour of 0 is fully transparent, so hiding the controls also drops the content
        // background.
        mContentLayout.setBackgroundColor(show ? Globals.res.getColor(R.color.window_bg) : 0);
        mInfoBelowLayout.setVisibility(show ? VISIBLE : GONE);
        mContentImageView.setVisibility(show ? VISIBLE : GONE);
    }

    private void setGestureDetection() {
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            // Per-gesture state, cleared in onDown and updated by onScroll.
            private boolean canGoUp;
            private boolean goUp;
            private boolean overMinPull;
            private boolean wasMultiTouch;

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Once a second pointer appears, the content snaps back and the rest of the
                // gesture is ignored until the next down.
                if (e2.getPointerCount() > 1 || wasMultiTouch) {
                    if (!wasMultiTouch) {
                        wasMultiTouch = true;
                        resetContentView();
                    }
                    return false;
                }
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    return false; // do not consume horizontal
                }
                // With min pull on, nothing moves until the finger is PULL_MIN away from the down
                // point; after that overMinPull stays true for the rest of the gesture.
                if (mUseMinPull && !overMinPull && Math.abs(e2.getY() - e1.getY()) < PULL_MIN) {
                    return false; // do not consume before min value
                }
                overMinPull = true;
                // distanceY is the previous position minus the current one, so a downward drag is
                // negative: content at 40 with the finger 10 px lower gives 40 - (-10) = 50.
                float newY = mContentLayout.getY() - distanceY;
                if (newY < 0) {
                    newY = 0; // do not allow moving above the top
                }
                if (canGoUp) {
                    // moving up is allowed
                    if (newY > PULL_THRESHOLD && !goUp) {
                        // Crossing the threshold downwards turns the arrow to 0 degrees and shows
                        // the release text; crossing back turns it to 180 with the pull text. The
                        // goUp flag keeps each change from repeating on every scroll event.
                        goUp = true;
                        mInfoBelowText.setText(R.string.up_info_release);
                        mInfoBelowImage.animate().rotation(0).setDuration(Globals.shortAnimDuration).start();
                    } else if (newY < PULL_THRESHOLD && goUp) {
                        goUp = false;
                        mInfoBelowText.setText(R.string.up_info_pull);
                        mInfoBelowImage.animate().rotation(180).setDuration(Globals.shortAnimDuration).start();
                    }
                } else {
                    // moving up is not allowed
                    if (newY > PULL_THRESHOLD) {
                        // Without a level to go up to, the pull stops at the threshold so only the
                        // root info can be shown.
                        newY = PULL_THRESHOLD;
                    }
                }
                // Keeps the info strip's bottom edge touching the content's top edge.
                mInfoBelowLayout.setY(newY - mInfoBelowLayout.getHeight());
                mContentLayout.setY(newY);
                // Returning true once the content is off the top makes the intercept claim the
                // gesture from the children.
                return newY > 0;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                goUp = false;
                // Queried once per gesture here; onTouchEvent asks again on finger-up before
                // acting.
                canGoUp = mContentInterface == null ? false : mContentInterface.canGoUp();
                overMinPull = false;
                wasMultiTouch = e.getPointerCount() > 1;
                // Returns the arrow to the pull pose in case the last gesture ended released.
                mInfoBelowImage.animate().cancel();
                mInfoBelowImage.setRotation(180);
                if (canGoUp) {
                    // move up message
                    mInfoBelowText.setText(R.string.up_info_pull);
                    mInfoBelowImage.setImageResource(R.drawable.refresh_up);
                } else {
                    // root info
                    mInfoBelowText.setText(R.string.up_info_root);
                    mInfoBelowImage.setImageResource(R.drawable.refresh_root);
                }
                // The down itself is never claimed, so children still get it and can handle taps.
                return false;
            }
        });
    }

    private void resetContentView() {
        // The info strip goes to minus its own height, just out of sight above the top.
        mContentLayout.animate().y(0).setDuration(Globals.mediumAnimDuration).start();
        mInfoBelowLayout.animate().y(-mInfoBelowLayout.getHeight()).setDuration(Globals.mediumAnimDuration).start();
    }

    private void goUp() {
        // The overlay copy of the info strip and the snapshot image start exactly where the pulled
        // layers are, so the swap is invisible.
        mInfoOverLayout.setY(mInfoBelowLayout.getY());
        mInfoOverLayout.setVisibility(VISIBLE);
        mInfoBelowImage.animate().cancel();
        mInfoBelowImage.setRotation(180);
        mContentImageView.setY(mContentLayout.getY());
        // The snapshot must be taken before onGoUp, which may replace what the content layout
        // draws.
        mContentImageView.setImageBitmap(getContentBitmap());

        // prepare new view
        if (mContentInterface != null) {
            mContentInterface.onGoUp();
        }
        // The real content jumps to the top at once, while the snapshot above it slides away.
        mContentLayout.setY(0);
        // Both layers travel to mHeight or beyond, off the bottom edge; they are hidden or cleared
        // only when their animation ends.
        mInfoOverLayout.animate().y(mHeight).setDuration(Globals.mediumAnimDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mInfoOverLayout.setVisibility(GONE);
            }
        }).start();
        mContentImageView.animate().y(mHeight + mInfoBelowLayout.getHeight()).setDuration(Globals.mediumAnimDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mContentImageView.setImageDrawable(null);
            }
        }).start();
    }

    private Bitmap getContentBitmap() {
        mContentLayout.draw(mContentCanvas);
        return mContentBitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final boolean consume = mGestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Going up needs both a pull past the threshold and a fresh yes from the interface;
            // otherwise the layers animate back.
            final boolean canGoUp = mContentInterface == null ? false : mContentInterface.canGoUp();
            if (mContentLayout.getY() > PULL_THRESHOLD && canGoUp) {
                // go up
                goUp();
            } else {
                // reset
                resetContentView();
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // reset
            resetContentView();
        }
        return consume;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A down is denied when the content can still scroll up or it lands within
            // TOUCH_PADDING of the top or bottom edge; with a height of 1000 and a padding of 48,
            // downs at y 30 or 970 are denied.
            mDeniedOnDown = (mContentInterface != null && mContentInterface.canScrollUp()) || event.getY() < TOUCH_PADDING || event.getY() > getHeight() - TOUCH_PADDING;
        }
        // Events reach the detector only when not denied, up is allowed, an interface is set and
        // the content cannot scroll up; otherwise the default interception applies.
        return !mDeniedOnDown && mUpAllowed && mContentInterface != null && !mContentInterface.canScrollUp() ? onTouchEvent(event) : super.onInterceptTouchEvent(event);
    }

    /**
     * canScrollUp gates touch handling, canGoUp decides whether a pull may pass the threshold and
     * trigger, and onGoUp swaps the content during the transition.
     */
    public interface ContentInterface {
        void onGoUp();

        boolean canGoUp();

        boolean canScrollUp();
    }

}
