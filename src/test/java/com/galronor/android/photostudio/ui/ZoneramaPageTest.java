/*
 * Drives ActOrganizer through Robolectric against a local ZoneramaServer and AccountService, which
 * services() starts and stop() stops around each test. Setup builds one gallery with tabs Trips
 * and Family, puts albums Alps and Sea under Trips and two photos in Alps, then plants an earlier
 * ZonerAccount sign-in so the organizer signs in by itself. Tests reach the page with openPage or
 * showPage, move through it with open, and act through select, confirm and pickDir. Listing and
 * server calls finish asynchronously, so tests poll with StartTest.until. The page field is
 * reassigned inside polling lambdas, so the helpers always read the fragment the pager currently
 * shows.
 */
package com.galronor.android.photostudio.ui;

import static com.galronor.android.photostudio.ui.StartTest.until;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.galronor.android.library.account.auth.ZonerAccount;
import com.galronor.android.library.account.soap.ZaRequest;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.znrm.soap.ZnrmIO;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.account.AccountService;
import standin.zonerama.ZoneramaServer;

/** The organizer's Zonerama page, signed in with the Zoner Account, against the stand-in services. */
@RunWith(RobolectricTestRunner.class)
public class ZoneramaPageTest {

    /**
     * The signed-in account; its name is also the login in AccountService and the owner key of the
     * gallery in ZoneramaServer.
     */
    private static final Account JANE = new Account("jane@example.com", "com.galronor.android.account");

    /**
     * Holds the server's files and the download target of the chunked test; JUnit removes it after
     * each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private AccountService accounts;
    private ZoneramaServer zonerama;
    /**
     * Handles into the server's data, kept so assertions can read server state directly, such as
     * trips.name after a rename or peak.rotateFlip after a rotation.
     */
    private ZoneramaServer.Gallery gallery;
    private ZoneramaServer.Tab trips;
    private ZoneramaServer.Album alps, sea;
    private ZoneramaServer.Photo peak, lake;
    private ActOrganizer organizer;
    /**
     * The FragDisk the pager shows; it is assigned inside polling lambdas because the pager may
     * create or replace the fragment later.
     */
    private FragDisk page;

    @Before public void services() throws Exception {
        accounts = AccountService.start();
        // ZaRequest reads this static URI, so it must point at the local account service before
        // any sign-in below.
        ZaRequest.URI_ACCOUNT = accounts.accountUri();
        // The account must exist before startZonerama, whose sign-in checks credentials against
        // these accounts; the account noZonerama adds lacks the "ZONERAMA" argument.
        accounts.addAccount(JANE.name, "secret", "Jane Doe", "ZONERAMA");
        zonerama = startZonerama(tmp.newFolder(), accounts);
        gallery = zonerama.addGallery(JANE.name, "Jane Doe", "jane");
        trips = zonerama.addTab(gallery, "Trips");
        alps = zonerama.addAlbum(trips, "Alps");
        // The two photos get different colours, so their JPEG bytes differ and byte comparisons
        // can tell peak from lake.
        peak = zonerama.addPhoto(alps, "peak.jpg", jpeg(0xff3366cc));
        lake = zonerama.addPhoto(alps, "lake.jpg", jpeg(0xff33cc66));
        sea = zonerama.addAlbum(trips, "Sea");
        // Family stays empty: it is the tab target in photoMovedIntoATabShowsMessage and one of
        // the two tabs deleted in deletePhotosAlbumsAndTabs.
        zonerama.addTab(gallery, "Family");

        // Planted last, after the account exists, so the organizer starts already signed in as
        // JANE.
        signedInToZonerAccount(JANE);
    }

    /**
     * Frees the servers' ports and threads before the next test starts its own.
     */
    @After public void stop() {
        zonerama.stop();
        accounts.stop();
    }

    /**
     * Only the two user tabs are listed, not the gallery's cloud tab, and the shared connection in
     * ZPS reports itself logged in.
     */
    @Test public void signInListsTabs() throws Exception {
        openPage();
        assertEquals("[Trips, Family]", names().toString());
        assertTrue(ZPS.znrmConnection.loggedIn());
    }

