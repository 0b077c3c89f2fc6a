// Stands in for Play services' CastDevice (not served) and for the Chromecast device it names: a
// device that a try or test switches on, so that its route shows in the media router. A client
// connects to it (or fails with connectError), it launches and stops the receiver application,
// and the application takes the messages sent on its channels: "L" while the sender loads, "U"
// and an image URL to show, which it fetches from that URL.
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.media.MediaRouter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CastDevice implements Parcelable {

    private static final String EXTRA_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    // Status code of a message that no running application takes.
    private static final int APPLICATION_NOT_RUNNING = 2005;

    private final String mId;
    private final String mFriendlyName;
    /** 0 when the device answers; otherwise the error code with which connecting to it fails. */
    public int connectError;

    private MediaRouter.RouteInfo mRoute;
    private boolean mConnected;
    private String mApplicationId;
    private final Map<String, Cast.MessageReceivedCallback> mChannels =
            new HashMap<String, Cast.MessageReceivedCallback>();
    private final List<String> mMessages = new ArrayList<String>();
    private byte[] mImage;

    public CastDevice(String id, String friendlyName) {
        mId = id;
        mFriendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return extras.getParcelable(EXTRA_DEVICE);
    }

    /** Puts the device on the network of the given application: its route shows in the router. */
    public MediaRouter.RouteInfo switchOn(Context context) {
        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_DEVICE, this);
        mRoute = new MediaRouter.RouteInfo(mId, mFriendlyName, extras, CastMediaControlIntent.CATEGORY_CAST);
        MediaRouter.getInstance(context).addRoute(mRoute);
        return mRoute;
    }

    public void switchOff(Context context) {
        MediaRouter.getInstance(context).removeRoute(mRoute);
        mConnected = false;
        mApplicationId = null;
    }

    int connect() {
        if (connectError != 0) {
            return connectError;
        }
        mConnected = true;
        return 0;
    }

    void disconnect() {
        mConnected = false;
    }

    int launch(String applicationId, boolean relaunchIfRunning) {
        if (!applicationId.equals(mApplicationId) || relaunchIfRunning) {
            mApplicationId = applicationId;
            mChannels.clear();
            mImage = null;
        }
        return 0;
    }

    int stop() {
        mApplicationId = null;
        mChannels.clear();
        return 0;
    }

    void openChannel(String namespace, Cast.MessageReceivedCallback callbacks) throws IOException {
        if (mApplicationId == null) {
            throw new IOException("No receiver application is running");
        }
        if (callbacks != null) {
            mChannels.put(namespace, callbacks);
        } else {
            mChannels.remove(namespace);
        }
    }

    int receive(String namespace, String message) {
        if (mApplicationId == null || !mChannels.containsKey(namespace)) {
            return APPLICATION_NOT_RUNNING;
        }
        mMessages.add(message);
        if (message.startsWith("U")) {
            mImage = fetch(message.substring(1));
        }
        return 0;
    }

    // The image the receiver shows, or null when it could not be fetched.
    private static byte[] fetch(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** The receiver application running, or null. */
    public String getApplicationId() {
        return mApplicationId;
    }

    /** The messages that the receiver application took, oldest first. */
    public List<String> getMessages() {
        return mMessages;
    }

    /** The bytes of the image shown, as fetched from the URL last sent; null before any. */
    public byte[] getImage() {
        return mImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mFriendlyName);
    }
}
