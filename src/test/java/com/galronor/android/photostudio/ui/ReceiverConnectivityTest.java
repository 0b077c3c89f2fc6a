/*
 * Checks that the receiver declared in the manifest for connectivity changes makes the DLNA
 * devices ready on Wi-Fi and not ready on mobile data. The UpnpService is built and its binder is
 * registered with the shadow application, so a bind to that service is answered. The receiver is
 * found by querying the package manager, built by reflection and called directly after each change
 * to the active network.
 */
package com.galronor.android.photostudio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.galronor.android.photostudio.dlna.UpnpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** The manifest's connectivity receiver tells the DLNA devices of network changes. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverConnectivityTest {
    @Test
    public void dlnaFollowsWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IBinder binder = Robolectric.setupService(UpnpService.class).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpnpService.class), binder);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(change, 0);
        // Exactly one receiver is declared for this action, so the test can take it without
        // choosing.
        assertEquals(1, found.size());
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).newInstance();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, change);
        StartTest.idle();
        // After the Wi-Fi change, the devices are ready.
        assertTrue(ZPS.dlnaDevices.isReady());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The same intent is sent again with no-connectivity false, so the network is still
        // present but is no longer Wi-Fi.
        receiver.onReceive(app, change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        StartTest.idle();
        assertFalse(ZPS.dlnaDevices.isReady());
    }
}
