/*
 * Creates a SystemBarTintManager for its host activity and takes part in window inset handling.
 * When insets arrive, it replaces the top inset with the action bar height plus the status bar
 * height. It then lets the tint manager size its views and adds any custom insets before
 * RelativeLayout applies the result. The context must be an Activity, because init casts it.
 */
package com.galronor.android.library.photostudio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.galronor.android.library.photostudio.R;

/* This looks like a RelativeLayout but extends
 * on Android 4.4 and above the application window
 * under status and navigation bar.
 */
public class SystemWindowRelativeLayout extends RelativeLayout {
    private Rect mCustomInsets;
    Context mContext;
    private SystemBarTintManager mSystemBarTintManager;

    public SystemWindowRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public SystemWindowRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SystemWindowRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors end up here, so the layout can only be inflated in an Activity
     * context; any other context fails the cast.
     */
    private void init(Context context) {
        mContext = context;
        SystemBarTintManager manager =
                new SystemBarTintManager((Activity)context, R.color.actionbar_bg,
                        R.color.overlay_mask);
        mSystemBarTintManager = manager;
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        final int top = getTopInset();
        // The incoming top value is overwritten, not added to, so the content always starts below
        // both the action bar and the status bar.
        insets.top = top;

        // The tint manager sees the system right and bottom insets before custom insets are added,
        // so the tint views match the real bars.
        mSystemBarTintManager.fitSystemWindows(insets);

        // Custom insets add to every side; null leaves the system values as they are.
        if (mCustomInsets != null) {
            insets.left += mCustomInsets.left;
            insets.top += mCustomInsets.top;
            insets.right += mCustomInsets.right;
            insets.bottom += mCustomInsets.bottom;
        }
        return super.fitSystemWindows(insets);
    }

    public SystemBarTintManager getSystemBarTintManager() {
        return mSystemBarTintManager;
    }

    /**
     * The rect is kept by reference and read on the next inset pass; pass null to stop adding
     * extra space.
     */
    public void setCustomInsets(Rect insets) {
        mCustomInsets = insets;
    }

    // Action bar height plus status bar height
    private int getTopInset() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // The action bar size is resolved from the current theme, then read as pixels from the
        // resulting style data.
        mContext.getTheme().resolveAttribute( android.R.attr.actionBarSize, tv, true);
        int[] ATTRS = new int[] { android.R.attr.actionBarSize };
        TypedArray a = mContext.obtainStyledAttributes(tv.data, ATTRS);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();

        Resources res = mContext.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        // For example, an action bar of 112px and a status bar of 48px give a top inset of 160px;
        // if the status bar dimension is missing, only the action bar height is used.
        return actionBarHeight + (resourceId > 0 ? res.getDimensionPixelSize(resourceId) : 0);
    }

}