    @Test public void browseAlbumsAndPhotosWithThumbnails() throws Exception {
        openPage();
        open("Trips");
        assertEquals("[Alps, Sea]", names().toString());
        // Captured before open("Alps") replaces the list, so the lambda keeps polling the Alps
        // entry's thumbnail.
        FileData album = page.getFileList().get(0);
        until(() -> Globals.thumbCache.get(album) != null);
        open("Alps");
        assertEquals("[peak.jpg, lake.jpg]", names().toString());
        // Each photo's thumbnail loads in the background; f is a fresh variable per iteration, so
        // each lambda polls one photo.
        for (FileData f : page.getFileList())
            until(() -> Globals.thumbCache.get(f) != null);
    }

    @Test public void photoOpensInViewerDownloadedFirst() throws Exception {
        openPage();
        open("Trips");
        open("Alps");
        // Positions 0 and 1 are peak and lake, in the order the listing shows them.
        for (int i = 0; i < 2; i++) {
            grid().performItemClick(null, i, 0);
            // A click on a photo must start ActViewer; the intent is taken from the organizer's
            // queue of started activities.
            Intent started = shadowOf(organizer).getNextStartedActivity();
            assertEquals(ActViewer.class.getName(), started.getComponent().getClassName());
            // The viewer is built from that intent so the photo can download; the file counts as
            // present once isMissing turns false.
            Robolectric.buildActivity(ActViewer.class, started).setup();
            FileData photo = page.getFileList().get(i);
            until(() -> !photo.isMissing());
            // Byte equality with the server file proves the local copy is whole; i == 0 maps to
            // peak and i == 1 to lake.
            assertArrayEquals(Files.readAllBytes(zonerama.file(i == 0 ? peak : lake).toPath()), Files.readAllBytes(new File(photo.getLocalPath()).toPath()));
        }
    }

    /**
     * Calls ZnrmIO.get directly, without the services, against a response whose length is not
     * declared in advance.
     */
    @Test public void photoDownloadWithoutContentLengthIsKept() throws Exception {
        byte[] photo = jpeg(0xff3366cc);
        // an image server that answers chunked, with no Content-Length
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A length of 0 in sendResponseHeaders makes HttpServer send a chunked body, and closing
        // the exchange ends it, so the client must read to end of stream.
        images.createContext("/peak.jpg", ex -> { ex.sendResponseHeaders(200, 0); ex.getResponseBody().write(photo); ex.close(); });
        images.start();
        // The destination lies in the temporary folder, which JUnit removes after the test.
        File dst = new File(tmp.getRoot(), "peak.jpg");
        try {
            ZnrmIO.get("http://127.0.0.1:" + images.getAddress().getPort() + "/peak.jpg", dst);
        } finally {
            // Port 0 asked for any free port, read back for the URL above; stopping with a delay
            // of 0 in finally frees it even when get throws.
            images.stop(0);
        }
        assertArrayEquals(photo, Files.readAllBytes(dst.toPath()));
    }

    @Test public void phonePhotosCopyIntoAlbum() throws Exception {
        // Two photos written to DCIM make the phone-photos page list exactly two entries, which is
        // awaited below.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File a = StartTest.photo(dcim, "a.jpg"), b = StartTest.photo(dcim, "b.jpg");
        openPage();
        // The pager index of the phone-photos page is its position in the static allDisks list
        // held by ZPS.
        organizer.mViewPager.setCurrentItem(ZPS.diskArray.allDisks.indexOf(ZPS.diskArray.diskPhotos));
        // The pager may create the fragment later, so page is looked up again on every poll until
        // it lists both photos.
        until(() -> (page = StartTest.currentPage(organizer, organizer.mViewPager)) != null && page.getFileList() != null && page.getFileList().size() == 2);
        select(R.id.org_select_copyto, 0, 1);
        pickDir(organizer, "Zonerama", "Trips", "Sea");
        // The copy runs asynchronously, so the test polls the server album until both files
        // arrive.
        until(() -> zonerama.photos(sea).size() == 2);
        // The assertions expect the server to keep the selection order: a first, then b.
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(zonerama.file(zonerama.photos(sea).get(0)).toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(zonerama.file(zonerama.photos(sea).get(1)).toPath()));
    }

