// Stand-in for the Facebook SDK 4 FacebookCallback: what the app is told when a sign-in ends.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);

}
