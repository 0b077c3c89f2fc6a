/*
 * Drives auto-backup and sharing through Robolectric against a local AccountService and
 * ZoneramaServer, reusing startZonerama, signedInToZonerAccount, pickDir and jpeg from
 * ZoneramaPageTest. Setup gives JANE a gallery, resets the sync service's static adapter, writes
 * photos a and b into DCIM and reports a connected Wi-Fi network. Tests check uploads to
 * gallery.uploads, cleanup after a server-side delete, the camera broadcast, a shared upload into
 * a chosen album, and the tap that opens the uploads album. syncedPhotos counts the entries in the
 * account's sync storage.
 */
package com.galronor.android.photostudio.ui;

import static com.galronor.android.photostudio.ui.StartTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.galronor.android.library.account.soap.ZaRequest;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.host.HostSyncManager;
import com.galronor.android.photostudio.znrm.ZnrmSyncService;
import com.galronor.android.photostudio.znrm.ZnrmSyncStorage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.account.AccountService;
import standin.zonerama.ZoneramaServer;

/** The auto-backup of the phone's photos to Zonerama and uploads shared from other apps, against the stand-in services. */
@RunWith(RobolectricTestRunner.class)
public class ZoneramaSyncTest {

    private static final Account JANE = new Account("jane@example.com", "com.galronor.android.account");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private AccountService accounts;
    private ZoneramaServer zonerama;
    private ZoneramaServer.Gallery gallery;
    /**
     * The two DCIM photos each test starts with; every backup test expects exactly these to
     * upload.
     */
    private File a, b;

