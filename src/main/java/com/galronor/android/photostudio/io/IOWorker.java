/*
 * Runs forever on the IOQueue thread, taking one request at a time and calling the matching Disk
 * operation. Requests with the OP_BACKGROUND bit produce a Res that is stored in the queue and
 * announced to the queue's refOrgHandler, with currentProgress updated while they run. All other
 * requests send their return value, or the DiskException they throw, straight to the request's own
 * handler through publishProgress.
 */
package com.galronor.android.photostudio.io;

class IOWorker extends AsyncWorker implements Runnable {
	private IOQueue mRequestQueue;

	IOWorker(IOQueue requestQueue) {
		mRequestQueue = requestQueue;
	}

	@Override
	public void run() {
		while (true) {
			IORequest.Req req = mRequestQueue.nextRequest();
			int reqType = req.type;

			// Example: OP_CP is 386, and 386 & 128 is 128, so it takes this branch. OP_LS is 259,
			// and 259 & 128 is 0, so it goes to the else branch.
			if ((reqType & IORequest.OP_BACKGROUND) == IORequest.OP_BACKGROUND) {
				IORequest.Res res;

				switch (reqType) {
				case IORequest.OP_MV:
					res = doMultiOp((IORequest.ReqMultiOp) req);
					break;
				case IORequest.OP_CP:
				case IORequest.OP_RM:
					res = doMultiOp((IORequest.ReqMultiOp) req);
					break;
				case IORequest.OP_RENAME:
					res = doRename((IORequest.ReqRename) req);
					break;
				case IORequest.OP_MROTATE:
					res = doMultiOp((IORequest.ReqMultiOp) req);
					break;
				case IORequest.OP_MKDIR:
					res = doMkDir((IORequest.ReqMkdir) req);
					break;
				default:
					throw new IllegalArgumentException("Bad IO request type "
							+ req.type);
				}

				// Progress is cleared once the request ends. The result is then queued and the
				// original handler is told it is ready, with false as the last argument, as on
				// every success path.
				mRequestQueue.currentProgress = null;
				mRequestQueue.saveResult(res);
				this.publishProgress(mRequestQueue.refOrgHandler, reqType,
						req.disk, false);
			} else {
				try {
					switch (reqType) {
					case IORequest.OP_CLEAR:
						req.disk.doClear();
						publishProgress(((IORequest.ReqHandler) req).handlerRef,
								reqType, null, false);
						break;
					case IORequest.OP_MOUNT:
						publishProgress(
								((IORequest.ReqHandler) req).handlerRef,
								reqType, req.disk.doMount(), false);
						break;
					case IORequest.OP_LOGIN:
						final IORequest.ReqLogin reqLogin = (IORequest.ReqLogin) req;
						boolean loggedIn = req.disk.doLogin(reqLogin.fragment, reqLogin.allowLoginUI, reqLogin.handlerRef);
						// a successful login on disk type 70 reports nothing here
						if (req.disk.typeId != 70 || !loggedIn)
							publishProgress(reqLogin.handlerRef, reqType, loggedIn, false);
						break;
					case IORequest.OP_LS:
						publishProgress(
								((IORequest.ReqHandler) req).handlerRef,
								reqType, req.disk.doLs(), false);
						break;
					case IORequest.OP_GOTOFAV:
						IORequest.ReqGotoFav reqGotoFav = (IORequest.ReqGotoFav) req;
						Disk.FileData fav = req.disk
								.resolveFavorite(reqGotoFav.favorite);
						req.disk.cd(fav);
						publishProgress(reqGotoFav.handlerRef, reqType,
								req.disk.doLs(), false);
						break;
					case IORequest.OP_DELETE:
						req.disk.doRm((((IORequest.ReqDelete) req).file));
						publishProgress(
								((IORequest.ReqHandler) req).handlerRef,
								reqType, null, false);
						break;
					case IORequest.OP_ROTATE:
						IORequest.ReqRotate reqRotate = (IORequest.ReqRotate) req;
						req.disk.doRotate(reqRotate.file, reqRotate.direction);
						publishProgress(reqRotate.handlerRef, reqType, null,
								false);
						break;
					default:
						throw new IllegalArgumentException("Bad IO request type " + reqType);
					}
				} catch (Disk.DiskException e) {
					// The exception itself goes to the request's handler, with true as the last
					// argument, unlike the success reports.
					publishProgress(((IORequest.ReqHandler) req).handlerRef,
							reqType, e, true);
				}
			}
		}
	}

