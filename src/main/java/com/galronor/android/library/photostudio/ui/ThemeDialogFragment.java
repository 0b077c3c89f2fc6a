/*
 * Base dialog fragment that wraps the attaching activity in a light device-default theme, so
 * subclasses build dialogs styled independently of the activity theme.
 */
package com.galronor.android.library.photostudio.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.ContextThemeWrapper;

public class ThemeDialogFragment extends DialogFragment {
    protected ContextThemeWrapper mThemeCtx;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mThemeCtx = new ContextThemeWrapper(activity,
                android.R.style.Theme_DeviceDefault_Light);
    }
}
