/*
 * On API 19 and above, finds out whether the activity draws translucent status and/or navigation
 * bars. Either the theme attributes or the window flags can turn each one on. For each bar that is
 * on, it adds a plain colored view to the window's decor view. The status view gets its height at
 * construction from the system status bar dimension. The navigation view starts at height 0 and is
 * sized and placed only when fitSystemWindows receives the window insets. Below API 19 the
 * constructor returns early, both views stay null, and the public methods do nothing.
 */
package com.galronor.android.library.photostudio.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Class to manage status and navigation bar tint effects when using KitKat
 * translucent system UI modes.
 */
@TargetApi(19)
public class SystemBarTintManager {
    private boolean mStatusBarAvailable;
    private boolean mNavBarAvailable;

    private View mStatusBarTintView;
    private View mNavBarTintView;

    /**
     * The colors are color resource ids, which are passed to setBackgroundResource, not ARGB
     * values.
     */
    public SystemBarTintManager(Activity activity, int statusBarColor, int navBarColor) {
        if (Build.VERSION.SDK_INT < 19)
            return;

        Window win = activity.getWindow();
        ViewGroup decorViewGroup = (ViewGroup) win.getDecorView();

        // check theme attrs
        TypedArray a = activity.obtainStyledAttributes(new int[] {
                android.R.attr.windowTranslucentStatus,
                android.R.attr.windowTranslucentNavigation
        });

        try {
            // Indexes 0 and 1 follow the order of the attribute array above; each bar defaults to
            // false when the theme does not set it.
            mStatusBarAvailable = a.getBoolean(0, false);
            mNavBarAvailable = a.getBoolean(1, false);
        } finally {
            // Recycling in finally releases the TypedArray even if a read throws.
            a.recycle();
        }

        // check window flags
        WindowManager.LayoutParams winParams = win.getAttributes();
        int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // A window flag can turn a bar on even when the theme leaves it off; a flag never turns a
        // bar off.
        if ((winParams.flags & bits) != 0) {
            mStatusBarAvailable = true;
        }

        bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        if ((winParams.flags & bits) != 0) {
            mNavBarAvailable = true;
        }

        if (mStatusBarAvailable) {
            setupStatusBarView(activity, decorViewGroup, statusBarColor);
        }
        if (mNavBarAvailable) {
            setupNavBarView(activity, decorViewGroup, navBarColor);
        }
    }

    /**
     * Apply the specified insets. This can be used when the window has TYPE_TRANSLUCENT_STATUS
     * and/or TYPE_TRANSLUCENT_NAVIGATION flags enabled to reserve needed space on the screen.
     */
    public void fitSystemWindows(Rect insets) {
        if (mStatusBarTintView != null) {
            FrameLayout.LayoutParams lpStatus = (FrameLayout.LayoutParams)
                    mStatusBarTintView.getLayoutParams();
            // The right margin keeps the status tint from running over a navigation bar that sits
            // on the right edge in landscape.
            lpStatus.setMargins(0, 0, insets.right, 0);
            mStatusBarTintView.requestLayout();
        }
        if (mNavBarTintView != null) {
            // A bottom inset above zero is taken to mean the navigation bar is at the bottom. For
            // example, bottom 96 gives a full-width view 96px tall at the bottom, while bottom 0
            // and right 96 gives a full-height view 96px wide on the right.
            boolean isPortrait = insets.bottom > 0;

            FrameLayout.LayoutParams lpNav = (FrameLayout.LayoutParams)
                    mNavBarTintView.getLayoutParams();
            lpNav.width  = isPortrait ? FrameLayout.LayoutParams.MATCH_PARENT : insets.right;
            lpNav.height =  isPortrait ? insets.bottom : FrameLayout.LayoutParams.MATCH_PARENT;

            lpNav.gravity = isPortrait ? Gravity.BOTTOM : Gravity.RIGHT;
            mNavBarTintView.requestLayout();
        }

    }

    /**
     * Show or hide the tint views of the system status and navigation bars.
     *
     * @param enabled True to show the tint views, false to hide them.
     */
    public void setSystemBarsTintEnabled(boolean enabled) {
        // Either view may be null because its bar was not translucent or the API level is below
        // 19, so each one is checked on its own.
        if (mStatusBarTintView != null)
        mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (mNavBarTintView != null)
        mNavBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void setupStatusBarView(Context context, ViewGroup decorViewGroup, int color) {

        mStatusBarTintView = new View(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getInternalDimensionSize(context.getResources(), "status_bar_height"));
        params.gravity = Gravity.TOP;

        mStatusBarTintView.setLayoutParams(params);
        mStatusBarTintView.setBackgroundResource(color);

        decorViewGroup.addView(mStatusBarTintView);
    }

    private void setupNavBarView(Context context, ViewGroup decorViewGroup, int color) {
        mNavBarTintView = new View(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);

        mNavBarTintView.setLayoutParams(params);
        mNavBarTintView.setBackgroundResource(color);

        decorViewGroup.addView(mNavBarTintView);
    }

    private int getInternalDimensionSize(Resources res, String key) {
        int result = 0;
        // getIdentifier returns 0 when the name is not found, so the size lookup is skipped and 0
        // is returned.
        int resourceId = res.getIdentifier(key, "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
