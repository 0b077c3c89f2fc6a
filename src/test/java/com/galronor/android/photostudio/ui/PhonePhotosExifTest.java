package com.galronor.android.photostudio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.FileData;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone's photos take their date and orientation from their Exif data. */
@RunWith(RobolectricTestRunner.class)
public class PhonePhotosExifTest {

    @Test public void cameraPhotoIsDatedWhenTakenAndTurnedUpright() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // taken 2021-06-15 (Exif) but copied today; a plain photo last changed in 2022
        StartTest.photo(dcim, "plain.jpg").setLastModified(1641038400000L);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("camera.jpg")) {
            Files.copy(in, new File(dcim, "camera.jpg").toPath());
        }

        ActOrganizer act = StartTest.startOrganizer();
        FragDisk page = StartTest.currentPage(act, act.mViewPager);
        List<FileData> files = page.getFileList();
        // newest first, by the dates the photos carry
        assertEquals("plain.jpg", files.get(0).name);
        assertEquals("camera.jpg", files.get(1).name);
        assertEquals(1623752430000L, files.get(1).timestamp, 24 * 3600 * 1000L);

        // the thumbnail stands upright as Exif orientation 6 says: the stored picture's blue
        // bottom-left quarter turns to the top left, its red top-left quarter to the top right
        long end = System.currentTimeMillis() + 10000;
        while (Globals.thumbCache.get(files.get(1)) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Bitmap thumb = Globals.thumbCache.get(files.get(1)).getBitmap();
        int topLeft = thumb.getPixel(4, 4), topRight = thumb.getPixel(thumb.getWidth() - 5, 4);
        assertTrue(Integer.toHexString(topLeft), Color.blue(topLeft) > Color.red(topLeft) + 60);
        assertTrue(Integer.toHexString(topRight), Color.red(topRight) > Color.blue(topRight) + 60);
    }
}
