/*
 * Tests the photo editor on the camera.jpg resource, which is copied into DCIM before each test. A
 * test opens the editor either through the organizer, the viewer and the viewer's edit menu item,
 * or with an ACTION_EDIT intent on the file. loaded() then waits for the picture and keeps a copy
 * of it as original. A filter is driven by clicking its strip child once to open it and again to
 * apply it, then waiting until the progress dialog fragment is gone. The shown bitmap is then
 * compared with original through pixel statistics: mean luma, luma spread, chroma, red minus blue,
 * green and row-wise edges. Save, save-as and delete go through dialog fragments and poll for a
 * toast or for finishing.
 */
package com.galronor.android.photostudio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.galronor.android.photostudio.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor on a camera JPEG of the phone's photos (320x240 stored, Exif orientation 6, so shown
 * 240x320), opened from the organizer's viewer or by another app's ACTION_EDIT.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private File photo;
    private ActEditor editor;
    private Bitmap original;

    /**
     * The copy in public DCIM is reachable both as one of the organizer's phone photos and through
     * a file Uri for ACTION_EDIT.
     */
    @Before public void cameraPhoto() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        photo = new File(dcim, "camera.jpg");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("camera.jpg")) {
            Files.copy(in, photo.toPath());
        }
    }

    /** What a filter must have done to the picture. */
    private interface Effect {
        /**
         * before is the copy taken by loaded(); after is the bitmap shown once the filter has been
         * applied.
         */
        boolean seen(Bitmap before, Bitmap after);
    }

    @Test public void filtersOfTheStripChangeThePictureAsTheySayAndRevert() throws Exception {
        openFromEditIntent();
        // position in the strip (ActEditor.initFilters), slider value, name, what the result shows
        Object[][] strip = {
            {5, 80, "exposure", (Effect)(b, a) -> luma(a) > luma(b) + 20},
            {6, 100, "contrast", (Effect)(b, a) -> spread(a) > spread(b) + 5},
            {11, 100, "saturation", (Effect)(b, a) -> chroma(a) > chroma(b) + 20},
            {10, 100, "vibrance", (Effect)(b, a) -> chroma(a) > chroma(b) + 20},
            {3, 100, "temperature", (Effect)(b, a) -> redOverBlue(a) > redOverBlue(b) + 20},
            {4, 100, "tint", (Effect)(b, a) -> green(a) < green(b) - 20},
            {7, 100, "lights", (Effect)(b, a) -> change(b, a, 190, 256) > 5 && change(b, a, 0, 60) < 2},
            {8, 100, "shadows", (Effect)(b, a) -> lifted(b, a, 0, 60) > 5 && change(b, a, 200, 256) < 2},
            {13, 100, "sharpen", (Effect)(b, a) -> edges(a) > edges(b) * 1.3},
            {9, 100, "clarity", (Effect)(b, a) -> edges(a) > edges(b) * 1.2},
            {12, 50, "grayscale", (Effect)(b, a) -> chroma(a) < 1 && chroma(b) > 50},
            {0, 100, "quick fix", (Effect)(b, a) -> chroma(a) > chroma(b) + 20 && edges(a) > edges(b)},
            {14, 100, "vignette", (Effect)(b, a) -> corner(a) < corner(b) - 20 && centre(a) > centre(b) - 3},
            {15, 50, "tilt-shift", (Effect)(b, a) -> Math.abs(luma(row(a, 0.45f)) - luma(row(b, 0.45f))) < 3 && luma(top(a)) > luma(top(b)) + 10},
            {16, 100, "circle blur", (Effect)(b, a) -> centre(a) == centre(b) && edges(top(a)) < edges(top(b))},
        };
        // Each strip entry gives the filter's child position, the slider value, a name and the
        // check on the result. For example, lights must move pixels that had luma 190 to 255 by
        // more than 5 on average, and move those under 60 by less than 2; shadows is the mirror
        // image. Tilt-shift must keep the row at 45% height within 3 and brighten the top eighth
        // by more than 10.
        for (Object[] f : strip) {
            // The first click only opens the filter. The slider is set while it is open, and the
            // second click in apply() runs it.
            openFilter((Integer)f[0]);
            ((SeekBar)editor.findViewById(R.id.editor_slider)).setProgress((Integer)f[1]);
            Bitmap out = apply((Integer)f[0]);
            // The failure message carries the statistics before and after, so a missed threshold
            // shows by how much it was missed.
            assertTrue(f[2] + ": " + stats(original) + " -> " + stats(out), ((Effect)f[3]).seen(original, out));
            revert();
            // Revert must bring back the exact pixels, not just similar statistics, before the
            // next filter runs on them.
            assertTrue("reverted after " + f[2], same(original, shown()));
        }
    }

    @Test public void quickFiltersEachChangeThePicture() throws Exception {
        openFromEditIntent();
        ViewGroup quick = editor.findViewById(R.id.editor_quick_filters);
        // There are 19 quick filters. Each round reopens filter 1, because the previous round
        // ended with a revert.
        assertEquals(19, quick.getChildCount());
        for (int i = 0; i < quick.getChildCount(); i++) {
            openFilter(1);
            quick.getChildAt(i).performClick();
            Bitmap out = apply(1);
            String name = ((TextView)quick.getChildAt(i).findViewById(R.id.filter_name)).getText().toString();
            assertFalse(name, same(original, out));
            revert();
        }
    }

    @Test public void cropCutsToTheChosenRatio() throws Exception {
        openFromEditIntent();
        openFilter(2);
        editor.findViewById(R.id.editor_crop_1).performClick();
        // editor_crop_1 is the square ratio, so the result must have equal width and height.
        Bitmap out = apply(2);
        // the square the reticule shows, centred on the picture (to a pixel)
        assertEquals(out.getWidth(), out.getHeight());
        assertTrue(out.getWidth() < original.getWidth());
        // Nine origins within one pixel of the centred position are tried. A square of side w on
        // the 240x320 picture is expected at ((240 - w) / 2, (320 - w) / 2), give or take
        // rounding.
        boolean cut = false;
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
                cut |= same(Bitmap.createBitmap(original, (original.getWidth() - out.getWidth()) / 2 + dx,
                        (original.getHeight() - out.getHeight()) / 2 + dy, out.getWidth(), out.getHeight()), out);
        assertTrue(cut);
    }

    @Test public void firstTapOnTheCheckedRatioTurnsIt() throws Exception {
        openFromEditIntent();
        openFilter(2); // crop opens at 4:3
        TextView ratio = editor.findViewById(R.id.editor_crop_2);
        assertEquals("4:3", ratio.getText().toString());
        // Tapping the ratio that is already checked flips it from 4:3 to 3:4 instead of leaving it
        // as it was.
        ratio.performClick();
        assertEquals("3:4", ratio.getText().toString());
        Bitmap out = apply(2);
        // 3:4 is 0.75, allowed to be off by 0.02 through rounding of the pixel sizes.
        assertEquals(3f / 4, (float)out.getWidth() / out.getHeight(), 0.02);
    }

    @Test public void resizeToACustomSizeKeepsTheRatio() throws Exception {
        openFromEditIntent();
        openFilter(17);
        editor.findViewById(R.id.editor_size_custom).performClick();
        AlertDialog size = dialog("resize_dialog_fragment");
        EditText width = size.findViewById(R.id.resize_width);
        // Width has the focus, so typing there drives the height field and not the other way
        // round.
        width.requestFocus();
        width.setText("120");
        // The height keeps the 240x320 ratio: 120 * 320 / 240 = 160.
        assertEquals("160", ((EditText)size.findViewById(R.id.resize_height)).getText().toString());
        press(size, AlertDialog.BUTTON_POSITIVE);
        Bitmap out = apply(17);
        assertEquals(120, out.getWidth());
        assertEquals(160, out.getHeight());
        assertEquals(luma(original), luma(out), 3);
        // At half scale, original pixel (30, 40) lands at (15, 20). The packed colour ints are
        // compared as numbers, with a delta of 0x0f0f0f.
        assertEquals(original.getPixel(30, 40), out.getPixel(15, 20), 0x0f0f0f);
    }

    @Test public void saveWritesTheEditOverThePhotoKeepingItsExif() throws Exception {
        openFromViewer();
        // Exposure at 80, the same setting the strip test checks for brightening.
        openFilter(5);
        ((SeekBar)editor.findViewById(R.id.editor_slider)).setProgress(80);
        apply(5);
        shadowOf(editor).clickMenuItem(R.id.editor_save);
        // Positive confirms the save over the existing file.
        press(dialog("simple_dialog_fragment"), AlertDialog.BUTTON_POSITIVE);
        until(() -> editor.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));

        // upright pixels, brighter, under the tag that says so; date, camera and a new thumbnail kept
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        // The saved file is compared with the upright 240x320 that was shown, even though the
        // camera stored 320x240.
        assertEquals(original.getWidth(), saved.getWidth());
        assertEquals(original.getHeight(), saved.getHeight());
        assertTrue(luma(saved) > luma(original) + 20);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The orientation tag becomes normal because the saved pixels are already upright; keeping
        // tag 6 would rotate them a second time.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("2021:06:15 10:20:30", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals("Acme Z5", exif.getAttribute(ExifInterface.TAG_MODEL));
        Bitmap thumb = exif.getThumbnailBitmap();
        // The rebuilt Exif thumbnail is 120 high and must carry the same brightening.
        assertEquals(120, thumb.getHeight());
        assertTrue(luma(thumb) > luma(original) + 20);
    }

    @Test public void saveAsWritesANewFileInTheChosenFolder() throws Exception {
        File edited = new File(Environment.getExternalStorageDirectory(), "Edited");
        edited.mkdirs();
        openFromEditIntent();
        // Grayscale is applied at its default slider value, without setting the slider.
        openFilter(12);
        apply(12);
        shadowOf(editor).clickMenuItem(R.id.editor_save_as);
        AlertDialog folders = dialog("get_dir_dialog");
        // Runs pending main-thread work so the folder dialog has laid out its list.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = folders.findViewById(R.id.getdir_list);
        // The local disk's group row is looked up only once that disk is mounted.
        until(() -> ZPS.diskArray.diskLocal.isMounted());
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the group row makes its folder rows appear; the next line polls for the
        // "Edited" row among them.
        row(list, R.id.drawer_group_name, "Local: robolectric").performClick();
        until(() -> row(list, R.id.drawer_item_name, "Edited") != null);
        row(list, R.id.drawer_item_name, "Edited").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press(folders, AlertDialog.BUTTON_POSITIVE);
        until(() -> editor.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));

        // a gray copy there, the photo as it was
        File copy = new File(edited, "camera.jpg");
        assertTrue(copy.exists());
        Bitmap saved = BitmapFactory.decodeFile(copy.getPath());
        assertEquals(original.getWidth(), saved.getWidth());
        // The limit is 3, not the strip test's 1, leaving room for colour that JPEG coding adds to
        // the gray copy.
        assertTrue(chroma(saved) < 3);
        assertEquals("2021:06:15 10:20:30", new ExifInterface(copy.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        // The source photo keeps Exif orientation 6 (ROTATE_90), so save-as did not rewrite it.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test public void deleteRemovesThePhotoAndCloses() throws Exception {
        openFromViewer();
        shadowOf(editor).clickMenuItem(R.id.editor_delete);
        press(dialog("simple_dialog_fragment"), AlertDialog.BUTTON_POSITIVE);
        // The editor finishes only after the delete has been confirmed.
        until(editor::isFinishing);
        assertFalse(photo.exists());
    }

    /** The visible row of the list whose text view shows the text. */
    private static TextView row(ViewGroup list, int textId, String text) {
        // Only the laid-out children are searched. When no child matches, null is returned, which
        // the until polls treat as not yet.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && t.getText().toString().equals(text)) return t;
        }
        return null;
    }

    /** The organizer's phone photos, a tap on the photo, and the viewer's edit button. */
    private void openFromViewer() throws Exception {
        ActOrganizer organizer = StartTest.startOrganizer();
        AbsListView files = StartTest.currentPage(organizer, organizer.mViewPager).getView().findViewById(R.id.disk_grid);
        files.performItemClick(null, 0, 0);
        // The viewer is built from the intent the organizer started for the tapped photo.
        ActViewer viewer = Robolectric.buildActivity(ActViewer.class, shadowOf(organizer).getNextStartedActivity()).setup().get();
        StartTest.idle();
        // The options menu is built by hand, then created, prepared and selected in turn, so the
        // viewer handles the edit item as it would from its own menu.
        Menu menu = new MenuBuilder(viewer);
        viewer.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        viewer.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        viewer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.viewer_edit));
        editor = Robolectric.buildActivity(ActEditor.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        loaded();
    }

    private static void until(Callable<Boolean> done) throws Exception {
        StartTest.until(done, 20000);
    }

    private void openFromEditIntent() throws Exception {
        Intent edit = new Intent(Intent.ACTION_EDIT, Uri.fromFile(photo));
        editor = Robolectric.buildActivity(ActEditor.class, edit).setup().get();
        loaded();
    }

    private void loaded() throws Exception {
        // the full bitmap is ready and the picture (no placeholder) is shown
        until(() -> editor.findViewById(R.id.editor_filters_scrollview).getVisibility() == View.VISIBLE
                && ((ImageView)editor.findViewById(R.id.editor_image)).getDrawable() instanceof BitmapDrawable);
        // An ARGB_8888 copy is kept, because the shown bitmap object is replaced or changed by
        // later edits.
        original = shown().copy(Bitmap.Config.ARGB_8888, false);
    }

    private Bitmap shown() {
        return ((BitmapDrawable)((ImageView)editor.findViewById(R.id.editor_image)).getDrawable()).getBitmap();
    }

    private void openFilter(int position) {
        ((ViewGroup)editor.findViewById(R.id.editor_filters)).getChildAt(position).performClick();
        // Idles the main looper so the filter's panel is open before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The second click on the open filter applies it; the editor then shows the result. */
    private Bitmap apply(int position) throws Exception {
        ((ViewGroup)editor.findViewById(R.id.editor_filters)).getChildAt(position).performClick();
        // The result is read only after the progress dialog fragment is gone.
        untilNoProgress();
        return shown();
    }

    private void revert() throws Exception {
        shadowOf(editor).clickMenuItem(R.id.editor_revert);
        untilNoProgress();
    }

    private AlertDialog dialog(String tag) {
        // Runs pending fragment transactions, so a dialog that was just shown can be found by its
        // tag.
        editor.getFragmentManager().executePendingTransactions();
        return (AlertDialog)((DialogFragment)editor.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void untilNoProgress() throws Exception {
        until(() -> {
            // Executed on every poll, so a removed progress fragment is no longer found.
            editor.getFragmentManager().executePendingTransactions();
            return editor.getFragmentManager().findFragmentByTag("progress_dialog_fragment") == null;
        });
    }

    private static boolean same(Bitmap a, Bitmap b) {
        // Sizes are compared first, so pixel arrays of different lengths never need comparing.
        return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && java.util.Arrays.equals(pixels(a), pixels(b));
    }

    private static String stats(Bitmap b) {
        return String.format("%dx%d luma %.1f spread %.1f chroma %.1f r-b %.1f green %.1f edges %.2f",
                b.getWidth(), b.getHeight(), luma(b), spread(b), chroma(b), redOverBlue(b), green(b), edges(b));
    }

    private static double luma(int c) {
        // The weights 0.299, 0.587 and 0.114 add up to 1, so white gives 255 and black 0.
        return 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
    }

    private static double luma(Bitmap b) {
        double sum = 0;
        for (int c : pixels(b)) sum += luma(c);
        return sum / (b.getWidth() * b.getHeight());
    }

    private static double spread(Bitmap b) {
        double mean = luma(b), sq = 0;
        for (int c : pixels(b)) sq += (luma(c) - mean) * (luma(c) - mean);
        // The population standard deviation of luma around its mean; a flat picture gives 0.
        return Math.sqrt(sq / (b.getWidth() * b.getHeight()));
    }

    private static double chroma(Bitmap b) {
        double sum = 0;
        for (int c : pixels(b))
            sum += Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))) - Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
        // This is the mean of max minus min channel: 0 for any gray pixel, 255 for pure red.
        return sum / (b.getWidth() * b.getHeight());
    }

    private static double redOverBlue(Bitmap b) {
        double sum = 0;
        // Positive when red outweighs blue, so a warmer temperature raises it.
        for (int c : pixels(b)) sum += Color.red(c) - Color.blue(c);
        return sum / (b.getWidth() * b.getHeight());
    }

    private static double green(Bitmap b) {
        double sum = 0;
        for (int c : pixels(b)) sum += Color.green(c);
        return sum / (b.getWidth() * b.getHeight());
    }

    /** Mean luma step between neighbours in a row. */
    private static double edges(Bitmap b) {
        int[] p = pixels(b);
        double sum = 0;
        // Indices that are a multiple of the width are the first pixel of a row, so no pair
        // crosses a row end; a width of 240 gives 239 pairs per row. The sum is still divided by
        // all pixels.
        for (int i = 1; i < p.length; i++)
            if (i % b.getWidth() != 0) sum += Math.abs(luma(p[i]) - luma(p[i - 1]));
        return sum / p.length;
    }

    /** Mean luma change of the pixels whose luma was in [lo, hi) before; lifted keeps the sign. */
    private static double change(Bitmap before, Bitmap after, int lo, int hi) {
        return Math.abs(lifted(before, after, lo, hi));
    }

    private static double lifted(Bitmap before, Bitmap after, int lo, int hi) {
        int[] b = pixels(before), a = pixels(after);
        double sum = 0;
        int n = 0;
        for (int i = 0; i < b.length; i++)
            if (luma(b[i]) >= lo && luma(b[i]) < hi) {
                sum += luma(a[i]) - luma(b[i]);
                n++;
            }
        // When no pixel had luma in [lo, hi), n is 0 and the result is NaN. That makes every
        // comparison in an Effect false.
        return sum / n;
    }

    private static Bitmap row(Bitmap b, float at) {
        // A one-pixel-high row at the given fraction of the height; 0.45 of 320 rounds to row 144.
        return Bitmap.createBitmap(b, 0, Math.round(at * b.getHeight()), b.getWidth(), 1);
    }

    private static Bitmap top(Bitmap b) {
        // The top eighth of the picture, which is 40 rows of 320.
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight() / 8);
    }

    private static double corner(Bitmap b) {
        // The top-left tenth in each direction, 24x32 on a 240x320 picture.
        return luma(Bitmap.createBitmap(b, 0, 0, b.getWidth() / 10, b.getHeight() / 10));
    }

    private static double centre(Bitmap b) {
        // A 10x10 block starting at (w / 2 - 5, h / 2 - 5), which is (115, 155) on a 240x320
        // picture.
        return luma(Bitmap.createBitmap(b, b.getWidth() / 2 - 5, b.getHeight() / 2 - 5, 10, 10));
    }

    private static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        // The pixels are laid out row by row, with a stride equal to the width.
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

}
