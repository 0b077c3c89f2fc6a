/*
 * Runs the IO thread's endless loop. Each pass blocks in IOQueue.nextRequest(), switches on the
 * request type and calls the matching Disk operation. Types with bit 0x80 set (385 to 390) build
 * an IORequest.Res, which is stored with saveResult() before the handler is told. Every other type
 * hands its payload straight to publishProgress(), or hands over the caught ZException with the
 * error flag true. Multi-file work updates the queue's shared currentProgress, publishes type |
 * 0x40 progress and polls IRQ between files, so interrupt() can stop it.
 */
package com.galronor.android.library.photostudio.io;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;

import java.util.ArrayList;

class IOWorker extends AsyncWorker implements Runnable {

    private IOQueue mRequestQueue;

    IOWorker(IOQueue requestQueue) {
        mRequestQueue = requestQueue;
    }

    @Override
    public void run() {

        // The loop has no exit. An idle worker waits inside nextRequest(), which also clears IRQ
        // and the thread's interrupt status before handing over the next request.
        while (true) {

            IORequest.Req req = mRequestQueue.nextRequest();

            final int type = req.type;

            // requests flagged 0x80 store their result in the result queue
            if ((type & 0x80) == 0x80) {
                // Example: 388 is 0x184, so 388 & 0x80 is 0x80 and it takes this branch, while 259
                // is 0x103 and does not. Failures on this branch travel inside the Res rather than
                // as a ZException.
                IORequest.Res res;

                switch (req.type) {

                    case 388:
                        res = doMkDir((IORequest.ReqMkdir) req);
                        break;
                    case 389:
                        res = doRename((IORequest.ReqRename) req);
                        break;
                    case 385:
                    case 386:
                    case 387:
                    case 390:
                        res = doMultiOp((IORequest.ReqMultiOp) req);
                        break;
                    default:
                        throw new IllegalArgumentException("Bad IO request type " + req.type);
                }

                // Progress is cleared before the result is queued, so whoever finds the result
                // sees null progress unless a later request has already set it.
                mRequestQueue.currentProgress = null;
                mRequestQueue.saveResult(res);
                // The message carries the disk, not the result; the Res itself is reached through
                // IOQueue.getResult().
                publishProgress(req.handlerRef, type, req.disk, false);
                continue;
            }

            Disk.FileList fl;

            // A ZException from any case below is published once, with the error flag true, by the
            // catch at the bottom of the loop.
            try {

                switch (type) {

                    case 256:
                        req.disk.doClear();
                        publishProgress(req.handlerRef, type, null, false);
                        break;
                    case 257:
                        boolean root = req.disk.doMount();
                        publishProgress(req.handlerRef, type, root, false);
                        break;
                    case 258:
                        IORequest.ReqLogin loginReq = (IORequest.ReqLogin) req;
                        boolean result = req.disk.doLogin(loginReq.fragment, loginReq.allowLoginUI, loginReq.handlerRef);
                        // a successful login of disk type 70 is not published here
                        if (req.disk.typeId == 70 && result) { break; }
                        publishProgress(loginReq.handlerRef, type, result, false);
                        break;
                    case 259:
                        fl = req.disk.doLs();
                        // The tree's current children are replaced before publishing, so the
                        // handler is told only after the tree is updated.
                        req.disk.mTree.setCurrentChildren(fl);
                        publishProgress(req.handlerRef, type, fl, false);
                        break;
                    case 260:
                        IORequest.ReqDelete deleteReq = (IORequest.ReqDelete) req;
                        req.disk.doRm(deleteReq.file);
                        publishProgress(deleteReq.handlerRef, type, null, false);
                        break;
                    case 261:
                        IORequest.ReqRotate rotateReq = (IORequest.ReqRotate) req;
                        req.disk.doRotate(rotateReq.file, rotateReq.direction);
                        publishProgress(rotateReq.handlerRef, type, null, false);
                        break;
                    case 262:
                        IORequest.ReqGotoFav gotoFavReq = (IORequest.ReqGotoFav) req;

                        // If resolveFavorite() throws, the tree and the current directory stay as
                        // they were; only a rebuildFrom() failure resets to the root before
                        // rethrowing.
                        FileData dest = req.disk.resolveFavorite(gotoFavReq.favorite);
                        try {
                            req.disk.mTree.rebuildFrom(dest);
                        }
                        catch (ZException e) {
                            // error => cd dev root
                            req.disk.cdRoot();
                            // propagate
                            throw e;
                        }
                        // dest resolved and tree set from the dest
                        req.disk.cdFar(dest);

                        // do ls and save result
                        fl = req.disk.doLs();
                        publishProgress(gotoFavReq.handlerRef, type, fl, false);
                        break;

                    case 265:
                        IORequest.ReqExpand expandReq = (IORequest.ReqExpand) req;

                        try {
                            fl = req.disk.doLs(expandReq.dir.file, true);

                            // set result
                            expandReq.dir.setChildren(fl);
                            publishProgress(expandReq.handlerRef, type, expandReq.dir, false);
                        }
                        catch (ZException e) {
                            // On failure no children are set, and state goes back to 0 before the
                            // outer catch publishes the error.
                            expandReq.dir.state = 0;
                            throw e;
                        }
                        break;
                    ///////////////////////// Multi ops /////////////////////////
                    case 266:

                        IORequest.ReqMultiOp downloadReq = (IORequest.ReqMultiOp) req;

                        // Per-file failures are swallowed, so this case never publishes an error:
                        // with 4 files where the second fails, the handler gets a list of the
                        // other 3.
                        ArrayList<FileData> downloaded = new Disk.FileList(null);
                        for (FileData file : downloadReq.files) {
                            try {
                                downloadReq.disk.downloadImage(file);
                                downloaded.add(file); // collect files downloaded without error
                            }
                            catch (ZException e) { /* swallow */ }
                        }
                        publishProgress(downloadReq.handlerRef, type, downloaded, false);
                        break;
                    default:
                        throw new IllegalArgumentException("Bad IO request type " + type);
                }
            }
            catch (ZException e) {
                // process error
                publishProgress(req.handlerRef, type, e, true);
            }
        }
    }

