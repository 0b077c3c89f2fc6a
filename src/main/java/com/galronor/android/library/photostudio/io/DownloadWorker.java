/*
 * Runs forever on the thread started by DownloadQueue. It takes each request in order, performs
 * the thumb or image download on the request's disk, and then notifies the handlers that care
 * about that type.
 */
package com.galronor.android.library.photostudio.io;

import com.galronor.android.library.common.xcpt.ZException;

class DownloadWorker extends AsyncWorker implements Runnable
{
	private DownloadQueue mRequestQueue;

	DownloadWorker(DownloadQueue queue)
	{
		mRequestQueue = queue;
	}

	public void run()
	{
		while (true)
		{
			DownloadQueue.DownloadRequest request = mRequestQueue.nextRequest();
			int type = request.type;
			Disk disk = request.disk;
			FileData file = request.file;

			// A ZException from the disk is swallowed, so completion is still published after a
			// failed download. An unknown type throws out of run() and ends the thread.
			processRequest(type, disk, file);

			// 512: thumb downloaded
			if (type == 512)
				AsyncWorker.publishProgress(mRequestQueue.refOrgHandler, type, file, false);

			// 513: image downloaded
			if (type == 513)
			{
				// Finished images go to both the view and edit handlers; finished thumbs go only
				// to the org handler.
				AsyncWorker.publishProgress(mRequestQueue.refViewHandler, type, file, false);
				AsyncWorker.publishProgress(mRequestQueue.refEditHandler, type, file, false);
			}
		}
	}

	private Object processRequest(int type, Disk disk, FileData file)
	{
		switch (type)
		{
			case 512:
			{
				try
				{
					disk.downloadThumb(file);
				}
				catch (ZException ignored)
				{
				}
				return file;
			}

			case 513:
			{
				try
				{
					disk.downloadImage(file);
				}
				catch (ZException ignored)
				{
				}
				return file;
			}

			default: throw new IllegalArgumentException("Bad Download request type " + type);
		}
	}
}
