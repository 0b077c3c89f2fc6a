/*
 * Uploads new camera photos in the background. When started with the upload extra, the service
 * starts one worker thread. The worker reads MediaStore images taken at or after a timestamp
 * stored in preferences and keeps readable files that sit in a camera-named folder or under a DCIM
 * path. It then logs in to and mounts the DiskZonerama disk, drops photos whose key the disk
 * already lists, and uploads the rest one at a time. After each successful upload it moves the
 * stored timestamp forward. mLock guards mRunning so that only one worker runs at a time. mIRQ
 * carries a stop request from the stop extra to the worker.
 */
package com.galronor.android.photostudio.znrm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.MediaStore;

import com.galronor.android.photostudio.R;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.DiskZonerama;
import com.galronor.android.photostudio.ui.ActOrganizer;
import com.galronor.android.photostudio.ui.ZPS;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TreeSet;

public class ZnrmUploadService extends Service
{
	/**
	 * Only the presence of these extras matters, not their values. onStartCommand checks the
	 * upload extra first, so an intent that carries both starts an upload.
	 */
	public static final String EXTRA_STOP = "stop";
	public static final String EXTRA_UPLOAD = "upload";

	/**
	 * NOT_PROGRESS is the foreground notification for progress and canceling. NOT_RESULT is the
	 * dismissable result notification, which is cancelled whenever progress is shown again.
	 */
	private static final int NOT_PROGRESS = 1;
	private static final int NOT_RESULT = 2;

	private NotificationManager mNM;

	/**
	 * Guards mRunning, which is set in onStartCommand and cleared when the worker ends, either
	 * normally or through the uncaught-exception handler.
	 */
	private Object mLock = new Object();
	private boolean mRunning = false;
	/**
	 * Volatile so the worker sees a stop request set on the main thread without taking mLock. It
	 * is reset to false before each new worker starts.
	 */
	private volatile boolean mIRQ = false;

	private static final String[] projection = new String[] { MediaStore.Images.Media.DISPLAY_NAME,
		MediaStore.Images.Media.DATE_TAKEN,
		MediaStore.Images.Media.DATA };
	/**
	 * ">=" means a photo taken exactly at the stored timestamp is listed again; the key check
	 * against the disk drops it if it was already uploaded.
	 */
	private static final String selection = MediaStore.Images.Media.DATE_TAKEN + " >= ?";
	/**
	 * Shared static array, filled with the stored timestamp at the start of each run.
	 */
	private static final String[] selectionArgs = new String[1];
	/**
	 * Ascending order lets the stored timestamp only move forward as each file succeeds. After a
	 * failure, the next run resumes from the last uploaded photo's timestamp.
	 */
	private static final String order = MediaStore.Images.Media.DATE_TAKEN + " ASC";

	/**
	 * One candidate photo. Its key joins timestamp, size and display name, e.g. 1500000000000,
	 * 204800 and IMG_1.jpg give "1500000000000_204800_IMG_1.jpg", which is compared with the keys
	 * the disk returns.
	 */
	private static class ToUpload
	{
		public long timestamp;
		public String name;
		public File file;
		public String key;

		ToUpload(final long timestamp, final long size, final String name, final File file)
		{
			this.timestamp = timestamp;
			this.name = name;
			this.file = file;

			StringBuilder sb = new StringBuilder();
			sb.append(timestamp).append('_').append(size).append('_').append(name);
			key = sb.toString();
		}
	}

	private class UploadRunnable implements Runnable {
		public void run() {
			runJob();
			// Runs on every return path of runJob, so the foreground notification is removed and a
			// later upload request can start a new worker.
			stopForeground(true);

			synchronized (mLock) {
				mRunning = false;
			}

		}

