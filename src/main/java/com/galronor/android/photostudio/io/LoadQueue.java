package com.galronor.android.photostudio.io;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A doubly linked list served newest-first. sendRequest pushes at the head and nextRequest pops
 * from it, so the latest requested images load before older ones.
 */
public class LoadQueue {
	public static final int REQ_THUMB = 0x300;
	public static final int REQ_BIGTHUMB = 0x301;
	public static final int REQ_INITIAL = 0x302;

	private LoadRequest mHead;
	private LoadWorker loadWorker;
	private Thread loadThread;

	/**
	 * Send a load request to the queue and wake up load worker if queue was
	 * empty
	 */
	public synchronized LoadRequest sendRequest(int type, Disk.FileData file,
			Handler handler, Object data) {
		LoadRequest req = new LoadRequest();
		req.type = type;
		req.file = file;
		req.data = data;
		req.handlerRef = (handler == null) ? null : new WeakReference<Handler>(
				handler);

		boolean wakeup = (mHead == null);

		req.prev = null;
		req.next = mHead;

		if (mHead != null)
			mHead.prev = req;

		mHead = req;

		if (wakeup)
			notifyAll();

		return req;
	}

	public synchronized LoadRequest nextRequest() {
		while (mHead == null) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		LoadRequest req = mHead;
		mHead = req.next;

		if (mHead != null)
			mHead.prev = null;

		// Unlinking the request and marking it processing tells updateRequest it has left the
		// queue and cannot be edited in place.
		req.next = req.prev = null;
		req.processing = true;

		return req;
	}

	/**
	 * A request already taken by the worker is left alone and a new one is queued. A pending one
	 * is moved to the head and retargeted. Returns whichever request is now queued.
	 */
	public synchronized LoadRequest updateRequest(LoadRequest req,
			Disk.FileData file, Handler handler, Object data) {
		if (req.processing) {
			req = sendRequest(req.type, file, handler, data);
		} else {
			if (req.prev != null) {
				if (req.next != null)
					req.next.prev = req.prev;
				req.prev.next = req.next;
				mHead.prev = req;
				req.next = mHead;
				req.prev = null;
				mHead = req;
			}
			req.file = file;
			// Unlike sendRequest, a null handler still gets a WeakReference here, one that holds
			// null.
			req.handlerRef = new WeakReference<Handler>(handler);
			req.data = data;
		}

		return req;
	}

	public void startProcessing() {
		if (loadThread != null)
			throw new IllegalThreadStateException("Thread already started");
		loadWorker = new LoadWorker(this);
		loadThread = new Thread(loadWorker);
		loadThread.setPriority(Thread.MIN_PRIORITY);
		loadThread.start();
	}

	public void pauseProcessing() {
		loadWorker.pause();
	}

	public void resumeProcessing() {
		loadWorker.resume();
	}

	/**
	 * Loading request message
	 */
	public class LoadRequest {
		/** The loading request type */
		int type;
		/** The file to load */
		Disk.FileData file;
		/** Reference to the destination handler */
		WeakReference<Handler> handlerRef;
		/** LoadRequest data for processing */
		Object data;
		/** Indicate that this request is being worked on */
		private boolean processing;
		/** The link to previous request in queue */
		private LoadRequest prev;
		/** The link to next request in queue */
		private LoadRequest next;
	}

	public static class LoadResponse {
		/** The loaded file */
		public Disk.FileData file;
		/** The loaded drawable */
		public BitmapDrawable drawable;
		/** The cookie originally passed with the request */
		public Object data;
	}
}
