// Stands in for Play services' ResultCallback (not served): told the result of a call.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
