/*
 * A checkbox preference that mirrors the auto-sync setting of ZnrmSyncService instead of its own
 * stored value. Each time its view is created, it reloads that setting and is enabled only while
 * the account is logged in.
 */
package com.galronor.android.photostudio.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galronor.android.library.account.auth.ZonerAccount;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.photostudio.znrm.ZnrmSyncService;

public class PrefAutoUpload extends CheckBoxPreference {

    public PrefAutoUpload(Context context) {
        super(context);
    }

    public PrefAutoUpload(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefAutoUpload(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View v = super.onCreateView(parent);
        setChecked(ZnrmSyncService.getAutoSync(Globals.ctx));
        setEnabled(ZonerAccount.getInstance(Globals.ctx).loggedIn());
        return v;
    }

    @Override
    protected void onClick() {
        // Toggles the box and writes the new state straight to the sync service.
        setChecked(!isChecked());
        ZnrmSyncService.setAutoSync(Globals.ctx, isChecked());
    }
}