		private void runJob() {
			// query database
			final List<ToUpload> toUpload = new LinkedList<ToUpload>();

			// get query params
			final long lastTime = Globals.prefs.getLong("prefAutoUploadLast", 0);
			// The stored value is in the same millisecond units as DATE_TAKEN. A value of 0
			// selects every photo.
			selectionArgs[0] = Long.toString(lastTime);

			// query
			final Cursor cursor = MediaStore.Images.Media.query(Globals.ctx.getContentResolver(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				order);
			// A null cursor ends the run without touching the stored timestamp.
			if(cursor == null) return;

			// process query
			while(cursor.moveToNext())
			{
				final String name 		= cursor.getString(0);
				final long timestamp 	= cursor.getLong(1);
				final String path 		= cursor.getString(2);
				if(path == null) continue;

				// check file
				final File f = new File(path);
				// Missing, directory or unreadable entries are skipped.
				if(!f.exists() || f.isDirectory() || !f.canRead()) continue;

				// check parent folder name or DCIM path
				final String parentName = f.getParentFile().getName().toLowerCase(Locale.ENGLISH);
				// The folder name is compared lowercased, but "/DCIM/" is matched
				// case-sensitively. Example: ".../Pictures/MyCamera/a.jpg" passes through the
				// folder name, and ".../DCIM/Trip/a.jpg" passes through the path.
				if(!(parentName.contains("camera") || f.getAbsolutePath().contains("/DCIM/"))) continue;

				// yeah, possible candidate to upload
				toUpload.add(new ToUpload(timestamp, f.length(), name, f));
			}
			cursor.close();

			// empty query results? probably no new pictures
			if(toUpload.isEmpty())
			{
				// With nothing to upload, the current time is stored so the next query starts from
				// now.
				Globals.prefs.edit().putLong("prefAutoUploadLast", System.currentTimeMillis()).commit();
				return;
			}

			// log in
			final DiskZonerama disk = ZPS.diskArray.diskZonerama;
			try
			{
				// If login or mount fails, the run ends with the stored timestamp unchanged, so
				// the same photos are picked up next time.
				if(!disk.doLogin(null, false, null)) return;
				if(!disk.doMount()) return;
			}
			catch (final ZException e)
			{ return; }

			// get online key list
			final TreeSet<String> keys = new TreeSet<String>();
			// If listing fails, keys stay empty and every candidate remains queued for upload.
			try { keys.addAll(disk.listUploads()); }
			catch (final ZException e) { };

			// filter already uploaded
			final ListIterator<ToUpload> iter = toUpload.listIterator();
			// Removes each candidate whose key is already on the disk.
			while(iter.hasNext())
			{
				final ToUpload photo = iter.next();
				if(keys.contains(photo.key))
				{
					iter.remove();
					continue;
				}
			}
			// empty query results? probably no new pictures remain
			if(toUpload.isEmpty())
			{
				Globals.prefs.edit().putLong("prefAutoUploadLast", System.currentTimeMillis()).commit();
				return;
			}

			// get token
			String out = null;
			// If fetching the cookie fails, out stays null and is still passed to each upload.
			try { out = disk.getUploadCookie(); }
			catch (final ZException e) { }

			// so upload it
			int i = 0;
			final int len = toUpload.size();
			boolean stop = false;
			for(final ToUpload photo : toUpload)
			{
				// The stop flag is checked only between files, so a file already uploading
				// finishes first. The cancel notice reports i of len, e.g. 2 of 5.
				if(mIRQ)
				{
					notifyCancel(i, len);
					stopSelf();
					return;
				}

				// The count is shown before it is incremented, so with 3 files the notification
				// shows 0/3, 1/3 and 2/3.
				notifyProgress(len, i++);
				// On failure the loop stops, and the stored timestamp stays at the last photo that
				// succeeded. Each success stores that photo's timestamp right away.
				try { disk.uploadSeparately(out, photo.name, photo.file, photo.key); }
				catch (final ZException e) { stop = true; break; }

				// store successful timestamp
				Globals.prefs.edit().putLong("prefAutoUploadLast", photo.timestamp).commit();
			}
			if(!stop)
			{
				// The success notice appears only when every queued file was uploaded and the
				// preference is on, which is its default.
				if(Globals.prefs.getBoolean("prefAutoUploadSuccess", true))
					notifySuccess(len);
			}
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, as delivered when a sticky service is restarted, stops the service.
		if (intent == null) stopSelf();
		else if(intent.hasExtra(EXTRA_UPLOAD))
		{
			synchronized (mLock)
			{
				// A second upload request while a worker runs is ignored.
				if (mRunning)
					return START_STICKY;

				mRunning = true;
				mIRQ = false;
			}

			// prepare upload thread
			final Thread t = new Thread(new UploadRunnable());
			// Clears the foreground state and mRunning if the worker throws, so a later request
			// can start a new worker.
			t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
			{
				public void uncaughtException(final Thread thread, final Throwable ex)
				{
					stopForeground(true);
					synchronized (mLock)
					{
						mRunning = false;
					}
				}
			});

			// run it
			t.start();

			return START_STICKY;
		} else if(intent.hasExtra(EXTRA_STOP))
		{
			// stop the upload
			notifyCanceling();
			// The canceling notification is shown first. The worker then sees the flag before its
			// next file.
			mIRQ = true;

			return START_STICKY;
		} else stopSelf();

		// Reached for a null intent or for an intent with neither extra.
		return START_NOT_STICKY;
	}

