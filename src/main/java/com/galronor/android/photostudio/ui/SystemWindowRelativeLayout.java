/*
 * A RelativeLayout that owns a SystemBarTintManager and rewrites the window insets it receives.
 * Each fitSystemWindows call replaces the top inset with action bar plus status bar height, hands
 * the insets to the tint manager, then adds any custom insets before the base class applies them
 * as padding.
 */
package com.galronor.android.photostudio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.galronor.android.photostudio.R;

public class SystemWindowRelativeLayout extends RelativeLayout {
    Context mContext;
    private SystemBarTintManager mSystemBarTintManager;
    private Rect mCustomInsets;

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

    @SuppressWarnings("ResourceType")
    private void init(Context ctx) {
        mContext = ctx;
        // The context must be an Activity because the tint manager needs its window; the status
        // bar is tinted with the action bar colour.
        mSystemBarTintManager = new SystemBarTintManager((Activity) ctx, R.color.actionbar_bg, R.color.overlay_mask);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        insets.top = getTopInset();
        mSystemBarTintManager.fitSystemWindows(insets);
        // Custom insets are added after the tint manager has read the insets, so they change this
        // layout's padding but not the tint views.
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

    public void setCustomInsets(Rect insets) {
        mCustomInsets = insets;
    }

    private int getTopInset() {
        // action bar height
        TypedValue typedValue = new TypedValue();
        mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
        int[] textSizeAttr = new int[]{android.R.attr.actionBarSize};
        TypedArray a = mContext.obtainStyledAttributes(typedValue.data, textSizeAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();

        // status bar height
        Resources res = mContext.getResources();
        int result = 0;
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        // E.g. a 168 px action bar plus a 72 px status bar gives a top inset of 240 px; a missing
        // status bar dimension adds 0.
        return actionBarHeight + result;
    }
}