    @Test public void newTabAndNewAlbum() throws Exception {
        openPage();
        // At the top level a new folder becomes a tab; inside Trips, below, it becomes an album.
        newDir("Winter");
        until(() -> names().contains("Winter"));
        open("Trips");
        newDir("Lakes");
        until(() -> names().contains("Lakes"));
        // Three tabs existed before: Trips, Family and the gallery's cloud tab that
        // deletePhotosAlbumsAndTabs shows remaining, so Winter comes fourth, at index 3; Lakes
        // follows Alps and Sea at index 2.
        assertEquals("Winter", zonerama.tabs(gallery).get(3).name);
        assertEquals("Lakes", zonerama.albums(trips).get(2).name);
    }

    @Test public void renameTabAndAlbum() throws Exception {
        openPage();
        // Position 0 is Trips at the top level and, after opening Journeys, Alps.
        rename(0, "Journeys");
        until(() -> names().contains("Journeys"));
        open("Journeys");
        rename(0, "Mountains");
        until(() -> names().contains("Mountains"));
        // The server renames the objects it handed out, so the references kept from setup show the
        // new names.
        assertEquals("Journeys", trips.name);
        assertEquals("Mountains", alps.name);
    }

    @Test public void photosMoveToAnotherAlbum() throws Exception {
        openPage();
        open("Trips");
        open("Alps");
        select(R.id.org_select_moveto, 0, 1);
        pickDir(organizer, "Zonerama", "Trips", "Sea");
        until(() -> zonerama.photos(sea).size() == 2);
        // Moving, unlike copying, leaves the source album empty.
        assertEquals(0, zonerama.photos(alps).size());
    }

    @Test public void photoMovedIntoATabShowsMessage() throws Exception {
        openPage();
        open("Trips");
        open("Alps");
        select(R.id.org_select_moveto, 0);
        // Family is a tab, not an album, so the page must refuse this destination.
        pickDir(organizer, "Zonerama", "Family");
        // The refusal appears as the error_dialog fragment, whose reason view must hold the
        // ze_cpfiletab text.
        until(() -> organizer.getFragmentManager().findFragmentByTag("error_dialog") != null);
        AlertDialog error = (AlertDialog)((DialogFragment)organizer.getFragmentManager().findFragmentByTag("error_dialog")).getDialog();
        assertEquals(organizer.getString(R.string.ze_cpfiletab), ((TextView)error.findViewById(R.id.org_error_reason)).getText().toString());
        // Both photos stay in Alps after the refused move.
        assertEquals(2, zonerama.photos(alps).size());
    }

    @Test public void photosRotate() throws Exception {
        openPage();
        open("Trips");
        open("Alps");
        select(R.id.org_select_rotatel, 0, 1);
        // Rotating left sets the server's rotateFlip to 3 for each photo; the page must then read
        // orientation 3 back and build a new thumbnail.
        until(() -> peak.rotateFlip == 3 && lake.rotateFlip == 3);
        until(() -> page.getFileList() != null && page.getFileList().get(0).orientation == 3 && Globals.thumbCache.get(page.getFileList().get(0)) != null);
        // Rotating only the first photo right brings its rotateFlip back to 0.
        select(R.id.org_select_rotater, 0);
        until(() -> peak.rotateFlip == 0);
    }

