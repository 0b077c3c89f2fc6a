// Stand-in for the Facebook SDK 4 LoginManager. Facebook's sign-in screen is not here: the owner
// of the stand-in account (standin.facebook.FacebookAccount.signInAnswer) grants the permissions
// asked for, cancels, or meets an error, and the answer comes back as the screen's would: as an
// activity result to the fragment that asked, on the main thread, which hands it to the
// CallbackManager. A grant makes the current AccessToken before the callback hears of it.
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import standin.facebook.FacebookAccount;

public class LoginManager {

    private static final int REQUEST_CODE = 7070;

    private static LoginManager instance;

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(fragment, permissions);
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(fragment, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** The stand-in's own: the CallbackManager hands on the sign-in screen's result here. */
    public boolean onActivityResult(CallbackManager manager, int requestCode, int resultCode, Intent data) {
        if (manager != callbackManager || requestCode != REQUEST_CODE)
            return false;
        if (resultCode == Activity.RESULT_OK) {
            AccessToken.setCurrentAccessToken(new AccessToken(new HashSet<String>(data.getStringArrayListExtra("granted"))));
            callback.onSuccess(new LoginResult());
        }
        else if (data.hasExtra("error"))
            callback.onError(new FacebookException(data.getStringExtra("error")));
        else
            callback.onCancel();
        return true;
    }

    private void logIn(final Fragment fragment, Collection<String> permissions) {
        final Intent data = new Intent();
        final int resultCode;
        if (FacebookAccount.GRANT.equals(FacebookAccount.signInAnswer)) {
            // A second sign-in adds to what the current token already has.
            final HashSet<String> granted = new HashSet<String>(permissions);
            final AccessToken current = AccessToken.getCurrentAccessToken();
            if (current != null)
                granted.addAll(current.getPermissions());
            data.putStringArrayListExtra("granted", new ArrayList<String>(granted));
            resultCode = Activity.RESULT_OK;
        }
        else {
            if (FacebookAccount.ERROR.equals(FacebookAccount.signInAnswer))
                data.putExtra("error", "The sign-in service answered an error");
            resultCode = Activity.RESULT_CANCELED;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(REQUEST_CODE, resultCode, data);
            }
        });
    }

}
