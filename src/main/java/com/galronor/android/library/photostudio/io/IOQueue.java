package com.galronor.android.library.photostudio.io;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

/** Outgoing queue for IO requests and incoming queue for action results. */
class IOQueue {

    /** Queue of IO requests. */
    private final ArrayDeque<IORequest.Req> mQueue = new ArrayDeque<IORequest.Req>();

    /** Queue of IO results. */
    private final ArrayDeque<IORequest.Res> mResultQueue = new ArrayDeque<IORequest.Res>();

    /** Progress of the currently processed request, so that app can get progress. */
    volatile IORequest.Prg currentProgress;

    /** Interrupt request flag, polled by running jobs. */
    volatile boolean IRQ = false;

    private IOWorker ioWorker;
    private Thread ioThread;

    /** Weak reference to the original handler. */
    protected WeakReference<Handler> refOrgHandler;

    /** Submits request to io thread. */
    public synchronized void sendRequest(IORequest.Req req) {

        // Only the change from empty to non-empty needs a wake-up, because the worker waits only
        // while the queue is empty.
        boolean wasEmpty = mQueue.isEmpty();
        mQueue.addLast(req);

        if (wasEmpty) {
            // notify we have a new one
            notifyAll();
        }
    }

    /** Removes and returns first request from the queue. Should be called from the AsyncWorker's thread only. Blocks the workers tread until there si a request.
     * @return first request in the queue.
     */
    synchronized IORequest.Req nextRequest() {

        // The loop checks the queue again after each wake-up or interrupt, so interrupt() while
        // idle does not end the wait.
        while (mQueue.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException ie) {
                // nothing
            }
        }

        // IRQ is cleared before the next request is handed out, so an interrupt only affects the
        // request that was running when it was raised.
        this.IRQ = false;
        Thread.interrupted();
        return mQueue.removeFirst();
    }

    /** Adds result to the queue, called from the worker thread. */
    synchronized void saveResult(IORequest.Res res) {
        mResultQueue.addLast(res);
    }

    /** Peek first result from the queue, called from the main thread. */
    synchronized IORequest.Res getResult() {
        // Returns null when there is no result; the result stays queued until removeFirstResult is
        // called.
        return mResultQueue.isEmpty() ? null : mResultQueue.getFirst();
    }

    /** Removes processed result from the queue, called from the main thread. */
    synchronized void removeFirstResult() {
        if (mResultQueue.isEmpty()) { return; }
        mResultQueue.removeFirst();
    }

    /** Starts thread to process requests. */
    void startProcessing() {
        // Only one worker thread per queue; a second call throws.
        if(ioThread != null) throw new IllegalThreadStateException("Thread already started");

        ioWorker = new IOWorker(this);
        ioThread = new Thread((Runnable) ioWorker);
        ioThread.setPriority(Thread.MIN_PRIORITY);
        ioThread.start();
    }

    /** Interrupts IO thread - sets request flag (running action should periodically polls it) and
     * interrupts the thread (when not in the blocking IO). */
    public void interrupt() {
        // IRQ is set first, so a job that polls it can stop even if it is not in an interruptible
        // wait.
        this.IRQ = true;
        ioThread.interrupt();
    }

}