    @Test public void deletePhotosAlbumsAndTabs() throws Exception {
        openPage();
        open("Trips");
        open("Alps");
        // Deletes both photos; confirm answers dlg_delete with no text, because that dialog has no
        // field to fill.
        delete(0, 1);
        until(() -> zonerama.photos(alps).isEmpty() && page.getFileList() != null && page.getFileList().isEmpty());
        // Back in Trips the list reloads, so names() is empty until it arrives; the poll therefore
        // also checks for a non-null list.
        page.navigateUp();
        until(() -> page.getFileList() != null && names().toString().equals("[Alps, Sea]"));
        delete(0, 1);
        until(() -> zonerama.albums(trips).isEmpty());
        page.navigateUp();
        until(() -> page.getFileList() != null && names().toString().equals("[Trips, Family]"));
        // Deletes Trips and Family; only the gallery's cloud tab remains, and the page lists
        // nothing because it does not show that tab.
        delete(0, 1);
        until(() -> zonerama.tabs(gallery).size() == 1 && page.getFileList() != null && page.getFileList().isEmpty());
        assertTrue(zonerama.tabs(gallery).get(0).cloud);
    }

    @Test public void albumLinkShared() throws Exception {
        openPage();
        open("Trips");
        // Trips' FileData, kept to recognise by identity when navigateUp has returned to it.
        FileData trip = page.getFileList().parent;
        for (ZoneramaServer.Album album : new ZoneramaServer.Album[] { alps, sea }) {
            open(album.name);
            // org_link shares the open album's address through a chooser whose wrapped intent
            // carries the URL as EXTRA_TEXT.
            shadowOf(organizer).clickMenuItem(R.id.org_link);
            Intent chooser = shadowOf(organizer).getNextStartedActivity();
            Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // Expected: the gallery domain jane, then /Album/ and the album's id, on the local
            // server.
            assertEquals(zonerama.url("/jane/Album/" + album.id), link.getStringExtra(Intent.EXTRA_TEXT));
            page.navigateUp();
            // Waits for the same Trips object as parent before opening the next album.
            until(() -> page.getFileList() != null && page.getFileList().parent == trip);
        }
    }

    @Test public void noZoneramaPanelActivatesGallery() throws Exception {
        // jane2 has no gallery, so the page shows the disk_noznrm panel instead of a listing.
        Account jane2 = noZonerama();
        showPage();
        until(() -> page.getView().findViewById(R.id.disk_noznrm).getVisibility() == View.VISIBLE);
        // The panel comes prefilled with the name jane and the address jane2.
        assertEquals("jane", text(R.id.disk_noznrm_name));
        assertEquals("jane2", text(R.id.disk_noznrm_address));
        // Finishing the panel creates a gallery for jane2 whose domain is jane2; the page then
        // lists the new, empty gallery.
        page.getView().findViewById(R.id.disk_noznrm_finish).performClick();
        until(() -> zonerama.gallery(jane2.name) != null);
        assertEquals("jane2", zonerama.gallery(jane2.name).domain);
        until(() -> page.getFileList() != null && page.getFileList().isEmpty());
    }

    @Test public void refusedNameShowsMessage() throws Exception {
        noZonerama();
        showPage();
        until(() -> page.getView().findViewById(R.id.disk_noznrm).getVisibility() == View.VISIBLE);
        ((EditText)page.getView().findViewById(R.id.disk_noznrm_name)).setText("Jane Doe");
        // With the name "Jane Doe" the activation is refused, and errorMessage reads
        // ze_invalidfullname from the simple dialog.
        page.getView().findViewById(R.id.disk_noznrm_finish).performClick();
        assertEquals(organizer.getString(R.string.ze_invalidfullname), errorMessage());
    }

    @Test public void wrongPasswordShowsMessage() throws Exception {
        Account jane2 = noZonerama();
        showPage();
        until(() -> page.getView().findViewById(R.id.disk_noznrm).getVisibility() == View.VISIBLE);
        // the password changed elsewhere since this phone signed in
        accounts.addAccount(jane2.name, "changed", "Jane Roe");
        page.getView().findViewById(R.id.disk_noznrm_finish).performClick();
        assertEquals(organizer.getString(R.string.ze_pass), errorMessage());
    }

    @Test public void expiredSessionSignsInAgain() throws Exception {
        openPage();
        // Invalidates every server session, so opening Trips must sign in again by itself and
        // still list its albums.
        zonerama.expireSessions();
        open("Trips");
        assertEquals("[Alps, Sea]", names().toString());
    }

