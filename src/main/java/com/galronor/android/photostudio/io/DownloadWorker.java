package com.galronor.android.photostudio.io;

/**
 * Endless consumer of a DownloadQueue that forwards each finished request to the handlers for its
 * type.
 */
class DownloadWorker extends AsyncWorker implements Runnable {

    private DownloadQueue mRequestQueue;

    /**
     * Creates new download worker that takes requests from given queue and sends update messages
     * to the queue's handlers
     * @param queue - queue to access
     */
    DownloadWorker(DownloadQueue queue) {
        this.mRequestQueue = queue;
    }

    @Override
    public void run() {
        while (true) {
            DownloadQueue.DownloadRequest request = mRequestQueue.nextRequest();
            int reqType = request.type;
            // The result is always the request's file, whether or not the download succeeded.
            // Receivers must check the file's state.
            Object result = processRequest(reqType, request.disk, request.file);
            if (reqType == DownloadQueue.REQ_THUMB) {
                publishProgress(mRequestQueue.refOrgHandler, reqType, result, false);
            }
            if (reqType == DownloadQueue.REQ_IMAGE) {
                publishProgress(mRequestQueue.refViewHandler, reqType, result, false);
                publishProgress(mRequestQueue.refEditHandler, reqType, result, false);
            }
        }
    }


    /**
     * Processes given request type. Download failures are ignored.
     * @param type - type of request
     * @param disk - disk that should process it
     * @param file - file on which some operation has to be applied
     * @return the processed file
     */
    private Object processRequest(int type, Disk disk, Disk.FileData file) {
        switch (type) {
            case DownloadQueue.REQ_THUMB:
                try {
                    // Only DiskException is caught here. Any other exception leaves run() and ends
                    // the thread.
                    disk.downloadThumb(file);
                } catch (Disk.DiskException e) {
                    // Deliberately empty
                }
                break;
            case DownloadQueue.REQ_IMAGE:
                try {
                    disk.downloadImage(file);
                } catch (Disk.DiskException e) {
                    // Deliberately empty
                }
                break;
            // Only REQ_THUMB and REQ_IMAGE are valid.
            default: throw new IllegalArgumentException("Bad Download request type "+type);
        }
        return file;
    }


}