    @Before public void services() throws Exception {
        accounts = AccountService.start();
        ZaRequest.URI_ACCOUNT = accounts.accountUri();
        accounts.addAccount(JANE.name, "secret", "Jane Doe", "ZONERAMA");
        zonerama = ZoneramaPageTest.startZonerama(tmp.newFolder(), accounts);
        gallery = zonerama.addGallery(JANE.name, "Jane Doe", "jane");
        // Planted after the gallery exists, so the organizer's sign-in finds it.
        ZoneramaPageTest.signedInToZonerAccount(JANE);
        // the sync service keeps one adapter, made with its application, per process; each test is a new process
        java.lang.reflect.Field adapter = ZnrmSyncService.class.getDeclaredField("mSyncAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        a = StartTest.photo(dcim, "a.jpg");
        b = StartTest.photo(dcim, "b.jpg");
        // the backup waits for Wi-Fi
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available Wi-Fi network with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After public void stop() {
        zonerama.stop();
        accounts.stop();
    }

    /**
     * Turning backup on from the banner uploads both photos and hides the banner; a later refresh
     * runs a sync but uploads nothing new, since sync storage records both.
     */
    @Test public void autoBackupUploadsNewPhotosOnce() throws Exception {
        ActOrganizer organizer = StartTest.startOrganizer();
        FragDisk photos = StartTest.currentPage(organizer, organizer.mViewPager);
        View banner = photos.getView().findViewById(R.id.disk_autoupload);
        until(() -> banner.getVisibility() == View.VISIBLE);
        photos.getView().findViewById(R.id.disk_autoupload_turnon).performClick();
        until(() -> zonerama.photos(gallery.uploads).size() == 2 && banner.getVisibility() == View.GONE);
        assertEquals(2, syncedPhotos());

        // syncsRun is a static counter; comparing it with its value before the refresh shows
        // exactly one more sync ran, already by the time clickMenuItem returns.
        int runs = HostSyncManager.syncsRun;
        shadowOf(organizer).clickMenuItem(R.id.org_refresh);
        assertEquals(runs + 1, HostSyncManager.syncsRun);
        assertEquals(2, zonerama.photos(gallery.uploads).size());
    }

    @Test public void photoDeletedOnServerLeavesPhoneAndPage() throws Exception {
        ActOrganizer organizer = StartTest.startOrganizer();
        // Auto sync is turned on directly, without the banner.
        ZnrmSyncService.setAutoSync(organizer, true);
        FragDisk photos = StartTest.currentPage(organizer, organizer.mViewPager);
        until(() -> zonerama.photos(gallery.uploads).size() == 2 && photos.getFileList().size() == 2);
        for (FileData f : photos.getFileList()) until(() -> Globals.thumbCache.get(f) != null);
        ZoneramaServer.Photo gone = zonerama.photos(gallery.uploads).get(0);
        // Picks the page entry whose name matches the deleted server photo, because the page and
        // the server may list them in different orders.
        FileData goneFile = photos.getFileList().get(photos.getFileList().get(0).name.equals(gone.name) ? 0 : 1);
        zonerama.deletePhoto(gone);

        ZnrmSyncService.autoSyncNow(organizer, false);
        until(() -> photos.getFileList() != null && photos.getFileList().size() == 1); // SYNC_DONE lists the page again
        // The local file is gone, its thumbnail has left the cache and its sync record is removed,
        // leaving one.
        assertFalse(new File(goneFile.getLocalPath()).exists());
        assertNull(Globals.thumbCache.get(goneFile)); // SYNC_INVALIDATE
        assertEquals(1, syncedPhotos());
    }

    @Test public void newPhotoBroadcastStartsSync() throws Exception {
        // Enabled on the application context, with no activity started.
        ZnrmSyncService.setAutoSync(RuntimeEnvironment.getApplication(), true);
        File c = StartTest.photo(a.getParentFile(), "c.jpg"), d = StartTest.photo(a.getParentFile(), "d.jpg");
        for (File f : new File[] { c, d }) { // the camera's broadcast, to the receivers the manifest gives it
            Intent camera = new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(Uri.fromFile(f), "image/jpeg");
            // Receivers are found through the package manager, as the manifest declares them, and
            // called directly, as the system would.
            for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(camera, 0))
                ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(RuntimeEnvironment.getApplication(), camera);
        }
        // Both new photos are uploaded along with a and b, four in all, by the time onReceive
        // returns.
        assertEquals(4, zonerama.photos(gallery.uploads).size());
    }

    @Test public void sharedPhotosUploadToChosenAlbum() throws Exception {
        // The target is album Sea under a new Trips tab.
        ZoneramaServer.Album sea = zonerama.addAlbum(zonerama.addTab(gallery, "Trips"), "Sea");
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b))));
        ActUpload upload = Robolectric.buildActivity(ActUpload.class, share).setup().get();
        until(ZPS.diskArray.diskZonerama::isMounted); // signed in to Zonerama
        // Runs pending tasks so the folder picker exists before pickDir looks for it.
        StartTest.idle();
        ZoneramaPageTest.pickDir(upload, "Zonerama", "Trips", "Sea");
        // ActUpload finishes itself once the upload ends.
        until(upload::isFinishing);
        // The server keeps the order of EXTRA_STREAM: a, then b.
        assertEquals("[a.jpg, b.jpg]", zonerama.photos(sea).stream().map(p -> p.name).collect(Collectors.toList()).toString());
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(zonerama.file(zonerama.photos(sea).get(1)).toPath()));
        // A progress dialog titled with org_progress_copy_title must have been shown during the
        // upload.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dlg -> dlg instanceof AlertDialog
                && upload.getString(R.string.org_progress_copy_title).equals(shadowOf((AlertDialog) dlg).getTitle().toString())));
    }

    @Test public void uploadsNotificationOpensUploadsAlbum() throws Exception {
        // The uploads album already holds two photos before the organizer starts.
        zonerama.addPhoto(gallery.uploads, "a.jpg", ZoneramaPageTest.jpeg(0xff3366cc));
        zonerama.addPhoto(gallery.uploads, "b.jpg", ZoneramaPageTest.jpeg(0xff33cc66));
        // The intent a notification tap sends; the mobile_photos extra must open the uploads
        // album, listed as "Mobile photos".
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), ActOrganizer.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("mobile_photos", true);
        ActOrganizer organizer = StartTest.startOrganizer(tap);
        until(() -> {
            FragDisk page = StartTest.currentPage(organizer, organizer.mViewPager);
            return page != null && page.getFileList() != null && page.getFileList().parent != null && page.getFileList().parent.name.equals("Mobile photos");
        });
        // The pager must land on the diskZonerama page.
        assertEquals(ZPS.diskArray.allDisks.indexOf(ZPS.diskArray.diskZonerama), organizer.mViewPager.getCurrentItem());
        assertEquals(2, StartTest.currentPage(organizer, organizer.mViewPager).getFileList().size());
    }

    private int syncedPhotos() throws Exception {
        // The storage is opened on each call and closed after the count is read.
        ZnrmSyncStorage synced = ZPS.znrmConnection.getAccountSyncStorage(null);
        int n = synced.getSyncedPhotos().size();
        synced.close();
        return n;
    }
}
