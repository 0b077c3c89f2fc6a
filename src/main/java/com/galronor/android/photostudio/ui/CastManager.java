/*
 * Connects to a Cast device when a MediaRouter route is selected and sends image commands to a
 * receiver application on it. The callback from getCastCallback stores the route and builds a
 * GoogleApiClient. Once connected, the receiver application is launched, a message channel is
 * registered and CastInterface is asked to render the current image. After that, renderImage and
 * showLoading send short text messages over the channel. Failures, an unselected route or an
 * application disconnect all run teardown, which clears mApiClient, mApplicationStarted and the
 * channel, tells CastInterface and deselects the DLNA cast device.
 */
package com.galronor.android.photostudio.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.galronor.android.photostudio.R;

import java.io.IOException;

/**
 * Abstracts communication to Cast device through Google API.
 */
public class CastManager {

    /**
     * Allows communication to be routed through CastManager instance
     */
    public interface CastInterface {
        void renderCurrentImage();
        void displayMessage(int resId, String idStr);
        void onTeardown(MediaRouter.RouteInfo route);
    }

    private Context mContext;
    private CastInterface mCastInterface;
    /**
     * Set on route selection, read by launchReceiver to find the CastDevice, and cleared at the
     * end of teardown.
     */
    private MediaRouter.RouteInfo mSelectedRoute;

    private ConnectionCallbacks mConnectionCallbacks;
    private ConnectionFailedListener mConnectionFailedListener;

    private Cast.Listener mCastListener;
    private CastMessageChannel mCastMessageChannel;
    private GoogleApiClient mApiClient;
    /**
     * True only after launchApplication succeeds, so teardown stops the receiver only when one was
     * started.
     */
    private boolean mApplicationStarted;


