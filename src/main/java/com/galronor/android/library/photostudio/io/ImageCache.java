/*
 * Keeps decoded images in an LruCache keyed by the absolute path of either the thumbnail file or
 * the backing file, as chosen by forThumbs. Entry size is the bitmap's byte count, so the limit is
 * in bytes.
 */
package com.galronor.android.library.photostudio.io;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.galronor.android.library.photostudio.img.BitmapMemory;

import java.io.File;

public class ImageCache {

    /** Thumbnails used across disks. */
    public static Drawable thumbLoading, thumbDownloading, thumbError, thumbDir, thumbDirEmpty;

    private LruCache<String, ImageDrawable> lruCache;
    private boolean forThumbs = false;

    public ImageCache(boolean forThumbs, int cacheSize) {
        this.forThumbs = forThumbs;

        lruCache = new LruCache<String, ImageDrawable>(cacheSize) {

            @Override
            protected int sizeOf(String key, ImageDrawable image) {
                return image.getBitmap().getByteCount();
            }
        };
    }

    public ImageCache(boolean forThumbs) {
        // The default limit is 8 * 1024 * 1024 = 8,388,608 bytes of bitmap data.
        this(forThumbs, 8 * 1024 * 1024);
    }

    public void put(FileData fileData, ImageDrawable image) {
        // Each put subtracts the bitmap's bytes from BitmapMemory. Unlike get() and invalidate(),
        // put() needs the selected file to be non-null.
        BitmapMemory.sub(image.getBitmap().getByteCount(), "ImageCache.put()");
        lruCache.put(forThumbs ? fileData.thumbFile.getAbsolutePath() : fileData.backingFile.getAbsolutePath(), image);
    }

    public ImageDrawable get(FileData fileData) {
        final File key = forThumbs ? fileData.thumbFile : fileData.backingFile;
        return (key == null) ? null : lruCache.get(key.getAbsolutePath());
    }

    void invalidate(FileData fileData) {
        final File key = forThumbs ? fileData.thumbFile : fileData.backingFile;
        if (key != null) {
            lruCache.remove(key.getAbsolutePath());
        }
    }

    void invalidate(File file) {
        lruCache.remove(file.getAbsolutePath());
    }

    /**
     * Takes the raw key, so it must be given in the same absolute-path form the other methods use.
     */
    public void invalidate(String rid) {
        lruCache.remove(rid);
    }
}