	/**
	 * Tapping the progress notification sends the stop extra back to this service.
	 * FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
	 */
	private void notifyProgress(final int max, final int sofar) {
		final Notification.Builder b = new Notification.Builder(this)
			.setContentTitle(getString(R.string.title_app))
			.setContentText(getString(R.string.not_upload_progress))
			.setSmallIcon(R.anim.not_upload)
			.setWhen(0)
			.setProgress(max, sofar, false)
			.setContentInfo(new StringBuilder().append(sofar).append('/').append(max).toString());

		final Intent i = new Intent(Globals.ctx, ZnrmUploadService.class);
		i.putExtra(EXTRA_STOP, true);

		final PendingIntent pi = PendingIntent.getService(Globals.ctx, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

		b.setContentIntent(pi);
		mNM.cancel(NOT_RESULT);

		// Each call reuses NOT_PROGRESS, so the one foreground notification is updated rather than
		// stacked.
		startForeground(NOT_PROGRESS, b.getNotification());
	}

	private void notifyCanceling()
	{
		// Indeterminate progress, with no stop action attached.
		final Notification.Builder b = new Notification.Builder(this)
				.setContentTitle(getString(R.string.title_app))
				.setContentText(getString(R.string.not_upload_canceling))
				.setSmallIcon(R.anim.not_upload)
				.setWhen(0)
				.setProgress(0, 0, true);

		mNM.cancel(NOT_RESULT);

		startForeground(NOT_PROGRESS, b.getNotification());
	}

	/**
	 * Auto-cancelling result notification that opens ActOrganizer, clearing activities above it,
	 * with the mobile_photos extra set.
	 */
	private void notifyText(final String s)
	{
		final Notification.Builder not = new Notification.Builder(this)
			.setContentTitle(getString(R.string.title_app))
			.setSmallIcon(R.drawable.not_base)
			.setContentText(s)
			.setAutoCancel(true)
			.setTicker(s);

		final Intent i = new Intent(Globals.ctx, ActOrganizer.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("mobile_photos", true);

		final PendingIntent pi = PendingIntent.getActivity(Globals.ctx, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		not.setContentIntent(pi);

		mNM.notify(NOT_RESULT, not.getNotification());
	}

	private void notifySuccess(final int num)
	{
		// The count picks the plural form and also fills it, e.g. num 1 selects the singular
		// string.
		notifyText(Globals.res.getQuantityString(R.plurals.not_upload_success, num, num));
	}

	private void notifyCancel(final int sofar, final int num)
	{
		// getString fills in sofar and num, for example 2 and 5.
		notifyText(String.format(getString(R.string.not_upload_canceled, sofar, num)));
	}
}
