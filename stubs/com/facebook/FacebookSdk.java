// Stand-in for the Facebook SDK 4 FacebookSdk: keeps the application context, where the
// stand-in AccessToken keeps the signed-in token.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    static Context context;

    public static synchronized void sdkInitialize(Context applicationContext) {
        context = applicationContext;
    }

    public static synchronized boolean isInitialized() {
        return context != null;
    }

}
