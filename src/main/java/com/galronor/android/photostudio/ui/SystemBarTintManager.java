/*
 * Draws coloured backgrounds behind the translucent status and navigation bars by adding plain
 * views to the activity's decor view. The constructor decides per bar whether it is translucent,
 * from the theme attributes or the window flags, and creates a tint view only for those bars; the
 * other reference stays null and every later method skips it. The navigation view starts with zero
 * height and gets its real size and side only when fitSystemWindows is passed the window insets,
 * so it stays invisible until that call. setSystemBarsTintEnabled toggles both views between
 * visible and gone.
 */
package com.galronor.android.photostudio.ui;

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
@TargetApi(Build.VERSION_CODES.KITKAT)
public class SystemBarTintManager {

    // whether TintManager is used for the bar
    private boolean mStatusBarAvailable;
    private boolean mNavBarAvailable;

    // the views applying tint
    private View mStatusBarTintView;
    private View mNavBarTintView;

    private static final String STATUS_BAR_HEIGHT_RES_NAME = "status_bar_height";

    /**
     * Constructor. Adds the tint views to the activity's decor view for the
     * bars that are translucent.
     */
    @SuppressWarnings("ResourceType")
    public SystemBarTintManager(Activity activity, int statusBarColorRes, int navBarColorRes) {
        Window win = activity.getWindow();
        ViewGroup decorViewGroup = (ViewGroup) win.getDecorView();

        // check theme attrs
        int[] attrs = {android.R.attr.windowTranslucentStatus, android.R.attr.windowTranslucentNavigation};
        // Indexes 0 and 1 follow the order of attrs; an attribute the theme does not set reads as
        // false.
        TypedArray a = activity.obtainStyledAttributes(attrs);
        try {
            mStatusBarAvailable = a.getBoolean(0, false);
            mNavBarAvailable = a.getBoolean(1, false);
        } finally {
            a.recycle();
        }

        // check window flags
        WindowManager.LayoutParams winParams = win.getAttributes();
        int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // A translucent flag on the window turns a bar on even if the theme left it off; the flags
        // never turn one off.
        if ((winParams.flags & bits) != 0) {
            mStatusBarAvailable = true;
        }
        bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        if ((winParams.flags & bits) != 0) {
            mNavBarAvailable = true;
        }

        if (mStatusBarAvailable)
            setupStatusBarView(activity, decorViewGroup, statusBarColorRes);
        if (mNavBarAvailable)
            setupNavBarView(activity, decorViewGroup, navBarColorRes);
    }

    /**
     * Apply the specified insets. This should be called by the content view's
     * fitSystemWindows method.
     */
    public void fitSystemWindows(Rect insets) {
        if (mStatusBarTintView != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mStatusBarTintView.getLayoutParams();
            // The right margin keeps the status tint from running under a navigation bar placed on
            // the right edge.
            lp.setMargins(0, 0, insets.right, 0);
            mStatusBarTintView.requestLayout();
        }
        if (mNavBarTintView != null) {
            // A non-zero bottom inset means the navigation bar sits at the bottom, otherwise it is
            // treated as a right-side bar. E.g. bottom 144 gives a full-width strip 144 px tall at
            // the bottom, while bottom 0 and right 126 give a full-height strip 126 px wide on the
            // right.
            boolean bottom = insets.bottom > 0;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mNavBarTintView.getLayoutParams();
            lp.width = bottom ? FrameLayout.LayoutParams.MATCH_PARENT : insets.right;
            lp.height = bottom ? insets.bottom : FrameLayout.LayoutParams.MATCH_PARENT;
            lp.gravity = bottom ? Gravity.BOTTOM : Gravity.RIGHT;
            mNavBarTintView.requestLayout();
        }
    }

    /**
     * Enable the system bar tint views based on a boolean flag. Enabled by default.
     *
     * @param enabled A boolean flag
     */
    public void setSystemBarsTintEnabled(boolean enabled) {
        if (mStatusBarTintView != null)
            mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (mNavBarTintView != null)
            mNavBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void setupStatusBarView(Activity activity, ViewGroup decorViewGroup, int tintColor) {
        mStatusBarTintView = new View(activity);
        // Height is the platform status bar dimension, or 0 if that resource is not found.
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getInternalDimensionSize(activity.getResources(), STATUS_BAR_HEIGHT_RES_NAME));
        params.gravity = Gravity.TOP;
        mStatusBarTintView.setLayoutParams(params);
        mStatusBarTintView.setBackgroundResource(tintColor);
        decorViewGroup.addView(mStatusBarTintView);
    }

    private void setupNavBarView(Context context, ViewGroup decorViewGroup, int tintColor) {
        mNavBarTintView = new View(context);
        // Zero height until fitSystemWindows sizes and places it.
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0);
        mNavBarTintView.setLayoutParams(params);
        mNavBarTintView.setBackgroundResource(tintColor);
        decorViewGroup.addView(mNavBarTintView);
    }

    private int getInternalDimensionSize(Resources res, String key) {
        int result = 0;
        // Looks up the framework's own dimension by name; getIdentifier returns 0 when it is
        // absent, so the result falls back to 0.
        int resourceId = res.getIdentifier(key, "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
