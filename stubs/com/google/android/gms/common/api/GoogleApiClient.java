// Stands in for Play services' GoogleApiClient (not served): connects to the services added to it,
// on the main thread after connect() returns, and tells the callbacks how that went.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects each added Api in turn, in a task posted to the main thread, and stops at the first one
 * that returns an error code.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final Map<Api<Object>, Object> mApis;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mApis = builder.mApis;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    /** The options with which the given service was added, or null. */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) mApis.get(api);
    }

    /**
     * Each call posts a new connection pass, even on a client that is already connected, so
     * onConnected can be heard again; Play services does nothing then.
     */
    public void connect() {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Api<Object>, Object> e : mApis.entrySet()) {
                    int error = e.getKey().connect(e.getValue());
                    if (error != 0) {
                        disconnect();
                        for (OnConnectionFailedListener l : mFailedListeners) {
                            l.onConnectionFailed(new ConnectionResult(error));
                        }
                        return;
                    }
                    mConnected = true;
                }
                for (ConnectionCallbacks c : mConnectionCallbacks) {
                    c.onConnected(null);
                }
            }
        });
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        for (Map.Entry<Api<Object>, Object> e : mApis.entrySet()) {
            e.getKey().disconnect(e.getValue());
        }
        mConnected = false;
    }

    public static final class Builder {

        private final Context mContext;
        private final Map<Api<Object>, Object> mApis = new LinkedHashMap<Api<Object>, Object>();
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context;
        }

        @SuppressWarnings("unchecked")
        public <O> Builder addApi(Api<O> api, O options) {
            mApis.put((Api<Object>) (Api<?>) api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
