/*
 * Covers the organizer's browsing, drawer, pager swiping, sorting and refreshing, first-run
 * dialog, photo-folder list, settings and clearing of local data under Robolectric. Tests start
 * ActOrganizer through StartTest, take the current page from the pager, and read its names through
 * files, which picks the grid or the list by visibility. Other screens are opened from the intents
 * the organizer records and then built with Robolectric; the photo-folder test reuses
 * OrganizerFileOpsTest.pickDir to choose folders. Settings are changed by writing Globals.prefs
 * directly, and clearing is started by calling the preference's onDialogClosed through reflection.
 */
package com.galronor.android.photostudio.ui;

import static com.galronor.android.photostudio.ui.StartTest.currentPage;
import static com.galronor.android.photostudio.ui.StartTest.idle;
import static com.galronor.android.photostudio.ui.StartTest.photo;
import static com.galronor.android.photostudio.ui.StartTest.startOrganizer;
import static com.galronor.android.photostudio.ui.StartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.photostudio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** The organizer's own jobs, each from ActOrganizer. */
@RunWith(RobolectricTestRunner.class)
public class OrganizerTest {

    /**
     * A page shows its files in disk_grid or disk_list; the grid is used only while it is VISIBLE,
     * otherwise the list is used.
     */
    private static AbsListView files(FragDisk page) {
        View grid = page.getView().findViewById(R.id.disk_grid);
        return (AbsListView) (grid.getVisibility() == View.VISIBLE ? grid : page.getView().findViewById(R.id.disk_list));
    }

    private static List<String> shown(ActOrganizer act) {
        ViewPager pager = act.findViewById(R.id.org_pager);
        return texts(files(currentPage(act, pager)), R.id.file_item_name);
    }

    private static void menu(ActOrganizer act, int id) {
        ViewPager pager = act.findViewById(R.id.org_pager);
        // Calls the page fragment's handler directly with a RoboMenuItem, so the item need not be
        // in the activity's inflated menu.
        currentPage(act, pager).onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    @Test
    public void localDiskOpensFolderAndGoesUp() throws IOException {
        File root = Environment.getExternalStorageDirectory();
        photo(new File(root, "Trips/Alps"), "peak.jpg");
        photo(new File(root, "Trips"), "hut.jpg");
        ActOrganizer act = startOrganizer();
        ViewPager pager = act.findViewById(R.id.org_pager);
        pager.setCurrentItem(ZPS.diskArray.allDisks.indexOf(ZPS.diskArray.diskLocal));
        idle();
        assertTrue(shown(act).contains("Trips"));

        AbsListView list = files(currentPage(act, pager));
        int pos = shown(act).indexOf("Trips");
        // Passes the child at pos as the clicked view, which matches only while the first visible
        // position is 0.
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
        idle();
        // Inside Trips the Alps folder is expected before hut.jpg, and the page shows nothing
        // else.
        assertEquals(Arrays.asList("Alps", "hut.jpg"), shown(act));

        // Back goes up one folder instead of closing the organizer.
        act.onBackPressed();
        idle();
        assertTrue(shown(act).contains("Trips"));
    }

    @Test
    public void sdCardsShownOnlyWhenNotInternalOnly() {
        // a removable card, as DiskArray adds one after the internal storage
        File card = new File(Environment.getExternalStorageDirectory().getParentFile(), "card1");
        card.mkdirs();
        // Inserted at index 4, right after the internal storage disk at 3, where the comment above
        // says DiskArray adds a card.
        ZPS.diskArray.allDisks.add(4, new com.galronor.android.library.photostudio.io.DiskLocal(card, false));
        ActOrganizer act = startOrganizer();
        ExpandableListView drawer = act.findViewById(R.id.nav_list);
        // Drawer child 6 is taken as the card's row; with prefLocalInternal left at its default
        // its content is GONE.
        assertEquals(View.GONE, drawer.getChildAt(6).findViewById(R.id.drawer_group_content).getVisibility());

        // commit writes at once, and a new organizer is started so that the drawer is built again
        // with the new setting.
        Globals.prefs.edit().putBoolean("prefLocalInternal", false).commit();
        act = startOrganizer();
        drawer = act.findViewById(R.id.nav_list);
        assertEquals(View.VISIBLE, drawer.getChildAt(6).findViewById(R.id.drawer_group_content).getVisibility());
    }

    @Test
    public void drawerSwitchesDisks() {
        ActOrganizer act = startOrganizer();
        ExpandableListView drawer = act.findViewById(R.id.nav_list);
        // The row is found by the disk's toString label, so no fixed row index is needed.
        int localRow = texts(drawer, R.id.drawer_group_name).indexOf(ZPS.diskArray.diskLocal.toString());
        drawer.getChildAt(localRow).findViewById(R.id.drawer_group_name).performClick();
        idle();
        ViewPager pager = act.findViewById(R.id.org_pager);
        assertEquals(ZPS.diskArray.allDisks.indexOf(ZPS.diskArray.diskLocal), pager.getCurrentItem());
    }

    @Test
    public void swipingFollowsTheSetting() {
        ActOrganizer act = startOrganizer();
        LockableViewPager pager = act.findViewById(R.id.org_pager);
        android.view.MotionEvent down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0);
        // Swiping is off by default, so the pager does not handle the touch; the same event is
        // handled once prefDiskSwipe is set, with no restart in between.
        assertFalse(pager.onTouchEvent(down));
        Globals.prefs.edit().putBoolean("prefDiskSwipe", true).commit();
        assertTrue(pager.onTouchEvent(down));
    }

