/*
 * Keeps the Android media store in step with file changes. fileChanged asks a
 * MediaScannerConnection to scan new or edited images, and fileRemoved deletes matching image and
 * thumbnail rows through the ContentResolver. The connection opens asynchronously in the
 * constructor, and fileChanged does nothing until the scanner client reports the connection.
 */
package com.galronor.android.library.photostudio.io;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaConnector {

	private ContentResolver mResolver;
	private MediaScannerClient mClient;
	private MediaScannerConnection mConnection;
	private boolean mConnected = false;

	public MediaConnector(Context context) {
		mResolver = context.getContentResolver();

		mClient = new MediaScannerClient();
		mConnection = new MediaScannerConnection(context, mClient);
		mConnection.connect();
	}

	public void fileChanged(File file) {
		// Calls made before onMediaScannerConnected runs are dropped, not queued.
		if (!mConnected)
			return;

		if (file.isDirectory()) {
			File[] files = file.listFiles(DiskLocal.mFileFilter);
			if (files == null)
				return;
			
			for (File f : files)
				fileChanged(f);

		} else
			mConnection.scanFile(file.getAbsolutePath(), "image/jpeg");
	}

	public void fileRemoved(File file) {
		// removes the file and everything below it from the media store
		String path = file.getAbsolutePath();
		// The second argument matches everything below the path. Backslash is escaped first so the
		// escapes added for % and _ are not doubled, so /a/b_c becomes /a/b\_c/%.
		String[] args = new String[] { path, path.replace("\\", "\\\\")
				.replace("%", "\\%").replace("_", "\\_") + "/%" };
			
		mResolver.delete(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media.DATA + " = ? OR " + MediaStore.Images.Media.DATA
						+ " LIKE ? ESCAPE '\\'",
				args);
		
		mResolver.delete(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Thumbnails.DATA + " = ? OR " + MediaStore.Images.Thumbnails.DATA
						+ " LIKE ? ESCAPE '\\'",
				args);
	}

	private class MediaScannerClient implements
			MediaScannerConnection.MediaScannerConnectionClient {
		public void onMediaScannerConnected() {
			mConnected = true;
		}

		public void onScanCompleted(String path, Uri uri) {
		}
	}
}
