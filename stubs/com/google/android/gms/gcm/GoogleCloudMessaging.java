// Stand-in for Google Play services' cloud messaging (GCM) client, which is not served here. It hands
// out a registration id; the push service's delivery is a broadcast with the action
// com.google.android.c2dm.intent.RECEIVE to the app's receiver, which a try or a test sends.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context mCtx;

    private GoogleCloudMessaging(Context ctx) {
        mCtx = ctx;
    }

    public static GoogleCloudMessaging getInstance(Context ctx) {
        return new GoogleCloudMessaging(ctx);
    }

    /** A new registration id of this app with the sender. */
    public String register(String... senderIds) throws IOException {
        return mCtx.getPackageName() + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