    /** Starts the stand-in Zonerama services, whose sign-in asks these accounts, and points the program at them. */
    static ZoneramaServer startZonerama(File dir, AccountService accounts) throws Exception {
        // The server keeps its files in dir and checks sign-ins against accounts.
        ZoneramaServer zonerama = ZoneramaServer.start(dir, accounts);
        // selectServer reads the active server once per process; later tests find these set
        ZnrmIO.URI_ACTIVESERVER = zonerama.url("/activeserver.Android.txt");
        // Every service endpoint and the upload address point at the local server through ZnrmIO's
        // static fields.
        ZnrmIO.URI_API = zonerama.url("/services/zpsforandroid/apiservice.asmx");
        ZnrmIO.URI_DATA = zonerama.url("/services/zpsforandroid/dataservice.asmx");
        ZnrmIO.URI_REGIST = zonerama.url("/services/zpsforandroid/registservice.asmx");
        ZnrmIO.URI_UPLOAD = zonerama.url("/Upload/AcceptAndroid");
        ZnrmIO.setCookie(null); // each test is a new process, with no session yet
        return zonerama;
    }

    /** Opens the Zonerama page of the organizer, which signs in to Zonerama with the Zoner Account. */
    private void openPage() throws Exception {
        // Unlike showPage, this also waits for the first listing to arrive.
        showPage();
        until(() -> page.getFileList() != null);
    }

    private void showPage() throws Exception {
        organizer = StartTest.startOrganizer();
        // Waits for nav_logged, shown once the account sign-in ends, before switching to the
        // diskZonerama page.
        until(() -> organizer.findViewById(R.id.nav_logged).getVisibility() == View.VISIBLE);
        organizer.mViewPager.setCurrentItem(ZPS.diskArray.allDisks.indexOf(ZPS.diskArray.diskZonerama));
        // Only the fragment's view is awaited; its listing may still be pending, as the
        // gallery-activation tests need.
        until(() -> (page = StartTest.currentPage(organizer, organizer.mViewPager)) != null && page.getView() != null);
    }

    /** A second Zoner Account without Zonerama, signed in on this phone. */
    private Account noZonerama() throws Exception {
        // Same account type as JANE, with a different name.
        Account jane2 = new Account("jane@example.org", JANE.type);
        accounts.addAccount(jane2.name, "secret", "Jane Roe");
        // Replaces JANE as the last signed-in account, so the organizer starts as jane2.
        signedInToZonerAccount(jane2);
        return jane2;
    }

