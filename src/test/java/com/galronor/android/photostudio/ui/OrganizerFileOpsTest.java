/*
 * Runs the organizer's copy, move, delete, rename, new-folder, rotate, share, open and take-photo
 * actions end to end under Robolectric, on real files in the emulated external storage. Each test
 * writes photos or folders, starts ActOrganizer, lets show swipe to a disk and click down into
 * folders, then lets selectAnd long-press and tap items and fire an item of the action mode.
 * Dialogs are found by their fragment tags, and the copy and move folder picker is driven by
 * pickDir, which OrganizerTest also calls. Operations end by taking down a progress dialog, so
 * idleOps idles until it is gone before results are checked on disk and in the grid.
 */
package com.galronor.android.photostudio.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.galronor.android.library.photostudio.io.DirTree;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.photostudio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * File operations of the organizer, each run from ActOrganizer through the long-press selection,
 * its action mode (org_select) and the dialogs that the code opens.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizerFileOpsTest {

    /**
     * Pager positions that show uses: PHOTOS lists the files of DCIM, LOCAL lists the external
     * storage root and is labelled "Local: robolectric" in the folder picker.
     */
    private static final int PHOTOS = 0, LOCAL = 3;
    /**
     * Robolectric's emulated public DCIM folder; photos written here are listed on the PHOTOS
     * page.
     */
    private final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Set by each test only after its files are written, and read by every helper, so helpers run
     * after startOrganizer.
     */
    private ActOrganizer act;

    /**
     * Swipes the pager and idles so the page fragment is created, then clicks each folder of path
     * in turn, idling after each; e.g. show(LOCAL, "src") ends inside storage/src.
     */
    private FragDisk show(int diskIdx, String... path) {
        ViewPager pager = act.findViewById(R.id.org_pager);
        pager.setCurrentItem(diskIdx);
        StartTest.idle();
        FragDisk page = StartTest.currentPage(act, pager);
        for (String dir : path) {
            AbsListView grid = grid(page);
            grid.performItemClick(null, pos(grid, dir), 0);
            StartTest.idle();
        }
        return page;
    }

    private static AbsListView grid(FragDisk page) {
        return page.getView().findViewById(R.id.disk_grid);
    }

    /**
     * Returns the first adapter position whose FileData has the name; this is a position, not an
     * index among child views.
     */
    private static int pos(AbsListView grid, String name) {
        for (int i = 0; i < grid.getCount(); i++)
            if (((FileData) grid.getItemAtPosition(i)).name.equals(name)) return i;
        throw new AssertionError(name + " not shown");
    }

    private static List<String> shown(FragDisk page) {
        List<String> names = new ArrayList<>();
        // Names are read through the adapter, so rows that are scrolled out of view are included
        // too.
        for (int i = 0; i < grid(page).getCount(); i++) names.add(((FileData) grid(page).getItemAtPosition(i)).name);
        return names;
    }

    /** Long-presses the first name, taps the others, then picks the action mode's item. */
    private void selectAnd(FragDisk page, int actionId, String... names) throws Exception {
        AbsListView grid = grid(page);
        // Calls the long-click listener directly because that starts the action mode with the
        // first item selected; the taps that follow then add items to the selection.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos(grid, names[0]), 0);
        for (int i = 1; i < names.length; i++) grid.performItemClick(null, pos(grid, names[i]), 0);
        // mActionMode is private to FragDisk, so reflection is how the test reaches the menu of
        // the mode it just started.
        java.lang.reflect.Field field = FragDisk.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(page);
        // Checking that the item is enabled makes a selection that does not allow the action fail
        // here, before the action is performed.
        assertTrue(mode.getMenu().findItem(actionId).isEnabled());
        mode.getMenu().performIdentifierAction(actionId, 0);
        // The action may start a disk operation, so the test waits for its progress dialog to
        // close.
        idleOps();
    }

    /** Idles until the disk operation that is running, if any, has taken its progress dialog down. */
    private void idleOps() {
        StartTest.idle();
        // At most 30 further idles, so an operation that never ends makes the later assertions
        // fail instead of hanging the test.
        for (int i = 0; i < 30 && act.getFragmentManager().findFragmentByTag("progress_dialog") != null; i++)
            StartTest.idle();
    }

    private AlertDialog dialog(String tag) {
        return dialog(act, tag);
    }

    private static AlertDialog dialog(android.app.Activity act, String tag) {
        // The fragment must already be attached under the tag; otherwise findFragmentByTag gives
        // null and the call on it throws.
        return (AlertDialog) ((DialogFragment) act.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** In the folder picker that copy and move open: the disk, then the folders down to the target. */
    private void pickDir(String disk, String... path) {
        pickDir(act, disk, path);
        idleOps();
    }

    /**
     * Static and package-visible so OrganizerTest can drive the same picker from ActMobilePref. It
     * clicks the disk's group row, then each folder level in order, and confirms with the positive
     * button.
     */
    static void pickDir(android.app.Activity act, String disk, String... path) {
        AlertDialog picker = dialog(act, "get_dir_dialog");
        AbsListView tree = picker.findViewById(R.id.getdir_list);
        click(tree, R.id.drawer_group_name, disk);
        for (String dir : path) click(tree, R.id.drawer_item_name, dir);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Scrolls the row of the named disk or folder into view and clicks its name. */
    private static void click(AbsListView list, int textId, String text) {
        for (int p = 0; p < list.getCount(); p++) {
            Object row = list.getItemAtPosition(p);
            // A row is either a DirData, matched by its name, or a disk group, matched by its
            // toString label such as "Local: robolectric".
            if (!text.equals(row instanceof DirTree.DirData ? ((DirTree.DirData) row).name : String.valueOf(row))) continue;
            // Scrolls the row into view first, so that it has a child view to click.
            list.setSelection(p);
            StartTest.idle();
            // getChildAt counts only visible children, so the adapter position is offset by the
            // first visible one; e.g. position 12 with row 10 first visible is child 2.
            list.getChildAt(p - list.getFirstVisiblePosition()).findViewById(textId).performClick();
            StartTest.idle();
            return;
        }
        throw new AssertionError(text + " not in the list");
    }

    private void photos(File dir, String... names) throws IOException {
        for (String name : names) StartTest.photo(dir, name);
    }

    private static String[] sorted(File dir) {
        String[] names = dir.list();
        // File.list gives no fixed order, so names are sorted before they are compared with the
        // expected arrays; a missing folder makes list return null and the sort throw.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void copyPhotosToLocalFolder() throws Exception {
        photos(dcim, "a.jpg", "b.jpg");
        new File(storage, "dest").mkdirs();
        act = StartTest.startOrganizer();

        selectAnd(show(PHOTOS), R.id.org_select_copyto, "a.jpg", "b.jpg");
        // Copies into storage/dest; the originals in DCIM must stay, as checked below.
        pickDir("Local: robolectric", "dest");

        assertArrayEquals(new String[] {"a.jpg", "b.jpg"}, sorted(new File(storage, "dest")));
        assertTrue(new File(dcim, "a.jpg").exists() && new File(dcim, "b.jpg").exists());
        assertTrue(ShadowToast.showedToast(act.getString(R.string.org_success_operation)));
    }

    @Test
    public void moveLocalFilesToAnotherFolder() throws Exception {
        photos(new File(storage, "src"), "a.jpg", "b.jpg");
        new File(storage, "dest").mkdirs();
        act = StartTest.startOrganizer();

        FragDisk page = show(LOCAL, "src");
        selectAnd(page, R.id.org_select_moveto, "a.jpg", "b.jpg");
        pickDir("Local: robolectric", "dest");

        assertArrayEquals(new String[] {"a.jpg", "b.jpg"}, sorted(new File(storage, "dest")));
        // Moving empties src, and the open page is expected to list nothing afterwards.
        assertEquals(0, new File(storage, "src").list().length);
        assertTrue(shown(page).isEmpty());
    }

    @Test
    public void movingFoldersIntoThemselvesShowsTheDisksError() throws Exception {
        photos(new File(storage, "src"), "a.jpg");
        new File(storage, "other").mkdirs();
        act = StartTest.startOrganizer();

        // Both folders are moved into src, which is one of the moved folders itself, so the disk
        // is expected to refuse src with de_cpmvself.
        selectAnd(show(LOCAL), R.id.org_select_moveto, "src", "other");
        pickDir("Local: robolectric", "src");

        AlertDialog error = dialog("error_dialog");
        // The error dialog names the failing item and shows the disk's reason string.
        assertEquals("src", ((TextView) error.findViewById(R.id.org_error_file)).getText().toString());
        assertEquals(act.getString(R.string.de_cpmvself), ((TextView) error.findViewById(R.id.org_error_reason)).getText().toString());
        // Dismissing the error is needed before the files are checked, as the operation shows it
        // while it runs.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the files before the failing one are moved: "other" went into "src"
        assertTrue(new File(storage, "src/a.jpg").exists() && new File(storage, "src/other").isDirectory());
    }

    @Test
    public void moveAndCopyAFolderIntoASiblingWithTheSameLeadingName() throws Exception {
        // Rome2023 and Milano begin with the names of Rome and Milan, e.g. storage/Rome2023 starts
        // with storage/Rome yet is not inside it, so neither copy nor move may be taken for one
        // into itself and no error dialog may appear.
        photos(new File(storage, "Rome"), "a.jpg");
        photos(new File(storage, "Milan"), "b.jpg");
        new File(storage, "Rome2023").mkdirs();
        new File(storage, "Milano").mkdirs();
        act = StartTest.startOrganizer();

        FragDisk page = show(LOCAL);
        selectAnd(page, R.id.org_select_copyto, "Rome");
        pickDir("Local: robolectric", "Rome2023");
        // The second action runs on the same page after the copy has finished, with a fresh
        // selection.
        selectAnd(page, R.id.org_select_moveto, "Milan");
        pickDir("Local: robolectric", "Milano");

        assertNull(act.getFragmentManager().findFragmentByTag("error_dialog"));
        assertTrue(new File(storage, "Rome2023/Rome/a.jpg").exists() && new File(storage, "Rome/a.jpg").exists());
        assertTrue(new File(storage, "Milano/Milan/b.jpg").exists());
        assertFalse(new File(storage, "Milan").exists());
    }

    @Test
    public void deletePhotos() throws Exception {
        photos(dcim, "a.jpg", "b.jpg", "c.jpg");
        act = StartTest.startOrganizer();

        FragDisk page = show(PHOTOS);
        selectAnd(page, R.id.org_select_delete, "a.jpg", "c.jpg");
        // Delete first asks in dlg_delete; nothing is removed until its positive button is pressed
        // and the operation has run.
        dialog("dlg_delete").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleOps();

        assertFalse(new File(dcim, "a.jpg").exists() || new File(dcim, "c.jpg").exists());
        assertTrue(new File(dcim, "b.jpg").exists());
        // The page is expected to refresh, so only b.jpg is still listed.
        assertEquals(Arrays.asList("b.jpg"), shown(page));
    }

    @Test
    public void renameFolderRefusesEmptyAndSameName() throws Exception {
        photos(new File(storage, "trip"), "a.jpg", "b.jpg");
        act = StartTest.startOrganizer();

        FragDisk page = show(LOCAL);
        selectAnd(page, R.id.org_select_rename, "trip");
        AlertDialog rename = dialog("dlg_rename");
        EditText name = rename.findViewById(android.R.id.edit);
        // An empty name disables the positive button at once, without any click.
        name.setText("");
        assertFalse(rename.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The same name is accepted by the dialog but refused by the disk with de_cpmvself, which
        // shows in error_dialog.
        name.setText("trip");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleOps();
        assertEquals(act.getString(R.string.de_cpmvself),
                ((TextView) dialog("error_dialog").findViewById(R.id.org_error_reason)).getText().toString());
        dialog("error_dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleOps();

        // trip is selected again and renamed to holiday, which must carry both photos with the
        // folder.
        selectAnd(page, R.id.org_select_rename, "trip");
        ((EditText) dialog("dlg_rename").findViewById(android.R.id.edit)).setText("holiday");
        dialog("dlg_rename").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleOps();

        assertArrayEquals(new String[] {"a.jpg", "b.jpg"}, sorted(new File(storage, "holiday")));
        assertFalse(new File(storage, "trip").exists());
        assertTrue(shown(page).contains("holiday"));
    }

    @Test
    public void renameASinglePhoto() throws Exception {
        photos(new File(storage, "trip"), "a.jpg", "b.jpg");
        act = StartTest.startOrganizer();

        FragDisk page = show(LOCAL, "trip");
        selectAnd(page, R.id.org_select_rename, "a.jpg");
        ((EditText) dialog("dlg_rename").findViewById(android.R.id.edit)).setText("beach.jpg");
        dialog("dlg_rename").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleOps();

        // b.jpg sorts before beach.jpg because '.' comes before 'e'.
        assertArrayEquals(new String[] {"b.jpg", "beach.jpg"}, sorted(new File(storage, "trip")));
        assertTrue(shown(page).contains("beach.jpg"));
    }

    @Test
    public void newFolderTwiceAndEmptyNameRefused() throws Exception {
        act = StartTest.startOrganizer();
        FragDisk page = show(LOCAL);

        // Asks for Album twice; the second time the name is taken, and the folder is expected to
        // be created as "Album (1)".
        for (int i = 0; i < 2; i++) {
            shadowOf(act).clickMenuItem(R.id.org_newdir);
            StartTest.idle();
            AlertDialog newDir = dialog("dlg_new_dir");
            EditText name = newDir.findViewById(android.R.id.edit);
            // Each round first checks that an empty name keeps the positive button disabled.
            name.setText("");
            assertFalse(newDir.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            name.setText("Album");
            newDir.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idleOps();
        }

        assertTrue(new File(storage, "Album").isDirectory() && new File(storage, "Album (1)").isDirectory());
        assertTrue(shown(page).containsAll(Arrays.asList("Album", "Album (1)")));
    }

    @Test
    public void rotatePhotosRight() throws Exception {
        photos(dcim, "a.jpg", "b.jpg");
        act = StartTest.startOrganizer();

        // Both photos get rotated in one action, and the result is read back from their EXIF
        // orientation tag.
        selectAnd(show(PHOTOS), R.id.org_select_rotater, "a.jpg", "b.jpg");

        for (String name : new String[] {"a.jpg", "b.jpg"})
            assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(new File(dcim, name).getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertTrue(ShadowToast.showedToast(act.getString(R.string.org_success_operation)));
    }

    @Test
    public void sharePhotosSendsTheirUris() throws Exception {
        photos(dcim, "a.jpg", "b.jpg");
        act = StartTest.startOrganizer();

        selectAnd(show(PHOTOS), R.id.org_select_share, "a.jpg", "b.jpg");

        // The share is wrapped in a chooser; the SEND_MULTIPLE intent inside it carries the files'
        // URIs.
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Compared as sets, so the order of the URIs does not matter.
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(new File(dcim, "a.jpg")), Uri.fromFile(new File(dcim, "b.jpg")))),
                new HashSet<>(uris));
    }

    @Test
    public void openNonImageFilesInOtherApps() throws Exception {
        File docs = new File(storage, "docs");
        docs.mkdirs();
        new File(docs, "notes.txt").createNewFile();
        new File(docs, "paper.pdf").createNewFile();
        // Registers both mappings so MimeTypeMap knows the types that each view intent is expected
        // to carry.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        act = StartTest.startOrganizer();
        // the disk's "76_showNonImages" setting, read when the disk is made
        java.lang.reflect.Field nonImages = com.galronor.android.library.photostudio.io.Disk.class.getDeclaredField("showNonImages");
        nonImages.setAccessible(true);
        // Set on the live disk object after startup, so the page that show opens next lists the
        // txt and pdf files.
        nonImages.setBoolean(ZPS.diskArray.diskLocal, true);

        AbsListView grid = grid(show(LOCAL, "docs"));
        // Each non-image click must start ACTION_VIEW with the file's URI and its registered type
        // instead of the viewer.
        for (String[] doc : new String[][] {{"notes.txt", "text/plain"}, {"paper.pdf", "application/pdf"}}) {
            grid.performItemClick(null, pos(grid, doc[0]), 0);
            Intent view = shadowOf(act).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.fromFile(new File(docs, doc[0])), view.getData());
            assertEquals(doc[1], view.getType());
        }
    }

    @Test
    public void takePhotoStartsTheCameraAndTheResultShowsInPhotos() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        // Makes a single activity answer image capture, so the organizer finds a camera to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        act = StartTest.startOrganizer();
        FragDisk page = show(PHOTOS);

        shadowOf(act).clickMenuItem(R.id.menu_take_photo);
        Intent started = shadowOf(act).getNextStartedActivityForResult().intent;
        // The organizer is expected to start the resolved camera by its component with
        // ACTION_MAIN, not with the capture intent.
        assertEquals("com.example.camera.Camera", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        // Photos are written to DCIM/Camera before the result arrives; a RESULT_OK with no data
        // must still make the PHOTOS page list them.
        photos(new File(dcim, "Camera"), "IMG_1.jpg", "IMG_2.jpg");
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, null);
        StartTest.idle();

        assertTrue(shown(page).containsAll(Arrays.asList("IMG_1.jpg", "IMG_2.jpg")));
    }
}
