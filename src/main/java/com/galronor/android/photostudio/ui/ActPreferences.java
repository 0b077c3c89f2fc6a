/*
 * Shows the settings from the preferences resource and keeps the screen orientation in step with
 * them. The chosen value is written to the shared ZPS.screenOrientation and applied to this screen
 * at once.
 */
package com.galronor.android.photostudio.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.galronor.android.photostudio.R;

/**
 * The settings screen. Its preferences (res/xml/preferences.xml) hold the keys that the rest of
 * the program reads.
 */
public class ActPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Screen orientation chosen in the settings, as an ActivityInfo.SCREEN_ORIENTATION_* value; -1 when unset. */
    public static int getOrientation(SharedPreferences prefs) {
        // The value is stored as a string, so it is parsed here. A missing key gives -1, and text
        // that is not a whole number throws NumberFormatException.
        return Integer.parseInt(prefs.getString("prefOrientation", "-1"));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ZPS.screenOrientation);
        addPreferencesFromResource(R.xml.preferences);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate before the activity goes away.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the orientation key is handled, and comparing from the literal also copes with a
        // null key.
        if ("prefOrientation".equals(key)) {
            ZPS.screenOrientation = getOrientation(prefs);
            setRequestedOrientation(ZPS.screenOrientation);
        }
    }
}
