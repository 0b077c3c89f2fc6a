// Stand-in for the Facebook SDK 4 AccessToken: the token that the stand-in sign-in grants for
// the stand-in account (standin.facebook.FacebookAccount), with the permissions granted. Like
// the SDK's, the current token is kept in the app's shared preferences, so it outlives the app.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {

    private final Set<String> permissions;

    public AccessToken(Set<String> permissions) {
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        final Set<String> granted = prefs().getStringSet("permissions", null);
        return granted == null ? null : new AccessToken(granted);
    }

    /** Null signs out. */
    public static void setCurrentAccessToken(AccessToken token) {
        if (token == null)
            prefs().edit().remove("permissions").commit();
        else
            prefs().edit().putStringSet("permissions", token.permissions).commit();
    }

    private static SharedPreferences prefs() {
        return FacebookSdk.context.getSharedPreferences("com.facebook.AccessToken", Context.MODE_PRIVATE);
    }

}