    /** What an earlier sign-in to the Zoner Account left; ZonerAccount is one per process. */
    static void signedInToZonerAccount(Account account) throws Exception {
        // Clears the ZonerAccount singleton by reflection, so its next use builds it from the
        // account planted below.
        java.lang.reflect.Field instance = ZonerAccount.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The stored password is the SHA-256 of "secret" as 64 hex digits: BigInteger(1, …) reads
        // the digest as positive, and %064x keeps leading zeros, so a digest starting with byte
        // 0x0a still gives 64 characters beginning "0a".
        String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("secret".getBytes())));
        AccountManager.get(Globals.ctx).addAccountExplicitly(account, hash, null);
        AccountManager.get(Globals.ctx).setUserData(account, "version", "3");
        // za_lastacc names the account to reuse; commit writes synchronously, so the value is
        // stored before the organizer starts.
        PreferenceManager.getDefaultSharedPreferences(Globals.ctx).edit().putString("za_lastacc", account.name).commit();
    }

    /**
     * Finds the item's position by name in the current listing, clicks it, and waits until the
     * page lists the children of an entry with that name.
     */
    private void open(String name) throws Exception {
        int i = names().indexOf(name);
        grid().performItemClick(null, i, 0);
        until(() -> page.getFileList() != null && page.getFileList().parent != null && page.getFileList().parent.name.equals(name));
    }

    /** Selects the items at these positions and takes the action on them. */
    private void select(int action, int... positions) throws Exception {
        // org_select starts the action mode, in which item clicks toggle selection instead of
        // opening items.
        shadowOf(organizer).clickMenuItem(R.id.org_select);
        for (int i : positions) grid().performItemClick(null, i, 0);
        // mActionMode is private in FragDisk, so it is read by reflection to run the action from
        // its menu.
        java.lang.reflect.Field field = FragDisk.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ((ActionMode)field.get(page)).getMenu().performIdentifierAction(action, 0);
        // Runs queued main-looper tasks, so any dialog the action opens exists before confirm or
        // pickDir looks it up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void newDir(String name) throws Exception {
        shadowOf(organizer).clickMenuItem(R.id.org_newdir);
        confirm("dlg_new_dir", name);
    }

    private void rename(int position, String name) throws Exception {
        select(R.id.org_select_rename, position);
        confirm("dlg_rename", name);
    }

    private void delete(int... positions) throws Exception {
        select(R.id.org_select_delete, positions);
        confirm("dlg_delete", null);
    }

    /**
     * Idles first so the dialog fragment is attached; a null text leaves the edit field alone, as
     * delete needs; the final idle runs the work the positive button posts.
     */
    private void confirm(String tag, String text) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dlg = (AlertDialog)((DialogFragment)organizer.getFragmentManager().findFragmentByTag(tag)).getDialog();
        if (text != null) ((EditText)dlg.findViewById(android.R.id.edit)).setText(text);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In the folder picker, opens the rows of these names one after another and takes the last. */
    static void pickDir(Activity act, String... path) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is the get_dir_dialog fragment; its tree loads each level asynchronously, so
        // every row is awaited before it is clicked.
        AlertDialog dlg = (AlertDialog)((DialogFragment)act.getFragmentManager().findFragmentByTag("get_dir_dialog")).getDialog();
        ExpandableListView tree = dlg.findViewById(R.id.getdir_list);
        for (String name : path) {
            until(() -> row(tree, name) != null);
            row(tree, name).performClick();
        }
        // The positive button is enabled only once a destination is chosen, so the test waits for
        // it.
        until(() -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The name view of the picker's row of this name, as its adapter makes it. */
    private static View row(ExpandableListView tree, String name) {
        // Builds every group and child view anew from the adapter rather than reading the list's
        // laid-out children, so rows off screen are found too.
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View v = adapter.getGroupView(g, tree.isGroupExpanded(g), null, tree);
            TextView t = v.findViewById(R.id.drawer_group_name);
            // A group row matches only when its drawer_group_content view is visible; child rows
            // match by name alone.
            if (v.findViewById(R.id.drawer_group_content).getVisibility() == View.VISIBLE && name.equals(t.getText().toString())) return t;
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                v = adapter.getChildView(g, c, false, null, tree);
                t = v.findViewById(R.id.drawer_item_name);
                if (name.equals(t.getText().toString())) return t;
            }
        }
        // No row of that name yet, which keeps the poll in pickDir waiting.
        return null;
    }

    private String text(int id) {
        return ((TextView)page.getView().findViewById(id)).getText().toString();
    }

    /** The message of the error dialog that the page shows. */
    private String errorMessage() throws Exception {
        // Page messages use the simple_dialog_fragment tag, unlike the move refusal, which uses
        // error_dialog.
        until(() -> organizer.getFragmentManager().findFragmentByTag("simple_dialog_fragment") != null);
        AlertDialog dlg = (AlertDialog)((DialogFragment)organizer.getFragmentManager().findFragmentByTag("simple_dialog_fragment")).getDialog();
        return ((TextView)dlg.findViewById(R.id.simple_dialog_text)).getText().toString();
    }

    /**
     * Entry names of the current listing, in listing order.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        if (page.getFileList() == null) return names; // while it lists again
        for (FileData f : page.getFileList()) names.add(f.name);
        return names;
    }

    private GridView grid() {
        return (GridView)page.getView().findViewById(R.id.disk_grid);
    }

    /**
     * An 8×6 bitmap filled with one colour and compressed as JPEG at quality 90, so different
     * colours give different files.
     */
    static byte[] jpeg(int color) {
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

}
