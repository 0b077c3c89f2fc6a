/*
 * Drives the photo viewer under Robolectric, reaching it either by a tap on a file in the
 * organizer's grid, whose recorded intent then builds an ActViewer, or by building ActViewer
 * straight from a VIEW or SEND intent. Test photos are JPEGs written into the emulated DCIM folder
 * or a temporary folder, made of flat colours so that one sampled pixel tells which photo a view
 * shows. Gestures are MotionEvents built with explicit times, and the main looper is pumped after
 * each step through StartTest.idle or settle. The fields org, viewer and pager are filled in by
 * openFromOrganizer, tap and open, and are read by the menu helpers and assertions that follow.
 */
package com.galronor.android.photostudio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.ui.ZoomImageView;
import com.galronor.android.photostudio.R;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.facebook.FacebookAccount;

/** The viewer's jobs, each from a tap on a photo in the organizer, or from another app's intent. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * Both colours are fully opaque ARGB ints; BLUE is the same value StartTest.photo paints, so
     * its a.jpg and b.jpg compare as BLUE.
     */
    static final int BLUE = 0xff3366cc, RED = 0xffcc3333;

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; files kept here stay
     * outside DCIM, so the organizer does not list them.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Files written here before startOrganizer runs show up in the grid of the organizer's current
     * disk page.
     */
    File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    /**
     * Must be started before tap or tapFile, which both read it.
     */
    ActOrganizer org;
    /**
     * Replaced each time open builds a viewer from an intent.
     */
    ActViewer viewer;
    /**
     * Looked up again after each open; page() and the swipe gestures act on it.
     */
    ZoomViewPager pager;

    /** The organizer over the phone's photos a.jpg, b.jpg (blue) and any put there before; a tap on one opens the viewer. */
    void openFromOrganizer(String name) throws Exception {
        // Both blue photos are written on every call, so the organizer lists at least two files
        // besides anything else the test put into DCIM.
        StartTest.photo(dcim, "a.jpg");
        StartTest.photo(dcim, "b.jpg");
        // startOrganizer idles before it returns, so the grid already holds its rows when tapFile
        // searches it.
        org = StartTest.startOrganizer();
        tap(name);
    }

    void tap(String name) {
        // The click makes the organizer start an activity, which Robolectric only records; the
        // recorded intent is taken and handed to open.
        tapFile(name);
        open(shadowOf(org).getNextStartedActivity());
    }

    void tapFile(String name) {
        // Only the grid of the page the pager shows is searched, and every row whose FileData name
        // matches is clicked; a name that is absent clicks nothing.
        AbsListView files = StartTest.currentPage(org, org.mViewPager).getView().findViewById(R.id.disk_grid);
        for (int i = 0; i < files.getCount(); i++)
            if (((FileData) files.getItemAtPosition(i)).name.equals(name))
                files.performItemClick(null, i, 0);
        // Idling lets the click's work, including any worker threads, finish before the started
        // intent is read.
        StartTest.idle();
    }

    void open(Intent intent) {
        // setup runs the activity through create, start and resume and makes it visible, so the
        // pager has been laid out once the idle after it lets loading finish.
        viewer = Robolectric.buildActivity(ActViewer.class, intent).setup().get();
        StartTest.idle();
        pager = viewer.findViewById(R.id.viewer_pager);
    }

    /** The action bar's menu, built as the window builds it. */
    Menu menu() {
        // onCreatePanelMenu inflates the items and onPreparePanel then sets them up for the photo
        // shown, the order the window itself follows.
        Menu menu = new MenuBuilder(viewer);
        viewer.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        viewer.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    void tapMenu(int id) {
        // A fresh menu is built for every tap, so the item found always matches the page shown at
        // that moment.
        viewer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(id));
        StartTest.idle();
    }

    /** Lets animations run to their end. */
    static void settle() {
        // idleFor moves the looper's clock one second ahead, running callbacks posted with delays
        // such as animation frames; StartTest.idle then drains whatever they queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StartTest.idle();
    }

    FilePage page() {
        // Asks the adapter for the FilePage at the pager's current index.
        return ((ActViewer.FilePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /** A JPEG in dir, its left half one colour and its right half another. */
    static File photo(File dir, String name, int w, int h, int left, int right) throws Exception {
        // Pixels are row-major, so index i lies in column i % w; for w = 8, columns 0 to 3 take
        // left and 4 to 7 take right, and with an odd width the extra middle column goes to right.
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++)
            px[i] = i % w < w / 2 ? left : right;
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Quality 95 keeps the decoded colours close to the inputs, within assertColour's
            // margin of 7 per channel.
            Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    static String text(View v, int id) {
        // The cast is unchecked; id must name a TextView inside v.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The middle pixel of the image an image view holds. */
    static int held(ImageView v) {
        // Expects a BitmapDrawable; for an 8×6 image the pixel read is the one at (4, 3).
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The middle pixel of what a view draws. */
    static int drawn(View v) {
        // Drawing the view at its laid-out size into an offscreen bitmap captures its current zoom
        // and scroll, which held, reading the source bitmap, cannot show.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }

    static void assertColour(int expected, int actual) {
        // Shifts 0, 8, 16 and 24 pick the blue, green, red and alpha bytes; any byte off by 8 or
        // more fails, leaving room for JPEG rounding, and the message is the actual colour in hex.
        for (int shift = 0; shift < 32; shift += 8)
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 8);
    }

    /** A touch event at time t with one point per pair of coordinates. */
    static void touch(View v, long t, int action, float... xy) {
        // Coordinates come as x, y pairs, so xy.length / 2 pointers, each given its index as
        // pointer id.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Down time is 0 and event time t, x and y precision are 1, and meta state, buttons,
        // device, edge flags, source and flags are all 0; dispatchTouchEvent routes it through the
        // view and its children as input would.
        v.dispatchTouchEvent(MotionEvent.obtain(0, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void showsThePhotoFullScreen() throws Exception {
        // The one red photo among blue ones, so the colour tells whether its page is shown.
        photo(dcim, "red.jpg", 8, 6, RED, RED);
        openFromOrganizer("red.jpg");
        assertEquals("red.jpg", page().getFile().name);
        assertEquals(pager.getWidth(), page().mImageView.getWidth());
        assertEquals(pager.getHeight(), page().mImageView.getHeight());
        assertColour(RED, held(page().mImageView));
    }

    @Test
    public void swipesToTheNextAndBack() throws Exception {
        photo(dcim, "red.jpg", 8, 6, RED, RED);
        openFromOrganizer("red.jpg");
        // next is always an existing neighbour: index 1 when red.jpg is first, otherwise the one
        // before it.
        int first = pager.getCurrentItem(), next = first == 0 ? 1 : first - 1;
        for (int to : new int[] {next, first}) {
            // a finger drawn across the page, towards the page to come
            float from = to > pager.getCurrentItem() ? 280 : 40, by = to > pager.getCurrentItem() ? -20 : 20;
            long t = SystemClock.uptimeMillis();
            touch(pager, t, MotionEvent.ACTION_DOWN, from, 200);
            for (int i = 1; i <= 12; i++)
                touch(pager, t += 10, MotionEvent.ACTION_MOVE, from + i * by, 200);
            touch(pager, t += 10, MotionEvent.ACTION_UP, from + 12 * by, 200);
            settle();
            assertEquals(to, pager.getCurrentItem());
            // Every page but red.jpg's holds a blue photo.
            assertColour(to == first ? RED : BLUE, held(page().mImageView));
        }
    }

    @Test
    public void pinchShowsTheThumbnailStripAndATapOpensOne() throws Exception {
        openFromOrganizer("a.jpg");
        ImageView img = page().mImageView;
        long t = 1000;
        touch(img, t, MotionEvent.ACTION_DOWN, 40, 40);
        // The second finger's index goes into the action's pointer-index bits; the two moves bring
        // the points from (40,40) and (280,374) to (80,100) and (240,314), a pinch inwards.
        touch(img, t += 20, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 40, 40, 280, 374);
        touch(img, t += 20, MotionEvent.ACTION_MOVE, 50, 54, 270, 360);
        touch(img, t += 20, MotionEvent.ACTION_MOVE, 80, 100, 240, 314);
        settle();
        ResizableGallery gallery = viewer.findViewById(R.id.viewer_gallery);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(View.GONE, pager.getVisibility());
        // Only a.jpg and b.jpg are in DCIM here, so the strip holds two thumbnails, both blue.
        assertEquals(2, gallery.getChildCount());
        for (int i = 0; i < 2; i++)
            assertColour(BLUE, held((ImageView) gallery.getChildAt(i).findViewById(R.id.file_image)));

        // With two items, 1 minus the selected position gives the other one: 0 becomes 1 and 1
        // becomes 0.
        int other = 1 - gallery.getSelectedItemPosition();
        gallery.setSelection(other);
        gallery.performItemClick(gallery.getSelectedView(), other, 0);
        settle();
        assertEquals(View.GONE, gallery.getVisibility());
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(other, pager.getCurrentItem());
    }

    @Test
    public void doubleTapZoomsAndADragPans() throws Exception {
        // larger than the screen: red left half, blue right half
        photo(dcim, "big.jpg", 1600, 1200, RED, BLUE);
        // Two down-up pairs at (140, 207), 60 ms apart, make a double tap on the 1600×1200 photo;
        // canScroll turning true is how the test sees the zoom, with red under the view's middle.
        openFromOrganizer("big.jpg");
        ZoomImageView img = page().mImageView;
        long t = 1000;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            touch(img, t += 60, action, 140, 207);
        StartTest.idle();
        assertTrue(img.canScroll());
        assertColour(RED, drawn(img));

        // slow, so that it ends without a fling
        touch(img, t += 1000, MotionEvent.ACTION_DOWN, 260, 207);
        // The finger moves from x 255 to 60 in 5-pixel steps 200 ms apart, a leftward pan that
        // brings the blue right half under the middle.
        for (int x = 255; x >= 60; x -= 5)
            touch(img, t += 200, MotionEvent.ACTION_MOVE, x, 207);
        touch(img, t += 200, MotionEvent.ACTION_UP, 60, 207);
        StartTest.idle();
        assertColour(BLUE, drawn(img));
    }

    @Test
    public void tapOnTheHandleOpensTheExifPanel() throws Exception {
        // An 8×6 plain JPEG gets a camera model in the TIFF root directory and an original-date
        // tag in the EXIF directory; the lossless rewrite leaves the pixels alone, which is why
        // the panel still reports 8x6.
        File plain = StartTest.photo(tmp.getRoot(), "plain.jpg");
        TiffOutputSet exif = new TiffOutputSet();
        exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_MODEL, "Test Camera");
        exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2015:06:01 12:30:00");
        try (FileOutputStream out = new FileOutputStream(new File(dcim, "exif.jpg"))) {
            new ExifRewriter().updateExifMetadataLossless(plain, out, exif);
        }
        openFromOrganizer("exif.jpg");
        settle();
        ExifRelativeLayout layout = page().getLayout();
        View overlay = layout.findViewById(R.id.file_overlay), handle = layout.findViewById(R.id.file_description);
        // Before the tap only the handle shows: the overlay's top sits one handle height above the
        // layout's bottom, exactly, as the delta of 0 demands.
        assertEquals(layout.getHeight() - handle.getHeight(), overlay.getY(), 0);

        // The tap lands in the middle of the handle; after settle the whole overlay is on screen,
        // its top at layout height minus overlay height.
        float y = overlay.getY() + handle.getHeight() / 2f;
        touch(layout, 1000, MotionEvent.ACTION_DOWN, 160, y);
        touch(layout, 1050, MotionEvent.ACTION_UP, 160, y);
        settle();
        assertEquals(layout.getHeight() - overlay.getHeight(), overlay.getY(), 0);
        assertEquals("Test Camera", text(layout, R.id.exif_camera));
        // The panel shows the tag's date part with hyphens and its time part in a separate field.
        assertEquals("2015-06-01", text(layout, R.id.exif_date).trim());
        assertEquals("12:30:00", text(layout, R.id.exif_time));
        assertEquals("8x6", text(layout, R.id.exif_resolution));
    }

    @Test
    public void sharesTheShownPhoto() throws Exception {
        openFromOrganizer("a.jpg");
        Menu menu = menu();
        // the share button lists the apps that take a photo (here the viewer itself); pick the first
        menu.performIdentifierAction(R.id.viewer_share, 0);
        menu.findItem(R.id.viewer_share).getSubMenu().performIdentifierAction(0, 0);
        // Robolectric records the started activity instead of launching it, so the SEND intent can
        // be read back.
        Intent sent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.fromFile(new File(dcim, "a.jpg")), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deletesThePhotoAfterConfirm() throws Exception {
        openFromOrganizer("a.jpg");
        tapMenu(R.id.viewer_delete);
        // The confirmation is a DialogFragment under the tag "simple_dialog_fragment"; its
        // positive button carries out the delete.
        AlertDialog confirm = (AlertDialog) ((DialogFragment) viewer.getFragmentManager().findFragmentByTag("simple_dialog_fragment")).getDialog();
        assertEquals(viewer.getString(R.string.viewer_delete_confirm), text(confirm.getWindow().getDecorView(), R.id.simple_dialog_text));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartTest.idle();
        assertFalse(new File(dcim, "a.jpg").exists());
        // The pager's list drops to the one photo left, b.jpg.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("b.jpg", page().getFile().name);
    }

    @Test
    public void opensSettings() throws Exception {
        openFromOrganizer("a.jpg");
        tapMenu(R.id.viewer_settings);
        Intent settings = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ActPreferences.class.getName(), settings.getComponent().getClassName());
        // isFinishing being false means the settings screen accepted the intent and stayed open.
        assertFalse(Robolectric.buildActivity(ActPreferences.class, settings).setup().get().isFinishing());
    }

    @Test
    public void editOpensTheEditorOnThisPhoto() throws Exception {
        photo(dcim, "red.jpg", 8, 6, RED, RED);
        openFromOrganizer("red.jpg");
        tapMenu(R.id.viewer_edit);
        // The editor is built from the intent the viewer started, and its image must hold the red
        // photo.
        ActEditor editor = Robolectric.buildActivity(ActEditor.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        StartTest.idle();
        assertColour(RED, held((ImageView) editor.findViewById(R.id.editor_image)));
    }

    @Test
    public void editAfterARotateOpensTheEditorOnTheShownPhoto() throws Exception {
        // red.jpg the newest, first in the list; b.jpg (blue) second, before and after it is turned
        photo(dcim, "red.jpg", 8, 6, RED, RED).setLastModified(System.currentTimeMillis() + 86400000L);
        // Unlike openFromOrganizer, no a.jpg is written here, so index 1 is b.jpg; the 86400000 ms
        // added to red.jpg's time is one day.
        StartTest.photo(dcim, "b.jpg");
        org = StartTest.startOrganizer();
        tap("red.jpg");
        pager.setCurrentItem(1);
        settle();
        tapMenu(R.id.viewer_rotate_right); // the rotation reloads the viewer's list
        // The pager must still be on b.jpg after the reload, so the edit that follows opens the
        // turned photo and not the one tapped first.
        assertEquals("b.jpg", page().getFile().name);
        tapMenu(R.id.viewer_edit);
        ActEditor editor = Robolectric.buildActivity(ActEditor.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        StartTest.idle();
        assertColour(BLUE, held((ImageView) editor.findViewById(R.id.editor_image)));
    }

    @Test
    public void upReturnsToTheOrganizer() throws Exception {
        openFromOrganizer("a.jpg");
        // android.R.id.home is the action bar's Up item.
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ActOrganizer.class.getName(), up.getComponent().getClassName());
        // The flags are compared whole, so Up must set CLEAR_TOP and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void opensAFileAnotherAppViews() throws Exception {
        // The file lies outside DCIM, so the viewer can find it only through the VIEW intent's
        // file URI.
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo(tmp.getRoot(), "mail.jpg", 8, 6, RED, RED))));
        assertEquals("mail.jpg", page().getFile().name);
        assertColour(RED, held(page().mImageView));
    }

    @Test
    public void opensAStreamAnotherAppSends() throws Exception {
        Uri stream = Uri.fromFile(photo(tmp.getRoot(), "chat.jpg", 8, 6, RED, RED));
        // Here the URI travels in EXTRA_STREAM with type image/jpeg rather than as the intent's
        // data.
        open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, stream));
        assertEquals("chat.jpg", page().getFile().name);
        assertColour(RED, held(page().mImageView));
    }

    @Test
    public void downloadsARemotePhotoFirst() throws Exception {
        photo(new File(tmp.getRoot(), "Holiday"), "beach.jpg", 8, 6, RED, RED);
        // albumsDir points at the temporary root holding the Holiday folder, and signInAnswer is
        // set before the organizer starts.
        FacebookAccount.albumsDir = tmp.getRoot();
        FacebookAccount.signInAnswer = FacebookAccount.GRANT;
        org = StartTest.startOrganizer();
        // The pager is moved to diskFacebook's index in allDisks; that page's login button is then
        // clicked.
        org.mViewPager.setCurrentItem(ZPS.diskArray.allDisks.indexOf(ZPS.diskArray.diskFacebook));
        StartTest.idle();
        StartTest.currentPage(org, org.mViewPager).getView().findViewById(R.id.disk_login).performClick();
        StartTest.idle();
        tapFile("Holiday");
        // The album's first entry starts out missing; after the tap it no longer is, and the
        // viewer's page holds that same FileData with its red pixels.
        FileData beach = StartTest.currentPage(org, org.mViewPager).getFileList().get(0);
        assertTrue(beach.isMissing());
        tap("beach.jpg");
        assertFalse(beach.isMissing());
        assertEquals(beach, page().getFile());
        assertColour(RED, held(page().mImageView));
    }
}
