package com.galronor.android.library.common.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import com.galronor.android.library.common.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registration for cloud messages. Received messages are scheduled by CloudScheduler and shown by
 * CloudReceiver with the icon set here.
 */
public class CloudMessaging {
    private final Context mCtx;

    private CloudMessaging(Context ctx) {
        mCtx = ctx;
    }

    /** The app's instance; null where cloud messaging cannot be used. */
    public static CloudMessaging getInstance(Context ctx) {
        return new CloudMessaging(ctx.getApplicationContext());
    }

    static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("gcm", Context.MODE_PRIVATE);
    }

    public void setNotificationIcon(int drawableRes) {
        getPrefs(mCtx).edit().putInt("icon", drawableRes).apply();
    }

    /** Registers with the sender once; the registration id is kept. */
    public void registerIfNeeded() {
        SharedPreferences prefs = getPrefs(mCtx);
        if (prefs.getString("regId", null) == null)
            try {
                prefs.edit().putString("regId", GoogleCloudMessaging.getInstance(mCtx).register(mCtx.getString(R.string.gcm_sender_id))).apply();
            } catch (IOException e) {
                // Not registered; the id stays unset so a later call tries again.
            }
    }
}
