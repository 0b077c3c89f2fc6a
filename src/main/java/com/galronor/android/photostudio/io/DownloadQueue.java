/*
 * Holds pending thumbnail and image download requests in first-in, first-out order for the single
 * background thread that startProcessing creates. Callers enqueue with sendRequest and the worker
 * blocks in nextRequest; both lock this object, so the wait and the notify use the same monitor.
 */
package com.galronor.android.photostudio.io;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

public class DownloadQueue {

    public static final int REQ_THUMB = 512;
    public static final int REQ_IMAGE = 513;

    /**
     * Internal queue of download requests
     */
    private final ArrayDeque<DownloadRequest> mQueue;

    /**
     * Read by the worker after each request: thumb results go to the first handler, image results
     * to the other two.
     */
    protected WeakReference<Handler> refOrgHandler;
    protected WeakReference<Handler> refViewHandler;
    protected WeakReference<Handler> refEditHandler;

    private DownloadWorker downloadWorker;
    private Thread downloadThread;

    public DownloadQueue() {
        mQueue = new ArrayDeque<DownloadRequest>();
    }


    public synchronized void sendRequest(int reqType, Disk.FileData file, Disk disk) {
        DownloadRequest request = new DownloadRequest();
        request.type = reqType;
        request.file = file;
        request.disk = disk;
        // The consumer waits only while the queue is empty, so a wake-up is needed only on the
        // change from empty to non-empty.
        boolean wasEmpty = mQueue.isEmpty();
        mQueue.addLast(request);
        if (wasEmpty) notifyAll();
    }

    public synchronized DownloadRequest nextRequest() {
        while (mQueue.isEmpty()) {
            try {
                // An interrupt just goes back to waiting; the loop checks for emptiness again
                // after each wake-up.
                wait();
            } catch (InterruptedException e) {
                // Do nothing in case of interrupt
            }
        }
        return mQueue.removeFirst();
    }


    /** Starts async image/thumbnail processing thread
     * Must be called after all download event listeners are set up
     */
    public void startProcessing() {

        if (downloadThread!=null) {
            throw new IllegalThreadStateException("Thread already started");
        }

        // Starts download thread
        downloadWorker = new DownloadWorker(this);
        downloadThread = new Thread(downloadWorker);
        downloadThread.setPriority(Thread.MIN_PRIORITY);
        downloadThread.start();
    }


    public class DownloadRequest {
        Disk.FileData file;
        Disk disk;
        int type;
    }
}
