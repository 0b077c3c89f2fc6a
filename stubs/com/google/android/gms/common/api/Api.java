// Stands in for Play services' Api (not served): one service that a GoogleApiClient connects to
// with its options.
package com.google.android.gms.common.api;

public abstract class Api<O> {

    /** Connects to the service; returns 0, or the error code that the connection failed with. */
    protected abstract int connect(O options);

    protected abstract void disconnect(O options);
}
