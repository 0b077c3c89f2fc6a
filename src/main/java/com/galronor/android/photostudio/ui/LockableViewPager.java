/*
 * A ViewPager that can be locked: pagingEnabled gates both programmatic page changes and swipes,
 * and swipes also need the "prefDiskSwipe" preference. init reads that preference once and keeps
 * it current through a listener on Globals.prefs.
 */
package com.galronor.android.photostudio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galronor.android.library.photostudio.Globals;

public class LockableViewPager extends ViewPager {

    public boolean pagingEnabled = true;
    private boolean mAllowSwipe;
    private SharedPreferences.OnSharedPreferenceChangeListener mOnPrefsChangeListener;

    public LockableViewPager(Context context) {
        super(context);
        init();
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void setCurrentItem(int item) {
        // While paging is disabled, the call is dropped without notice.
        if(!pagingEnabled) return;
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if(!pagingEnabled) return;
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed, so the pager never moves under a finger.
        if (this.pagingEnabled && mAllowSwipe) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Without interception, child views receive every touch.
        if (this.pagingEnabled && mAllowSwipe) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    private void init() {
        mAllowSwipe = Globals.prefs.getBoolean("prefDiskSwipe", false);
        // Held in a field because SharedPreferences keeps its listeners only weakly; a local
        // variable could be collected and updates would stop.
        mOnPrefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Other preference keys leave the swipe flag unchanged.
                if(!key.equals("prefDiskSwipe")) return;
                mAllowSwipe = Globals.prefs.getBoolean("prefDiskSwipe", false);
            }
        };
        Globals.prefs.registerOnSharedPreferenceChangeListener(mOnPrefsChangeListener);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
