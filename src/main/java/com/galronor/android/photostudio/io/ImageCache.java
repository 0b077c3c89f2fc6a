/*
 * Keeps decoded bitmaps in an LruCache keyed by absolute file path. The key comes from either each
 * entry's thumbnail file or its backing file, chosen once at construction. put, get and invalidate
 * all build keys the same way, so their entries match.
 */
package com.galronor.android.photostudio.io;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.io.File;

public class ImageCache {
	/**
	 * The limit is in bytes, because sizeOf returns each bitmap's byte count. At 4 bytes per
	 * pixel, a 1000 x 1000 bitmap takes 4,000,000 of the 8,388,608 bytes.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024 * 1024 * 8;
	public static Drawable thumbDir, thumbDirCloud, thumbDirEmpty,
			thumbDownloading, thumbError, thumbLoading;
	private LruCache<String, BitmapDrawable> lruCache;
	private boolean forThumbs = false;

	public ImageCache(boolean forThumbs) {
		this.forThumbs = forThumbs;
		this.lruCache = new LruCache<String, BitmapDrawable>(DEFAULT_CACHE_SIZE) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				return value.getBitmap().getByteCount();
			}
		};
	}

	public void put(Disk.FileData fd, BitmapDrawable value) {
		lruCache.put((forThumbs ? fd.thumbFile : fd.backingFile)
				.getAbsolutePath(), value);
	}

	public BitmapDrawable get(Disk.FileData fd) {
		File file = forThumbs ? fd.thumbFile : fd.backingFile;
		// A FileData without the selected file counts as a miss, not an error.
		return (file == null) ? null : lruCache.get(file.getAbsolutePath());
	}

	void invalidate(Disk.FileData fd) {
		File file = forThumbs ? fd.thumbFile : fd.backingFile;
		if (file != null)
			lruCache.remove(file.getAbsolutePath());
	}

	void invalidate(File file) {
		lruCache.remove(file.getAbsolutePath());
	}
}
