/*
 * Robolectric tests that drive the organizer's DLNA page and the viewer's cast dialog against
 * MediaServer and Renderer devices placed on the registry of a bound UpnpService. joinWifi runs
 * before each test: it fakes a connected Wi-Fi network at loopback, binds the service and
 * broadcasts the connectivity change. Each test then opens a page, adds or removes devices, and
 * taps cells or menu items. The app answers from other threads and posts results to the main
 * looper, so each test polls with waitFor and asserts only afterwards. The helpers names and thumb
 * read the grid field, so a test sets it before calling them.
 */
package com.galronor.android.photostudio.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.ui.ActOrganizer;
import com.galronor.android.photostudio.ui.ActViewer;
import com.galronor.android.photostudio.ui.CastDlgFrag;
import com.galronor.android.photostudio.ui.FragDisk;
import com.galronor.android.photostudio.ui.StartTest;
import com.galronor.android.photostudio.ui.ZPS;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.registry.Registry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.dlna.MediaServer;
import standin.dlna.Renderer;

/**
 * DLNA jobs, from the organizer's DLNA page and the viewer's cast menu, with stand-in media
 * servers and renderers on the UPnP registry and the phone on Wi-Fi at 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaTest {
    /**
     * JUnit gives each test a fresh folder and deletes it after the test, so served photos never
     * carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by joinWifi from the bound service; tests add devices here to make them appear on the
     * network and remove them to make them leave.
     */
    private Registry registry;
    private ActOrganizer org;
    /**
     * Set by openDlnaPage or directly by a test; names, thumb and openPhoto all read it.
     */
    private AbsListView grid;

    /** The phone joins Wi-Fi; DlnaDevices then binds UpnpService, as the host would. */
    @Before
    public void joinWifi() {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The phone's Wi-Fi address is loopback, so the app and the devices on the registry share
        // one host.
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager)app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Reports an active, connected Wi-Fi network, so code that checks connectivity before
        // using UPnP goes ahead.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Creates the service and takes its binder directly, with no intent.
        IBinder binder = Robolectric.setupService(UpnpService.class).onBind(null);
        // Any later bindService for this component receives this same binder, so the app and the
        // test share one registry.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpnpService.class), binder);
        registry = ((AndroidUpnpService)binder).getRegistry();
        // Lets receivers of the connectivity action react to the new network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued broadcast and binding now, so the service is connected before the test
        // body starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openDlnaPage() {
        org = StartTest.startOrganizer();
        ViewPager pager = org.findViewById(R.id.org_pager);
        // Selects the last page of the pager, which these tests use as the DLNA page.
        pager.setCurrentItem(ZPS.diskArray.allDisks.size() - 1);
        // The page's fragment has a view only after the main looper runs, so the grid lookup below
        // must come after this.
        StartTest.idle();
        grid = StartTest.currentPage(org, pager).getView().findViewById(R.id.disk_grid);
    }

    /** A folder of 400x300 JPEGs, each of its own colour. */
    private File photos(String... photos) throws IOException {
        return photos(tmp.newFolder(), photos);
    }

    private static File photos(File dir, String... photos) throws IOException {
        // Each file is first given a colour, then 0x302010 is added: the first file gets
        // 0xff506090, the second 0xff8080a0. The JPEG bytes therefore differ per file, which the
        // byte comparisons in the tests rely on.
        int color = 0xff204080;
        for (String p : photos) {
            File f = new File(dir, p);
            // Creates subfolders for names such as "Trip/c.jpg".
            f.getParentFile().mkdirs();
            Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(color += 0x302010);
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Returns the folder, not a file; callers build each file's path from it and the name.
        return dir;
    }

    /** A media server offering the folder, put on the network. */
    private MediaServer server(String name, File folder) throws IOException {
        MediaServer server = new MediaServer(name, folder);
        // Once on the registry, the server is discovered by whatever the app has listening there.
        registry.addDevice(server.device);
        return server;
    }

    /** The viewer, opened on the photo at pos of the organizer's page. */
    private ActViewer openPhoto(int pos) {
        // Clicks by position with no view; the position is also passed as the id. The organizer
        // answers by starting the viewer, and that started intent is used below to build it.
        grid.performItemClick(null, pos, pos);
        // setup runs the viewer through create, start and resume.
        ActViewer viewer = Robolectric.buildActivity(ActViewer.class, shadowOf(org).getNextStartedActivity()).setup().get();
        StartTest.idle();
        return viewer;
    }

    /** The viewer's cast dialog, opened from its menu. */
    private static CastDlgFrag castMenu(ActViewer viewer) {
        // Opens the dialog, then idles so the fragment transaction commits before the tag lookup;
        // the lookup returns null if no dialog was shown.
        shadowOf(viewer).clickMenuItem(R.id.viewer_cast);
        shadowOf(Looper.getMainLooper()).idle();
        return (CastDlgFrag)viewer.getFragmentManager().findFragmentByTag("cast_dialog_fragment");
    }

    private static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        // Reads the adapter rather than the visible cells, so items not yet laid out are still
        // counted.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(((FileData)grid.getAdapter().getItem(i)).name);
        return names;
    }

    /** The size of the picture the cell at pos shows (a thumbnail is drawn 96x96, its placeholders smaller). */
    private String thumb(int pos) {
        // Gives "nothing" rather than failing when the cell is not laid out. getChildAt counts
        // visible cells, which match adapter positions only while the grid is scrolled to the top.
        Drawable d = (grid.getChildCount() <= pos) ? null : ((ImageView)grid.getChildAt(pos).findViewById(R.id.file_item_thumb)).getDrawable();
        return (d == null) ? "nothing" : d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about five seconds. Each round runs the main looper
        // so results posted from background threads get delivered. A timeout does not throw; the
        // assertion after the call fails instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Runs anything posted after the condition turned true, such as a layout pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dlnaPageListsServersThatAppearAndDropsOneThatLeaves() throws Exception {
        openDlnaPage();
        MediaServer nas = server("Home NAS", photos("a.jpg"));
        server("Laptop", photos("b.jpg"));
        // Servers are listed in the order they were added.
        waitFor(() -> names().size() == 2);
        assertEquals(Arrays.asList("Home NAS", "Laptop"), names());

        // Removing the device from the registry should make the page drop it without any user
        // action.
        registry.removeDevice(nas.device);
        waitFor(() -> names().size() == 1);
        assertEquals(Arrays.asList("Laptop"), names());
    }

    @Test
    public void browsingAServerShowsItsFoldersAndPhotosWithThumbnails() throws Exception {
        openDlnaPage();
        server("Home NAS", photos("a.jpg", "b.jpg", "Trip/c.jpg"));
        waitFor(() -> names().size() == 1);
        // Opens the server, whose root holds one folder and two photos.
        grid.performItemClick(null, 0, 0);
        // Waits for the list and for both photo cells to show a full thumbnail; placeholders are
        // smaller than 96x96, so the size tells them apart.
        waitFor(() -> names().size() == 3 && thumb(1).equals("96x96") && thumb(2).equals("96x96"));
        // The folder comes before the files.
        assertEquals(Arrays.asList("Trip", "a.jpg", "b.jpg"), names());
        assertEquals("96x96", thumb(1));
        assertEquals("96x96", thumb(2));

        // Position 0 is the folder "Trip", so this opens it.
        grid.performItemClick(null, 0, 0);
        waitFor(() -> names().size() == 1);
        assertEquals(Arrays.asList("c.jpg"), names());
    }

    @Test
    public void photosOfAServerCopiedToThePhone() throws Exception {
        openDlnaPage();
        File served = photos("a.jpg", "b.jpg");
        server("Home NAS", served);
        waitFor(() -> names().size() == 1);
        grid.performItemClick(null, 0, 0);
        waitFor(() -> names().size() == 2);

        // A long click on the first photo starts selection; the ordinary click below adds the
        // second.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        grid.performItemClick(null, 1, 1);
        // the selection's action mode, as its copy item would be tapped
        java.lang.reflect.Field mode = FragDisk.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        FragDisk page = StartTest.currentPage(org, (ViewPager)org.findViewById(R.id.org_pager));
        ((ActionMode)mode.get(page)).getMenu().performIdentifierAction(R.id.org_select_copyto, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The copy action shows a folder-choice dialog under this tag.
        AlertDialog pick = (AlertDialog)((DialogFragment)org.getFragmentManager().findFragmentByTag("get_dir_dialog")).getDialog();
        waitFor(() -> pick.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()); // the first writable disk: the phone's photos
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        File phone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "zps");
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            File copy = new File(phone, name), original = new File(served, name);
            // The copy is written in the background, so this waits until its length matches before
            // comparing bytes.
            waitFor(() -> copy.length() == original.length());
            assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void openingAServersPhotoDownloadsItForTheViewer() throws Exception {
        openDlnaPage();
        File served = photos("a.jpg", "b.jpg");
        server("Home NAS", served);
        waitFor(() -> names().size() == 1);
        grid.performItemClick(null, 0, 0);
        waitFor(() -> names().size() == 2);

        // Position 1 is b.jpg, since a.jpg lists first.
        openPhoto(1);
        FileData photo = (FileData)grid.getAdapter().getItem(1);
        // The photo counts as missing until its download completes; afterwards its local path
        // holds the served bytes.
        waitFor(() -> !photo.isMissing());
        assertArrayEquals(bytes(new File(served, "b.jpg")), bytes(new File(photo.getLocalPath())));
    }

    @Test
    public void castShowsThePhotoOnTheChosenRendererFollowsASwipeAndStops() throws Exception {
        // The photos go straight into the public DCIM folder, which the organizer's first page
        // shows, so no server is needed.
        File dcim = photos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "a.jpg", "b.jpg");
        Renderer tv = new Renderer("Living room TV");
        registry.addDevice(tv.device);
        registry.addDevice(new Renderer("Photo frame").device);
        org = StartTest.startOrganizer();
        grid = StartTest.currentPage(org, (ViewPager)org.findViewById(R.id.org_pager)).getView().findViewById(R.id.disk_grid);
        ActViewer viewer = openPhoto(names().indexOf("a.jpg"));

        ListView renderers = castMenu(viewer).getDialog().findViewById(R.id.cast_list);
        // Both renderers on the registry are offered.
        assertEquals(2, renderers.getAdapter().getCount());
        assertEquals("Photo frame", ((DlnaDevices.DeviceNode)renderers.getAdapter().getItem(1)).name);
        // Position 1 is the photo frame, so position 0 is the TV.
        renderers.performItemClick(null, 0, 0);
        byte[] a = bytes(new File(dcim, "a.jpg")), b = bytes(new File(dcim, "b.jpg"));
        // The TV keeps the bytes it was last sent.
        waitFor(() -> Arrays.equals(a, tv.getShown()));
        assertArrayEquals(a, tv.getShown());
        assertEquals("a.jpg", tv.getShownTitle());

        ((ViewPager)viewer.findViewById(R.id.viewer_pager)).setCurrentItem(names().indexOf("b.jpg"));
        waitFor(() -> Arrays.equals(b, tv.getShown()));
        assertArrayEquals(b, tv.getShown());

        // Reopens the cast dialog; its disconnect button should stop playback on the chosen
        // renderer.
        castMenu(viewer).getDialog().findViewById(R.id.cast_disconnect).performClick();
        waitFor(() -> tv.getState().equals("STOPPED"));
        assertEquals("STOPPED", tv.getState());
    }

    @Test
    public void castSendsThePhotosExifDateNotItsFileTime() throws Exception {
        File plain = new File(photos("plain.jpg"), "plain.jpg");
        // Only the EXIF date-time tag is set; the file's own modification time is whenever this
        // test writes it, so the two differ.
        TiffOutputSet exif = new TiffOutputSet();
        exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_DATE_TIME, "2015:06:01 12:30:00");
        File trip = new File(Environment.getExternalStorageDirectory(), "Trip");
        trip.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(trip, "a.jpg"))) {
            // Copies plain.jpg into Trip/a.jpg with the EXIF block added, leaving the image data
            // unchanged.
            new ExifRewriter().updateExifMetadataLossless(plain, out, exif);
        }
        Renderer tv = new Renderer("Living room TV");
        registry.addDevice(tv.device);
        org = StartTest.startOrganizer();
        ViewPager pager = org.findViewById(R.id.org_pager);
        // Chooses the local disk's page by looking it up, not by its position.
        pager.setCurrentItem(ZPS.diskArray.allDisks.indexOf(ZPS.diskArray.diskLocal));
        StartTest.idle();
        grid = StartTest.currentPage(org, pager).getView().findViewById(R.id.disk_grid);
        // Opens the Trip folder; the idle below lets its listing load before a.jpg's position is
        // read.
        grid.performItemClick(null, names().indexOf("Trip"), 0);
        StartTest.idle();
        ActViewer viewer = openPhoto(names().indexOf("a.jpg"));

        ((ListView)castMenu(viewer).getDialog().findViewById(R.id.cast_list)).performItemClick(null, 0, 0);
        waitFor(() -> tv.getShown() != null);
        // The renderer keeps the DIDL metadata it received in a private field, read here through
        // reflection.
        java.lang.reflect.Field sent = Renderer.class.getDeclaredField("metadata");
        sent.setAccessible(true);
        String metadata = (String)sent.get(tv);
        // Passes only if the EXIF value, turned from colon-separated form into ISO form with a T,
        // is sent as the dc:date.
        assertTrue(metadata, metadata.contains("<dc:date>2015-06-01T12:30:00</dc:date>"));
    }

    @Test
    public void aRendererThatFailsShowsTheError() throws Exception {
        photos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "a.jpg");
        Renderer broken = new Renderer("Old TV");
        // The renderer answers with this error code.
        broken.errorCode = 501;
        registry.addDevice(broken.device);
        org = StartTest.startOrganizer();
        grid = StartTest.currentPage(org, (ViewPager)org.findViewById(R.id.org_pager)).getView().findViewById(R.id.disk_grid);
        ActViewer viewer = openPhoto(0);

        ((ListView)castMenu(viewer).getDialog().findViewById(R.id.cast_list)).performItemClick(null, 0, 0);
        // The toast is expected to end with the app's remote-error text, a dash and the code.
        String error = viewer.getString(R.string.de_dlnaremote) + " - 501";
        // String.valueOf turns a missing toast into "null" rather than failing, so the loop keeps
        // polling until a toast appears.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(error));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(error));
    }
}
