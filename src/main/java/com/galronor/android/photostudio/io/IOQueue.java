/*
 * Queues IO requests in FIFO order for one low-priority worker thread, and keeps finished results
 * in a second FIFO. The worker started by startProcessing blocks in nextRequest until sendRequest
 * adds work. interrupt uses that thread, so startProcessing must run first. Results are peeked
 * with getResult and dropped with removeFirstResult.
 */
package com.galronor.android.photostudio.io;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

class IOQueue {
	private final ArrayDeque<IORequest.Req> mQueue = new ArrayDeque<IORequest.Req>();
	private final ArrayDeque<IORequest.Res> mResultQueue = new ArrayDeque<IORequest.Res>();
	WeakReference<Handler> refOrgHandler;
	private IOWorker ioWorker;
	private Thread ioThread;
	/**
	 * The interrupt flag - when there is an interrupt request, the IO queue
	 * gets interrupted.
	 */
	volatile boolean IRQ = false;
	volatile IORequest.Prg currentProgress;

	IOQueue() {
	}

	public synchronized void sendRequest(IORequest.Req req) {
		// The worker waits only while the queue is empty, so it needs waking only when the queue
		// goes from empty to non-empty.
		boolean empty = mQueue.isEmpty();
		mQueue.addLast(req);
		if (empty)
			notifyAll();
	}

	synchronized IORequest.Req nextRequest() {
		while (mQueue.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		// Clears both the flag and the thread's interrupt status, so an interrupt meant for the
		// previous request does not abort this one.
		IRQ = false;
		Thread.interrupted();
		return mQueue.removeFirst();
	}

	synchronized void saveResult(IORequest.Res res) {
		mResultQueue.addLast(res);
	}

	synchronized IORequest.Res getResult() {
		return mResultQueue.isEmpty() ? null : mResultQueue.getFirst();
	}

	synchronized void removeFirstResult() {
		if (!mResultQueue.isEmpty())
			mResultQueue.removeFirst();
	}

	void startProcessing() {
		if (ioThread != null)
			throw new IllegalThreadStateException("Thread already started");
		ioWorker = new IOWorker(this);
		ioThread = new Thread(ioWorker);
		ioThread.setPriority(Thread.MIN_PRIORITY);
		ioThread.start();
	}

	public void interrupt() {
		IRQ = true;
		ioThread.interrupt();
	}
}
