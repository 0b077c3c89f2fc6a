package com.galronor.android.photostudio.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.dlna.DlnaDevices.DeviceNode;
import com.galronor.android.photostudio.dlna.UpnpService;
import com.google.android.gms.cast.CastDevice;

import org.teleal.cling.android.AndroidUpnpService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.List;

/**
 * Chromecast from the viewer: on Wi-Fi (127.0.0.1) with a cast device switched on, the viewer
 * shows the phone's photos, newest first: b.jpg (1440x1080), then a.jpg (1440x810).
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    private Application app;
    private CastDevice tv;
    private ActViewer viewer;
    private AndroidUpnpService upnp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // a.jpg gets the older time (1000000000000 ms against 1100000000000 ms), so in the
        // newest-first list b.jpg is file 0 and a.jpg file 1.
        photo(new File(dcim, "a.jpg"), 1440, 810, 1000000000000L);
        photo(new File(dcim, "b.jpg"), 1440, 1080, 1100000000000L);
        // The photos are written before the organizer starts, so they are already on disk when it
        // starts.
        StartTest.startOrganizer();

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        wifi.setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // The service's binder is kept so that tests can add UPnP devices to its registry.
        upnp = (AndroidUpnpService) Robolectric.setupService(UpnpService.class).onBind(null);
        // Any bindService to UpnpService from the app's code now receives this same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpnpService.class),
                (IBinder) upnp);
        // Sent after the Wi-Fi info and active network are set, so receivers of the broadcast see
        // a connected Wi-Fi.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        tv = new CastDevice("tv", "Living room TV");
        // The device is switched on before the viewer is built, so it is already present when the
        // viewer starts.
        tv.switchOn(app);
        // ARG_DISK_IDX is the position of the phone's photos disk in allDisks. File index 0 is
        // b.jpg, the newest.
        Intent open = new Intent(app, ActViewer.class)
                .putExtra(ActViewer.ARG_DISK_IDX, ZPS.diskArray.allDisks.indexOf(ZPS.diskArray.diskPhotos))
                .putExtra(ActViewer.ARG_FILE_IDX, 0);
        viewer = Robolectric.buildActivity(ActViewer.class, open).setup().get();
        StartTest.idle();
    }

    private static void photo(File f, int w, int h, long time) throws Exception {
        f.getParentFile().mkdirs();
        // A blank bitmap is enough, because only the photo's size and time are checked.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The last-modified time sets the newest-first order.
        f.setLastModified(time);
    }

    /** The dialog that the viewer's cast menu item opens. */
    private Dialog castDialog() {
        shadowOf(viewer).clickMenuItem(R.id.viewer_cast);
        StartTest.idle();
        return ((DialogFragment) viewer.getFragmentManager().findFragmentByTag("cast_dialog_fragment")).getDialog();
    }

    private void chooseTv() {
        ((ListView) castDialog().findViewById(R.id.cast_list)).performItemClick(null, 0, 0);
        StartTest.idle();
    }

    /** Idles until the device has taken n messages: a photo's URL comes after its resampling. */
    private List<String> messages(int n) {
        // This is a wall-clock cap of 30 s. After it, whatever messages there are get returned, so
        // the assertions fail instead of the loop hanging.
        long end = System.currentTimeMillis() + 30000;
        while (tv.getMessages().size() < n && System.currentTimeMillis() < end) StartTest.idle();
        return tv.getMessages();
    }

    /** The size of the image that the device shows. */
    private int[] shownSize() {
        // The device's image bytes are decoded to read back the size it shows.
        Bitmap shown = BitmapFactory.decodeByteArray(tv.getImage(), 0, tv.getImage().length);
        return new int[] { shown.getWidth(), shown.getHeight() };
    }

    @Test
    public void castDeviceListedBesideRenderers() {
        // The renderer is added to the same registry; the list must then hold the cast device
        // first and the renderer second.
        standin.dlna.Renderer frame = new standin.dlna.Renderer("Photo frame");
        upnp.getRegistry().addDevice(frame.device);
        StartTest.idle();

        ListView list = castDialog().findViewById(R.id.cast_list);
        assertEquals(2, list.getCount());
        assertEquals("Living room TV", ((DeviceNode) list.getItemAtPosition(0)).name);
        assertEquals("Photo frame", ((DeviceNode) list.getItemAtPosition(1)).name);
    }

    @Test
    public void castDeviceListedOnceAfterWifiComesBack() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network goes to mobile and then back to Wi-Fi, with a broadcast each time.
        // Wi-Fi coming back must not list the cast device a second time.
        for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                    true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            StartTest.idle();
        }

        ListView list = castDialog().findViewById(R.id.cast_list);
        assertEquals(1, list.getCount());
        assertEquals("Living room TV", ((DeviceNode) list.getItemAtPosition(0)).name);
    }

    @Test
    public void choosingDeviceShowsCurrentPhoto() {
        chooseTv();

        assertTrue(tv.isConnected());
        assertEquals("YOUR_CAST_APP_ID", tv.getApplicationId());
        // Each photo sends "L" first, then its URL behind a "U" prefix.
        List<String> messages = messages(2);
        assertEquals("L", messages.get(0));
        assertTrue(messages.get(1), messages.get(1).startsWith("Uhttp://127.0.0.1:"));
        // 960x720 is b.jpg's 1440x1080 divided by 1.5, keeping its 4:3 shape.
        assertArrayEquals(new int[] { 960, 720 }, shownSize());
    }

    @Test
    public void otherMethodThanGetOnThePhotosAddressGetsItsConnectionClosed() throws Exception {
        chooseTv();
        // substring(1) drops the "U" prefix and leaves the photo's URL.
        java.net.URL url = new java.net.URL(messages(2).get(1).substring(1));
        try (java.net.Socket s = new java.net.Socket(url.getHost(), url.getPort())) {
            s.getOutputStream().write(("POST " + url.getPath() + " HTTP/1.1\r\nHost: tv\r\nContent-Length: 0\r\n\r\n").getBytes());
            s.setSoTimeout(5000);
            // A read of -1 means the server closed the stream. A connection left open would throw
            // SocketTimeoutException after 5 s and fail the test.
            assertEquals(-1, s.getInputStream().read()); // closed at once, not left waiting
        }
    }

    @Test
    public void swipeSendsNextPhoto() {
        chooseTv();
        messages(2);
        ((ViewPager) viewer.findViewById(R.id.viewer_pager)).setCurrentItem(1);

        // Swiping to item 1 (a.jpg) adds a third and a fourth message, again "L" and then the URL.
        assertEquals("L", messages(4).get(2));
        // 1280x720 is a.jpg's 1440x810 divided by 1.125.
        assertArrayEquals(new int[] { 1280, 720 }, shownSize());
    }

    @Test
    public void leavingCastDisconnects() {
        chooseTv();
        messages(2);
        castDialog().findViewById(R.id.cast_disconnect).performClick();
        StartTest.idle();

        assertFalse(tv.isConnected());
        assertNull(tv.getApplicationId());
    }

    @Test
    public void failingDeviceShowsMessage() {
        // A connect error code of 7 makes the connect fail. The toast is expected to append that
        // code after " - ".
        tv.connectError = 7;
        chooseTv();

        assertFalse(tv.isConnected());
        assertEquals(viewer.getString(R.string.viewer_cast_connect_failed) + " - 7", ShadowToast.getTextOfLatestToast());
    }
}