	/**
	 * Applies one Disk call per file in list order and stops at the first DiskException. Progress
	 * is published before the first file and after each success. Example: with five files where
	 * the third fails, it returns Res(type, 5, 2, third file, message) and the last two files are
	 * never touched. An empty list returns Res(type, 0, 0, null, null) after only the initial
	 * progress.
	 */
	private IORequest.Res doMultiOp(IORequest.ReqMultiOp req) {
		final int type = req.type;
		final Disk.FileList files = req.files;
		final int total = files.size();
		int current = 0;
		IORequest.Prg p = new IORequest.Prg(type, total, 0);
		mRequestQueue.currentProgress = p;
		// For OP_CP this is 386 | 64 = 450, the value of OP_CP_PRG.
		publishProgress(mRequestQueue.refOrgHandler, type
				| IORequest.OP_PROGRESS, p, false);

		for (Disk.FileData curFile : files) {
			try {
				switch (type) {
				case IORequest.OP_CP:
					req.disk.doCp(((IORequest.ReqCpMv) req).srcDisk,
							curFile, ((IORequest.ReqCpMv) req).destDir);
					break;
				case IORequest.OP_RM:
					req.disk.doRm(curFile);
					break;
				case IORequest.OP_MV:
					req.disk.doMv(((IORequest.ReqCpMv) req).srcDisk,
							curFile, ((IORequest.ReqCpMv) req).destDir);
					break;
				case IORequest.OP_MROTATE:
					req.disk.doRotate(curFile, ((IORequest.ReqMultiRotate) req).direction);
					break;
				default:
					throw new IllegalArgumentException("Invalid request type for doRmCpMv()");
				}
				// Counts only completed files, so on failure current equals the number of files
				// done before curFile.
				++current;
			} catch (Disk.DiskException e) {
				return new IORequest.Res(type, total, current, curFile,
						e.getMessage());
			}

			// A new Prg is built each time instead of changing p, so an object already published
			// keeps the values it was sent with.
			p = new IORequest.Prg(type, total, current);
			mRequestQueue.currentProgress = p;
			publishProgress(mRequestQueue.refOrgHandler, type
					| IORequest.OP_PROGRESS, p, false);
		}

		return new IORequest.Res(type, total, current, null, null);
	}

	/**
	 * Reports as a one-file operation: total 1, with current 1 on success or 0 on failure, while
	 * currentProgress holds a 0-of-0 Prg.
	 */
	private IORequest.Res doMkDir(IORequest.ReqMkdir req) {
		IORequest.Prg p = new IORequest.Prg(req.type, 0, 0);

		mRequestQueue.currentProgress = p;

		try {
			req.disk.doMkdir(req.name, req.destDir);
		} catch (Disk.DiskException e) {
			// Res takes a FileData as the failed entry, so one is built here with its name set to
			// the requested one.
			Disk.FileData fakeDir = new Disk.FileData(null, null, false, 0L,
					null, null);
			fakeDir.name = req.name;
			return new IORequest.Res(req.type, 1, 0,
					fakeDir, e.getMessage());
		}
		return new IORequest.Res(req.type, 1, 1, null, null);
	}

	/**
	 * Uses the same one-file totals as doMkDir, but on failure reports the file given in the
	 * request.
	 */
	private IORequest.Res doRename(IORequest.ReqRename req) {
		IORequest.Prg p = new IORequest.Prg(req.type, 0, 0);

		mRequestQueue.currentProgress = p;

		try {
			req.disk.doRename(req.file, req.name);
		} catch (Disk.DiskException e) {
			return new IORequest.Res(req.type, 1, 0, req.file, e.getMessage());
		}
		return new IORequest.Res(req.type, 1, 1, null, null);
	}
}
