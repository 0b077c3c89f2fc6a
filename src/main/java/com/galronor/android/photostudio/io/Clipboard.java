package com.galronor.android.photostudio.io;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * The FileManager clipboard entity
 */
public class Clipboard {
	/** The clipboard operation - copy */
	public static final int	OP_COPY = 0;
	/** The clipboard operation - cut */
	public static final int	OP_CUT = 1;

	/**
	 * Null means empty. Each put replaces the whole entry, so only the latest put is held.
	 */
	private ClipboardData	mData = null;

	/**
	 * The clipboard data
	 */
	public class ClipboardData {
		/** Operation type */
		public int								type;
		/** The disk clipboard data is originated from */
		public Disk								disk;
		/** List of files and folders stored in clipboard */
		public Disk.FileList					files;
		/** Reference to handler to report files processing state to */
		public WeakReference<Handler>			handlerRef;
	}

	/**
	 * Returns current clipboard state
	 * @return true if currently empty, false otherwise
	 */
	public boolean isEmpty() {
		return (mData == null);
	}

	/**
	 * Sets the clipboard data
	 * @param type copy or move operation code (OP_COPY or OP_CUT)
	 * @param disk disk where the data is coming from
	 * @param files list of files to handle
	 * @param handler handler to report files processing state to
	 */
	public void put(int type, Disk disk, Disk.FileList files, Handler handler) {
		// A new object is built on every put, so a ClipboardData returned earlier by get() is not
		// changed by a later put.
		ClipboardData	clipdata = new ClipboardData();
		clipdata.type = type;
		clipdata.disk = disk;
		clipdata.files = files;
		// The handler is held weakly so a waiting clipboard entry does not keep it alive. Readers
		// of handlerRef must expect get() to return null.
		clipdata.handlerRef = new WeakReference<Handler>(handler);
		mData = clipdata;
	}

	/**
	 * Provides last data inserted to clipboard
	 * @return last data inserted to clipboard or null when empty
	 */
	public ClipboardData get() {
		return mData;
	}

	/**
	 * Clears current contents
	 */
	public void remove() {
		// Only the reference is dropped. The Disk and FileList it pointed to are left untouched.
		mData = null;
	}

}
