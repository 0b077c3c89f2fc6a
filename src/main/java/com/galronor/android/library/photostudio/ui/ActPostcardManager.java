package com.galronor.android.library.photostudio.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

import com.galronor.android.library.photostudio.R;

/**
 * The postcard manager: the user's cards and addresses. The host app sets how its action bar is
 * set up and how the settings are opened.
 */
public class ActPostcardManager extends Activity {

    public interface IActionBar {
        void setUpActionBar(ActionBar bar);
        void startPreferences(Activity act);
    }

    private static IActionBar mActionBarIface;

    public static void setActionBarInterface(IActionBar iface) {
        mActionBarIface = iface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.postcard_manager);
        if (mActionBarIface != null && getActionBar() != null)
            mActionBarIface.setUpActionBar(getActionBar());
    }
}
