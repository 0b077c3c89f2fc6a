// Stands in for Play services' PendingResult (not served): the result of a call, which here is
// ready when the call returns and is handed to the callback when one is set.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
