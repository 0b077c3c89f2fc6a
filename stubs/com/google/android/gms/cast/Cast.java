// Stands in for Play services' Cast API (not served): a GoogleApiClient built with Cast.API
// connects to the CastDevice in its options; CastApi launches and stops the receiver application
// on that device and carries messages to it on a channel (namespace).
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * Each CastApi call goes at once to the CastDevice in the client's Cast.API options, so every
 * PendingResult here holds a result fixed before the call returns, whereas Play services completes
 * it later.
 */
public final class Cast {

    public static final Api<CastOptions> API = new Api<CastOptions>() {
        @Override
        protected int connect(CastOptions options) {
            return options.mDevice.connect();
        }

        @Override
        protected void disconnect(CastOptions options) {
            options.mDevice.disconnect();
        }
    };

    public static final CastApi CastApi = new CastApi();

    public static class CastApi {

        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, boolean relaunchIfRunning) {
            final Status status = new Status(device(client).launch(applicationId, relaunchIfRunning));
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        public PendingResult<Status> stopApplication(GoogleApiClient client) {
            return new PendingResult<Status>(new Status(device(client).stop()));
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            device(client).openChannel(namespace, callbacks);
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace)
                throws IOException {
            device(client).openChannel(namespace, null);
        }

        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            return new PendingResult<Status>(new Status(device(client).receive(namespace, message)));
        }

        // Calls on a client that is not connected fail, as they do with Play services.
        private static CastDevice device(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected");
            }
            return client.getApiOptions(API).mDevice;
        }
    }

    public static abstract class Listener {

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult {
        Status getStatus();
    }

    public static final class CastOptions {

        final CastDevice mDevice;
        /**
         * This stub keeps the listener but never calls it, unlike Play services, which calls
         * onApplicationDisconnected when the receiver application goes away.
         */
        final Listener mListener;

        private CastOptions(CastDevice device, Listener listener) {
            mDevice = device;
            mListener = listener;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice, castListener);
        }

        public static final class Builder {

            private final CastDevice mDevice;
            private final Listener mListener;

            private Builder(CastDevice device, Listener listener) {
                mDevice = device;
                mListener = listener;
            }

            public CastOptions build() {
                return new CastOptions(mDevice, mListener);
            }
        }
    }
}