    /**
     * Applies the operation to req.files in order and stops at the first failure. Example: with 5
     * files where the third fails, the result is Res(type, 5, 2, third, message). An empty list
     * gives Res(type, 0, 0, null, null) after one progress message at 0.
     */
    private IORequest.Res doMultiOp(IORequest.ReqMultiOp req) {

        final int type = req.type;

        ArrayList<FileData> files = req.files;
        final int fcount = files.size();
        int counter = 0;

        // set current progress indicator to initial state
        IORequest.Prg prg = new IORequest.Prg(type, fcount, counter);
        mRequestQueue.currentProgress = prg;

        // publish intermediate progress
        publishProgress(req.handlerRef, type | 0x40, prg, false);

        // do the operation
        for (FileData file : files) {
            // IRQ is checked only before each file, so a file already in progress finishes first.
            // An interrupt then turns into a ZException that is reported against the next,
            // unprocessed file, with counter at the number completed.
            try {
                // check IRQ
                if (mRequestQueue.IRQ) {
                    // stop if interrupted
                    throw new ZException(R.string.de_irq);
                }

                // switch type, disk and args
                switch (type) {

                    case 386:
                        req.disk.doCp(((IORequest.ReqCpMv) req).srcDisk, file, ((IORequest.ReqCpMv) req).destDir);
                        break;
                    case 387:
                        req.disk.doMv(((IORequest.ReqCpMv) req).srcDisk, file, ((IORequest.ReqCpMv) req).destDir);
                        break;
                    case 385:
                        req.disk.doRm(file);
                        break;
                    case 390:
                        req.disk.doRotate(file, ((IORequest.ReqMultiRotate) req).direction);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid request type for doRmCpMv()");
                }
            }
            catch (ZException e) {
                // process error => terminate processing and report error
                return new IORequest.Res(type, fcount, counter, file, e.getMessage());
            }

            // op result processed => increase progress indicator
            counter = counter + 1;

            // set to current progress indicator
            prg = new IORequest.Prg(type, fcount, counter);
            // Example: after the second of 5 files, counter is 2 and the handler gets Prg(type, 5,
            // 2) under message type 386 | 0x40 = 450 for a copy.
            mRequestQueue.currentProgress = prg;

            // publish intermediate progress
            publishProgress(req.handlerRef, type | 0x40, prg, false);
        }

        // finall status => everything OK
        return new IORequest.Res(type, fcount, counter, null, null);
    }

    /**
     * Progress stays at Prg(type, 0, 0) until run() clears it. The Res counts a single item: 1 of
     * 1 on success, or 0 of 1 on failure.
     */
    private IORequest.Res doMkDir(IORequest.ReqMkdir req) {
        // set current progress indicator to initial state
        mRequestQueue.currentProgress = new IORequest.Prg(req.type, 0, 0);

        try {
            req.disk.doMkdir(req.name, req.destDir);
        }
        catch (ZException e) {
            // process error => report end
            DummyFileData fileData = new DummyFileData(req.name);
            // The failed directory has no FileData, so the failing entry is a DummyFileData built
            // from the requested name.
            return new IORequest.Res(req.type, 1, 0, fileData, e.getMessage());
        }

        // finall status => everything OK
        return new IORequest.Res(req.type, 1, 1, null, null);
    }

    /**
     * Same shape as doMkDir(), but the failing entry reported is the existing req.file.
     */
    private IORequest.Res doRename(IORequest.ReqRename req) {
        // set current progress indicator to initial state
        mRequestQueue.currentProgress = new IORequest.Prg(req.type, 0, 0);

        try {
            req.disk.doRename(req.file, req.name);
        }
        catch (ZException e) {
            // process error => report end
            return new IORequest.Res(req.type, 1, 0, req.file, e.getMessage());
        }

        // finall status => everything OK
        return new IORequest.Res(req.type, 1, 1, null, null);
    }

    /**
     * Carries only a name for error reports. equals() returns false for any argument, so it never
     * matches an entry, not even itself through this overload.
     */
    private static class DummyFileData extends FileData {

        DummyFileData(String name) {
            super(null, name, true, 0L, null, null);
        }

        @Override
        public boolean equals(FileData that) {
            return false;
        }
    }

}