    private MediaRouter.Callback mCastCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            // Must be stored before launchReceiver, which reads its extras.
            mSelectedRoute = info;
            launchReceiver();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            // Stops the receiver app, disconnects the client and forgets the route.
            teardown();
        }
    };


    /**
     * Kept as the context for GoogleApiClient.Builder.
     */
    CastManager(Context applicationContext, CastInterface castInterface) {
        mContext = applicationContext;
        mCastInterface = castInterface;
    }


    private void launchReceiver() {
        try {
            // Rebuilt on each launch, so the listener always belongs to the current client.
            mCastListener = new Cast.Listener() {

                @Override
                public void onApplicationDisconnected(int errorCode) {
                    mCastInterface.displayMessage(R.string.viewer_cast_app_stop, Integer.toString(errorCode));
                    teardown();
                }
            };

            mConnectionCallbacks = new ConnectionCallbacks();
            mConnectionFailedListener = new ConnectionFailedListener();
            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
                    .builder(CastDevice.getFromBundle(mSelectedRoute.getExtras()), mCastListener);

            GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(mContext);
            apiClientBuilder.addApi(Cast.API, apiOptionsBuilder.build());
            apiClientBuilder.addConnectionCallbacks(mConnectionCallbacks);
            apiClientBuilder.addOnConnectionFailedListener(mConnectionFailedListener);
            mApiClient = apiClientBuilder.build();
            // connect() returns at once. The outcome arrives later in onConnected or
            // onConnectionFailed.
            mApiClient.connect();

        } catch (Exception e) {
            mCastInterface.displayMessage(R.string.viewer_cast_connect_failed, e.getMessage());
            teardown();
        }
    }


    private void teardown() {
        if (mApiClient != null) {
            if (mApplicationStarted) {
                try {
                    // IOException here is swallowed, and mApplicationStarted is still reset so the
                    // rest of teardown runs.
                    Cast.CastApi.stopApplication(mApiClient);
                    if (mCastMessageChannel != null) {
                        Cast.CastApi.removeMessageReceivedCallbacks(
                                mApiClient, mCastMessageChannel.getNamespace());
                        mCastMessageChannel = null;
                    }
                } catch (IOException e) {
                }
                mApplicationStarted = false;
            }

            // The client is dropped even if it was never connected. A late onConnected then sees
            // null and returns.
            if (mApiClient.isConnected()) {
                mApiClient.disconnect();
            }

            mApiClient = null;
        }

        // onTeardown still gets the route, because mSelectedRoute is cleared only afterwards.
        mCastInterface.onTeardown(mSelectedRoute);

        ZPS.dlnaDevices.selectCastDevice(null);

        mSelectedRoute = null;
    }


    public void sendMessage(String message) {
        // Both are set only after the receiver launched and the channel registered. The "nulls"
        // string is passed as the message detail.
        if (mApiClient == null || mCastMessageChannel == null) {
            mCastInterface.displayMessage(R.string.viewer_cast_send_failed, "nulls");
            return;
        }
        try {
            PendingResult<Status> result = Cast.CastApi.sendMessage(
                    mApiClient,
                    mCastMessageChannel.getNamespace(),
                    message);

            // The send is asynchronous; only failed statuses are reported, with their numeric
            // status code.
            result.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (!status.isSuccess()) {
                        mCastInterface.displayMessage(R.string.viewer_cast_send_failed, Integer.toString(status.getStatusCode()));
                    }
                }
            });
        }
        catch (Exception e) {
            mCastInterface.displayMessage(R.string.viewer_cast_send_failed, e.getMessage());
        }
    }

    public MediaRouter.Callback getCastCallback() {
        return mCastCallback;
    }

    public void renderImage(String imageServer) {
        // A null address ends the whole session instead of sending anything.
        if (imageServer == null) {
            this.teardown();
            return;
        }

        // The command is "U" followed by the address. For example, "abc" is sent as "Uabc".
        sendMessage("U" + imageServer);
    }

    public void showLoading() {
        // A single "L" with no payload.
        sendMessage("L");
    }

    // ------------------------------ CALLBACK OBJECTS ------------------------------

    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle connectionHint) {
            // The client may have been torn down before the connection completed.
            if (mApiClient == null) {
                return;
            }

            try {
                // false means an already running instance of the receiver application is joined,
                // not relaunched.
                Cast.CastApi.launchApplication(mApiClient, "YOUR_CAST_APP_ID", false)
                    .setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {

                        @Override
                        public void onResult(Cast.ApplicationConnectionResult result) {
                            Status status = result.getStatus();
                            if (status.isSuccess()) {
                                mApplicationStarted = true;

                                // The channel exists only after a successful launch, and
                                // sendMessage refuses to send until it does.
                                mCastMessageChannel = new CastMessageChannel();
                                try {
                                    Cast.CastApi.setMessageReceivedCallbacks(
                                            mApiClient,
                                            mCastMessageChannel.getNamespace(),
                                            mCastMessageChannel);
                                } catch (IOException e) {
                                    mCastInterface.displayMessage(R.string.viewer_cast_connect_failed, e.getMessage());
                                    CastManager.this.teardown();
                                    return;
                                }

                                // Called only after the channel is registered, so the first render
                                // message can be sent.
                                mCastInterface.renderCurrentImage();
                            }
                            else {
                                mCastInterface.displayMessage(R.string.viewer_cast_app_failed, Integer.toString(status.getStatusCode()));
                                CastManager.this.teardown();
                            }
                        }
                    });

            } catch (Exception e) {
                mCastInterface.displayMessage(R.string.viewer_cast_app_failed, e.getMessage());
                CastManager.this.teardown();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) { }
    }


    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // The error code is shown as the message detail before tearing down.
            mCastInterface.displayMessage(R.string.viewer_cast_connect_failed, Integer.toString(result.getErrorCode()));
            CastManager.this.teardown();
        }
    }


    class CastMessageChannel implements Cast.MessageReceivedCallback {

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            // messages from the receiver are ignored
        }

        public String getNamespace() {
            // Used both to register incoming callbacks and to send messages, so the receiver
            // application must listen on this same namespace.
            return "urn:x-cast:com.galronor.android.photostudio";
        }
    }
}
