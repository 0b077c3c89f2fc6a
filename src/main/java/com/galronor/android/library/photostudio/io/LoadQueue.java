package com.galronor.android.library.photostudio.io;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * LIFO LoadQueue of LoadRequests: the most recently added request is processed first.
 */
public class LoadQueue {

  /**
   * Head of a doubly linked list; new and updated requests go to the head, and the worker also
   * takes from the head.
   */
  private LoadRequest mHead;

  // stop flag for loader
  private boolean mStop = false;

  private Thread loadThread;
  private LoadWorker loadWorker;

  public static class LoadResponse {
    public FileData file;
    public ImageDrawable drawable;
    public Object data;
  }

  /**
   * Once the worker takes a request, processing is set and the request is no longer linked into
   * the list.
   */
  public class LoadRequest {
    // requested operation
    int type;

    // file to process
    FileData file;

    // message handler
    WeakReference<Handler> handlerRef;

    // get/set data
    Object data;

    // prev and next for recycle
    private LoadRequest prev, next;

    // currently processed flag (available)
    private boolean processing;
  }

  /**
   * Puts a new processing task at the head of the queue. If the queue was empty, wakes up the worker thread.
   *
   * @param type
   *            type of requested action
   * @param file
   *            file to process
   * @param handler
   *            handler to notify about processing result
   * @param data
   *            operation specific data
   * @return enqueued request
   */
  public synchronized LoadRequest sendRequest(int type, FileData file, Handler handler, Object data) {

    LoadRequest lq = new LoadRequest();
    lq.type = type;
    lq.file = file;
    lq.data = data;
    lq.handlerRef = handler == null ? null : new WeakReference<Handler>(handler);

    // new empty => it will become the first if not empty
    boolean wasEmpty = mHead == null;

    // put to head
    lq.prev = null;
    lq.next = mHead;
    if (mHead != null) {
      mHead.prev = lq;
    }
    mHead = lq;

    // Only the change from empty to non-empty needs a wake-up, because the worker waits only while
    // mHead is null.
    if (wasEmpty) {
      notifyAll();
    }

    return lq;
  }

  /**
   * Updates a pending request and moves it to the head of the queue. Updating a request that is already being
   * processed enqueues a new request instead.
   *
   * @param req
   *            request to be updated. Must not be null.
   * @param newFile
   * @param newHandler
   * @param newData
   * @return the updated request, or the new request if the given one was already being processed
   */
  public synchronized LoadRequest updateRequest(LoadRequest req, FileData newFile, Handler newHandler, Object newData) {

    // A request already taken by the worker is not relinked; a fresh request with the same type is
    // queued instead.
    if (req.processing) {
      // update processed request => new request
      return sendRequest(req.type, newFile, newHandler, newData);
    }
    else {
      // update - reuse request
      if (req.prev != null) {
        // there is prev - insert it at the head of the queue
        if (req.next != null) {
          // nothing when in the tail, prev is null then
          // but if there prev && next preserve link
          req.next.prev = req.prev;
        }
        // remove [tail] * <-> * ->
        req.prev.next = req.next;
        // new [head] * <- *
        mHead.prev = req;
        // mHead cannot be null here: req has a prev, so the list is non-empty.
        req.next = mHead;
        req.prev = null;
        // set new head
        mHead = req;
      }
      // else already head
    }

    // update request data, ref, etc.
    req.file = newFile;
    // After an update handlerRef is always non-null, even for a null newHandler.
    req.handlerRef = new WeakReference<Handler>(newHandler);
    req.data = newData;

    return req;
  }

  /**
   * Retrieves next request form the queue and marks it as being processed, so concurrent updateRequest() won't update it, but create a new request instead. Blocks if there is no request.
   *
   * @return next request in the queue, or null when processing was stopped.
   */
  public synchronized LoadRequest nextRequest() {

    // mStop is checked only while waiting, so requests already queued are still handed out after
    // stopProcessing.
    while (mHead == null) {
      if (mStop) {
        // stop property set => return null as no more request could ever exist
        return null;
      }
      // wait for new request to come
      try {
        // wait until someone wakes us up
        wait();
      }
      catch (InterruptedException e) {
        // nothing to do: goto next iteration and check if head exist
      }

      if (mStop) {
        // stop property set => return null as no more request could ever exist
        return null;
      }
    }

    // take the last one
    LoadRequest req = mHead;
    // Taking from the head serves the newest request first.
    mHead = req.next;
    if (mHead != null) mHead.prev = null;

    // Clearing the links keeps the taken node from holding references into the queue.
    req.prev = req.next = null;
    // mark currently processed
    req.processing = true;
    return req;
  }

  /**
   * Starts queue processing by initiating new thread
   */
  public void startProcessing() {
    // Only one worker thread per queue; a second start throws.
    if (loadThread != null) {
      throw new IllegalThreadStateException("Thread already started");
    }
    loadWorker = new LoadWorker(this);
    loadThread = new Thread((Runnable) loadWorker);
    loadThread.setPriority(Thread.MIN_PRIORITY);
    loadThread.start();
  }

  /**
   * Signalizes worker to pause itself
   */
  public void pauseProcessing() {
    // pauseProcessing and resumeProcessing need startProcessing to have run first, since that is
    // where loadWorker is set.
    loadWorker.pause();
  }

  /**
   * Signalizes worker to resume itself
   */
  public void resumeProcessing() {
    loadWorker.resume();
  }

  /**
   * Sets <code>mStop</code> flag and notifies waiting thread => it will realize the stop and terminate
   */
  public synchronized void stopProcessing() {
    // mStop is read under the same lock in nextRequest, so it needs no volatile.
    mStop = true;
    // wake up call
    notifyAll();
  }
}
