/*
 * Drives the organizer's Facebook page under Robolectric, using photos written into two album
 * folders of a temporary folder that FacebookAccount is pointed at, with sign-in granted by
 * default. Each test goes through openPage, which swipes to the Facebook disk and waits until the
 * page shows its disconnected message and login button, then clicks login; signIn also waits for
 * the album list. Tests then open albums by grid position, start the viewer, copy to the phone or
 * sign out. Downloaded or copied bytes are compared with the originals under the temporary root.
 * The page field is set by openPage and read by every helper, so openPage must run first.
 */
package com.galronor.android.photostudio.ui;

import static com.galronor.android.photostudio.ui.StartTest.until;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.DiskPhotos;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.photostudio.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.facebook.FacebookAccount;

/** The organizer's Facebook page, over the stand-in account's albums. */
@RunWith(RobolectricTestRunner.class)
public class FacebookPageTest {

    /**
     * Its root is handed to FacebookAccount as albumsDir, so each subfolder is an album and each
     * file in it a photo.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ActOrganizer organizer;
    private FragDisk page;

    /**
     * Two albums: Holiday with two photos and Family with one; the tests' counts and positions
     * rely on these names. signInAnswer is set to GRANT here, and
     * cancelledSignInLeavesPageUnmounted overrides it before it opens the page.
     */
    @Before public void albums() throws Exception {
        StartTest.photo(new File(tmp.getRoot(), "Holiday"), "beach.jpg");
        StartTest.photo(new File(tmp.getRoot(), "Holiday"), "sea.jpg");
        StartTest.photo(new File(tmp.getRoot(), "Family"), "home.jpg");
        FacebookAccount.albumsDir = tmp.getRoot();
        FacebookAccount.signInAnswer = FacebookAccount.GRANT;
    }

    @Test public void signInListsAlbums() throws Exception {
        signIn();
        assertTrue(ZPS.diskArray.diskFacebook.isMounted());
        // Albums are expected in name order, Family before Holiday, even though Holiday's photos
        // were written first.
        assertEquals("Family", page.getFileList().get(0).name);
        assertEquals("Holiday", page.getFileList().get(1).name);
        assertEquals(2, page.getFileList().size());
    }

    @Test public void albumShowsPhotosWithThumbnails() throws Exception {
        signIn();
        openAlbum("Holiday");
        assertEquals(2, page.getFileList().size());
        // Thumbnails appear in Globals.thumbCache later, so each file is polled with until rather
        // than checked once.
        for (FileData f : page.getFileList())
            until(() -> Globals.thumbCache.get(f) != null);
    }

    @Test public void photoOpensInViewerDownloadedFirst() throws Exception {
        signIn();
        openAlbum("Family");
        FileData photo = page.getFileList().get(0);
        // Before the click the photo has no local copy; opening the viewer is what is expected to
        // fetch it.
        assertTrue(photo.isMissing());
        // Family holds only home.jpg, so position 0 is that photo; no row view is passed.
        grid().performItemClick(null, 0, 0);
        Intent intent = shadowOf(organizer).getNextStartedActivity();
        assertEquals(ActViewer.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the viewer is built from it here so that
        // its loading runs.
        Robolectric.buildActivity(ActViewer.class, intent).setup();
        until(() -> !photo.isMissing());
        assertSame("Family/home.jpg", new File(photo.getLocalPath()));
    }

    @Test public void photosCopyToPhone() throws Exception {
        signIn();
        openAlbum("Holiday");
        // Turns on selection, so the next two clicks select photos instead of opening them.
        shadowOf(organizer).clickMenuItem(R.id.org_select);
        grid().performItemClick(null, 0, 0);
        grid().performItemClick(null, 1, 0);
        organizer.findViewById(R.id.org_select_copyto).performClick();
        // Runs the posted main-thread work so the folder picker fragment is attached before it is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog copyTo = (AlertDialog)((GetDirDlgFrag)organizer.getFragmentManager().findFragmentByTag("get_dir_dialog")).getDialog();
        until(() -> copyTo.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()); // the phone, first of the writable disks
        copyTo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Completion is detected by the latest toast matching org_success_operation.
        until(() -> organizer.getString(R.string.org_success_operation).equals(ShadowToast.getTextOfLatestToast()));
        File phone = DiskPhotos.getMobilePhotosWriteDir(Globals.prefs);
        assertSame("Holiday/beach.jpg", new File(phone, "beach.jpg"));
        assertSame("Holiday/sea.jpg", new File(phone, "sea.jpg"));
    }

    @Test public void signOutUnmountsPage() throws Exception {
        signIn();
        // Signing out is checked right after the menu click, with no wait, so it is expected to
        // take effect synchronously.
        shadowOf(organizer).clickMenuItem(R.id.org_logout);
        assertTrue(disconnected());
        assertFalse(ZPS.diskArray.diskFacebook.isMounted());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test public void cancelledSignInLeavesPageUnmounted() throws Exception {
        // Set before openPage so the login click gets a cancel answer instead of GRANT.
        FacebookAccount.signInAnswer = FacebookAccount.CANCEL;
        openPage();
        clickLogin();
        until(this::disconnected);
        assertFalse(ZPS.diskArray.diskFacebook.isMounted());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    /** Opens the Facebook page, which asks to sign in, and signs in with its button. */
    private void signIn() throws Exception {
        openPage();
        clickLogin();
        // The file list stays null until the albums have loaded after sign-in.
        until(() -> page.getFileList() != null);
    }

    private void openPage() throws Exception {
        organizer = StartTest.startOrganizer();
        // Pager positions follow allDisks, so the Facebook page is found by its disk's index, not
        // a fixed number.
        organizer.mViewPager.setCurrentItem(ZPS.diskArray.allDisks.indexOf(ZPS.diskArray.diskFacebook));
        // page is assigned inside the condition on each poll; since && short-circuits,
        // disconnected only runs once the fragment and its view exist.
        until(() -> (page = StartTest.currentPage(organizer, organizer.mViewPager)) != null && page.getView() != null && disconnected());
    }

    /** The page shows the code's own disconnected message and its sign-in button. */
    private boolean disconnected() {
        // Needs a page with a view; callers only call it after openPage has waited for getView.
        View v = page.getView();
        return v.findViewById(R.id.disk_error).getVisibility() == View.VISIBLE
                && v.findViewById(R.id.disk_login).getVisibility() == View.VISIBLE
                && ((TextView)v.findViewById(R.id.disk_error_text)).getText().toString().equals(organizer.getString(R.string.org_error_disconnected));
    }

    private void clickLogin() {
        page.getView().findViewById(R.id.disk_login).performClick();
    }

    private void openAlbum(String name) throws Exception {
        // The name must be among the listed files; the loop stops only when it finds it.
        int i = 0;
        while (!page.getFileList().get(i).name.equals(name))
            i++;
        grid().performItemClick(null, i, 0);
        // The list from before the click is also non-null, so only the parent's name tells the
        // album's own list apart.
        until(() -> page.getFileList() != null && page.getFileList().parent != null && page.getFileList().parent.name.equals(name));
    }

    private GridView grid() {
        return (GridView)page.getView().findViewById(R.id.disk_grid);
    }

    /** The file holds the bytes of the account's photo at this path. */
    private void assertSame(String photo, File file) throws Exception {
        // photo is relative to the temporary root, e.g. "Family/home.jpg" reads
        // tmp/Family/home.jpg; both files are read whole and compared byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), photo).toPath()), Files.readAllBytes(file.toPath()));
    }


}
