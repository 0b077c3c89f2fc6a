/*
 * A first-in, first-out queue of thumb and image download requests, drained by one low-priority
 * worker thread. sendRequest appends under the object lock, and nextRequest blocks until an entry
 * exists. startProcessing may run only once. The handler references are read by the worker to
 * report finished downloads.
 */
package com.galronor.android.library.photostudio.io;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

/**
 * Queue for downloading images.
 */
public class DownloadQueue
{
	public class DownloadRequest
	{
		int type;
		FileData file;
		Disk disk;
	}

	private final ArrayDeque<DownloadRequest> mQueue = new ArrayDeque<DownloadRequest>();
	private Thread downloadThread;
	private DownloadWorker downloadWorker;

	protected WeakReference<Handler> refOrgHandler;
	protected WeakReference<Handler> refEditHandler;
	protected WeakReference<Handler> refViewHandler;

	/** Adds request to download thumb/image. */
	synchronized public void sendRequest(int type, FileData file, Disk disk)
	{
		DownloadRequest msg = new DownloadRequest();
		msg.type = type;
		msg.file = file;
		msg.disk = disk;

		// Only the change from empty to non-empty needs a wake-up, because the consumer waits only
		// while the queue is empty.
		boolean wasEmpty = mQueue.isEmpty();
		mQueue.addLast(msg);

		if (wasEmpty)
			notifyAll();
	}

	/** Wait for the next request. */
	synchronized public DownloadRequest nextRequest()
	{
		// The loop re-checks after spurious wake-ups; interrupts are swallowed, so the thread
		// keeps waiting.
		while (mQueue.isEmpty())
		{
			try
			{
				wait();
			}
			catch (InterruptedException ignored) { }
		}

		return mQueue.removeFirst();
	}

	public void startProcessing()
	{
		if (downloadThread != null)
			throw new IllegalThreadStateException("Thread already started");

		downloadWorker = new DownloadWorker(this);
		downloadThread = new Thread(downloadWorker);
		downloadThread.setPriority(Thread.MIN_PRIORITY);
		downloadThread.start();
	}
}
