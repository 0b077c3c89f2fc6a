package com.galronor.android.photostudio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.host.HostMediaStore;

import standin.account.AccountService;
import standin.zonerama.ZoneramaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the host makes ZPS from the manifest and opens the launcher ActOrganizer. Run alone
 * (README's start command) it prints what the launcher screen shows; -Dphotos=DIR copies DIR's
 * files into the phone's photos folder first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Builds the launcher screen as the host does, with the storage permission granted. */
    public static ActOrganizer startOrganizer() {
        return startOrganizer(null);
    }

    /** The same, started by this intent. */
    public static ActOrganizer startOrganizer(android.content.Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(HostMediaStore.class, android.provider.MediaStore.AUTHORITY);
        ActOrganizer act = Robolectric.buildActivity(ActOrganizer.class, intent).setup().get();
        idle();
        return act;
    }

    /** Lets the program's worker threads and the main looper finish what they were asked: runs the looper until it stays quiet a while. */
    public static void idle() {
        org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 5000;
        for (int quiet = 0; quiet < 40 && System.currentTimeMillis() < end; ) {
            quiet = main.isIdle() ? quiet + 1 : 0;
            main.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the main looper until done holds, failing after 10 s. */
    public static void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
        until(done, 10000);
    }

    /** Runs the main looper until done holds, failing after ms milliseconds. */
    public static void until(java.util.concurrent.Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static File photo(File dir, String name) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** The FragDisk of the page the pager shows. */
    public static FragDisk currentPage(ActOrganizer act, ViewPager pager) {
        for (android.app.Fragment f : act.getFragmentManager().getFragments())
            if (f instanceof FragDisk && f.getArguments().getInt("disk_idx") == pager.getCurrentItem())
                return (FragDisk) f;
        return null;
    }

    /** The texts of the visible rows of a list. */
    public static List<String> texts(AbsListView list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(textId);
            if (tv != null) out.add(tv.getText().toString());
        }
        return out;
    }

    @Test
    public void launcherShowsDisksDrawerAndPhotos() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String given = System.getProperty("photos");
        if (given != null) {
            for (File f : new File(given).listFiles())
                if (f.isFile()) java.nio.file.Files.copy(f.toPath(), new File(dcim, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } else {
            photo(dcim, "a.jpg");
            photo(dcim, "b.jpg");
        }

        AccountService za = AccountService.start(); // the Zoner Account service that the start's sign-in asks
        com.galronor.android.library.account.soap.ZaRequest.URI_ACCOUNT = za.accountUri();
        com.galronor.android.library.account.soap.ZaRequest.URI_POSTCARD = za.postcardUri();
        ZoneramaServer znrm = ZoneramaServer.start(java.nio.file.Files.createTempDirectory("zonerama").toFile(), za); // the Zonerama services
        com.galronor.android.photostudio.znrm.soap.ZnrmIO.URI_ACTIVESERVER = znrm.url("/activeserver.Android.txt");
        ActOrganizer act = startOrganizer();
        ViewPager pager = act.findViewById(R.id.org_pager);
        ExpandableListView drawer = act.findViewById(R.id.nav_list);
        FragDisk page = currentPage(act, pager);
        AbsListView files = page.getView().findViewById(R.id.disk_grid).getVisibility() == android.view.View.VISIBLE
                ? (AbsListView) page.getView().findViewById(R.id.disk_grid) : (AbsListView) page.getView().findViewById(R.id.disk_list);

        System.out.println("== " + act.getActionBar().getTitle() + " ==");
        System.out.println("Disk pages: " + ZPS.diskArray.allDisks + ", shown: " + pager.getCurrentItem());
        System.out.println("Drawer: " + texts(drawer, R.id.drawer_group_name));
        List<String> shown = texts(files, R.id.file_item_name);
        System.out.println("Files of the folder shown: " + shown);

        assertEquals(ZPS.diskArray.allDisks.size(), pager.getAdapter().getCount());
        assertTrue(shown.toString(), given != null || shown.containsAll(java.util.Arrays.asList("a.jpg", "b.jpg")));
    }
}