    @Test
    public void sortAndRefresh() throws IOException, InterruptedException {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // b.jpg is given a later time than a.jpg, so an order by date and the order by name
        // differ.
        photo(dcim, "b.jpg").setLastModified(2000000000000L);
        photo(dcim, "a.jpg").setLastModified(1000000000000L);
        ActOrganizer act = startOrganizer();

        menu(act, R.id.org_sort);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dlg).clickOnItem(0); // name
        idle();
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), shown(act));
        // Choosing item 0 is expected to store 1 under 80_order.
        assertEquals(1, Globals.prefs.getInt("80_order", 0));

        photo(dcim, "c.jpg");
        // c.jpg is written after the list was loaded, so it shows only after the refresh item.
        menu(act, R.id.org_refresh);
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg"), shown(act));
    }

    @Test
    public void whatsNewShownOnce() {
        startOrganizer();
        assertNotNull(ShadowDialog.getLatestDialog());
        // After the reset, a second start must open no dialog, since the first start is expected
        // to have recorded it as seen.
        ShadowDialog.reset();
        startOrganizer();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void photoFoldersScreenListsThePaths() {
        ActOrganizer act = startOrganizer();
        menu(act, R.id.org_photos_paths);
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(ActMobilePref.class.getName(), started.getComponent().getClassName());
        ActMobilePref pref = Robolectric.buildActivity(ActMobilePref.class, started).setup().get();
        ListView list = pref.findViewById(R.id.mobilepref_list);
        List<String> paths = texts(list, R.id.mobilepref_item_text);
        // The message is the list of paths, so a failure shows what was listed.
        assertTrue(paths.toString(), paths.contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()));
    }

    @Test
    public void photoFolderBesideOneWithTheSameLeadingName() {
        File storage = Environment.getExternalStorageDirectory();
        for (String dir : new String[] {"MyShots/Best", "MyShotsOld", "MyShots2"}) new File(storage, dir).mkdirs();
        ActOrganizer act = startOrganizer();
        menu(act, R.id.org_photos_paths);
        ActMobilePref pref = Robolectric.buildActivity(ActMobilePref.class, shadowOf(act).getNextStartedActivity()).setup().get();
        ListView list = pref.findViewById(R.id.mobilepref_list);
        // MyShots is added after MyShotsOld, MyShots2 after MyShots; MyShots/Best lies inside MyShots
        for (String[] path : new String[][] {{"MyShotsOld"}, {"MyShots"}, {"MyShots2"}, {"MyShots", "Best"}}) {
            // Clicking the last row opens the folder picker, whose choice is then added to the
            // list.
            list.performItemClick(null, list.getCount() - 1, 0);
            idle();
            OrganizerFileOpsTest.pickDir(pref, "Local: robolectric", path);
            idle();
        }

        List<Object> paths = new java.util.ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) paths.add(list.getItemAtPosition(i));
        for (String dir : new String[] {"MyShotsOld", "MyShots", "MyShots2"})
            assertTrue(paths.toString(), paths.contains(new File(storage, dir).getAbsolutePath()));
        // MyShots/Best is refused as lying inside MyShots, while MyShotsOld and MyShots2 are not
        // taken as inside MyShots although they begin with its name; so the toast about a folder
        // containing another never shows.
        assertFalse(paths.toString(), paths.contains(new File(storage, "MyShots/Best").getAbsolutePath()));
        assertFalse(ShadowToast.showedToast("The folder contains another photo folder."));
        assertEquals("The folder is inside another photo folder.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsFromTheMenu() {
        ActOrganizer act = startOrganizer();
        shadowOf(act).clickMenuItem(R.id.menu_settings);
        Intent started = shadowOf(act).getNextStartedActivity();
        ActPreferences prefs = Robolectric.buildActivity(ActPreferences.class, started).setup().get();
        PreferenceScreen screen = prefs.getPreferenceScreen();
        for (String key : new String[] { "prefJpegQuality", "prefLocalInternal", "prefDiskSwipe", "prefAutoUpload", "prefAutoUpload3G", "prefPaymentMethod", "prefOrientation" })
            assertNotNull(key, screen.findPreference(key));
        // Writing the setting alone, with no restart, is expected to turn "0" into a
        // ZPS.screenOrientation of 0.
        Globals.prefs.edit().putString("prefOrientation", "0").commit();
        assertEquals(0, ZPS.screenOrientation);
    }

    @Test
    public void clearLocalDataEmptiesTheRemoteDisksCaches() throws Exception {
        ActOrganizer act = startOrganizer();
        File cached = cachedServerPhoto("x.jpg");
        clearLocalData(act);
        idle();
        assertFalse(cached.exists());
    }

    @Test
    public void drawerOfARecreatedOrganizerWatchesTheBackupSettingOnce() throws Exception {
        ActOrganizer act = startOrganizer();
        // Counts the status listeners before recreating; an equal count after shows that the new
        // drawer does not leave a second listener behind.
        int watching = com.galronor.android.photostudio.host.HostSyncManager.statusListeners();
        act.recreate(); // the phone turns
        idle();
        assertEquals(watching, com.galronor.android.photostudio.host.HostSyncManager.statusListeners());
    }

    @Test
    public void clearLocalDataRunsOnceWhenThePhoneTurnsWhileItShows() throws Exception {
        ActOrganizer act = startOrganizer();
        File cached = cachedServerPhoto("x.jpg");
        org.robolectric.android.controller.ActivityController<ActPreferences> prefs = clearLocalData(act);
        // runOneTask instead of idle: only the first posted task runs, so the clear starts while
        // its progress is still showing.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask(); // the progress shows and asks the disks
        // The test polls for up to 5 seconds, checking every 10 ms, for the cached file to
        // disappear.
        for (long end = System.currentTimeMillis() + 5000; cached.exists() && System.currentTimeMillis() < end; ) Thread.sleep(10);
        assertFalse(cached.exists());

        File later = cachedServerPhoto("y.jpg"); // cached after the clear
        // Recreating while the progress shows must not start the clear again: y.jpg, cached after
        // the first clear, has to survive, and the progress fragment must be gone.
        prefs.recreate(); // the phone turns while "clearing" shows
        idle();
        assertNull(prefs.get().getFragmentManager().findFragmentByTag("progress_dialog_fragment"));
        assertTrue(later.exists());
    }

    /** A photo of a media server's folder, kept in the phone's local data. */
    private static File cachedServerPhoto(String name) throws Exception {
        // The test places cached photos under the storage root's 68/server folder; the parent
        // folders are made first.
        File cached = new File(com.galronor.android.library.photostudio.io.FileUtils.getStorageRoot(), "68/server/" + name);
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        return cached;
    }

    /** The settings, opened from the organizer's menu, with "clear local data" confirmed. */
    private static org.robolectric.android.controller.ActivityController<ActPreferences> clearLocalData(ActOrganizer act) throws Exception {
        shadowOf(act).clickMenuItem(R.id.menu_settings);
        org.robolectric.android.controller.ActivityController<ActPreferences> prefs =
                Robolectric.buildActivity(ActPreferences.class, shadowOf(act).getNextStartedActivity()).setup();
        PrefClearLocalData clear = (PrefClearLocalData) prefs.get().getPreferenceScreen().findPreference("prefClearLocalData");
        // onDialogClosed is protected in DialogPreference, so reflection calls it with true, as if
        // the user had confirmed, without showing the dialog.
        java.lang.reflect.Method closed = android.preference.DialogPreference.class.getDeclaredMethod("onDialogClosed", boolean.class);
        closed.setAccessible(true);
        closed.invoke(clear, true);
        return prefs;
    }
}
