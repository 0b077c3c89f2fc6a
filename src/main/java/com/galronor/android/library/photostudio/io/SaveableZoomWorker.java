/*
 * Adds saving to ZoomWorker. requestSave and requestSaveAs put a type 1030 request in the
 * user-request slot, and the worker thread later runs processUserRequest while holding the image
 * lock. The image is written to a working file, handed to the destination Disk, and then reloaded
 * from the saved copy, which becomes mFile.
 */
package com.galronor.android.library.photostudio.io;

import android.os.Handler;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.ui.ZPS;

import java.io.File;
import java.lang.ref.WeakReference;

public class SaveableZoomWorker extends ZoomWorker {
	private class SaveRequest extends Request {
		Disk     destDisk;
		FileData destDir;
		boolean  overwrite;
	}
	
	public synchronized void requestSaveAs(Disk destDisk, 
			                               FileData destDir, 
			                               Handler progressHandler) {
		SaveRequest req = new SaveRequest();
		req.type = 1030;
		req.handlerRef = new WeakReference<Handler>(progressHandler);
		req.overwrite = false;
		req.destDisk = destDisk;
		req.destDir = destDir;
		
		// There is a single slot, so a save still pending is replaced by the newer one.
		mUserRequest = req;
		notifyAll();
	}
	
	public synchronized void requestSave(Disk destDisk, Handler progressHandler) {
		SaveRequest req = new SaveRequest();
		req.type = 1030;
		req.handlerRef = new WeakReference<Handler>(progressHandler);
		// No destination directory is set: overwriting saves over the current file through
		// saveImageData.
		req.overwrite = true;
		req.destDisk = destDisk;
		
		mUserRequest = req;
		notifyAll();
	}

	@Override
	protected void processUserRequest(Request request) throws ZException {
		// The cast holds because this worker puts only SaveRequest objects in mUserRequest.
		SaveRequest req = (SaveRequest) request;
		if (mFile == null)
			throw new ZException(R.string.de_save);
		File workingFile = DiskLocal.getWorkingFile(mFile.name);
		
		try {
			try {
				mImage.save(workingFile.getAbsolutePath(), 
						    ZPS.jpegSaveQuality);
			} catch (Exception e) {
				throw new ZException(R.string.de_save);
			}
				
			FileData newFile;
			
			if (req.overwrite)
				newFile = req.destDisk.
				    saveImageData(workingFile, mFile);
			else
				newFile = req.destDisk.
				    saveImageDataTo(mFile, workingFile, req.destDir);					

			// A missing local thumbnail or image file starts a download and flags the FileData as
			// downloading.
			if (newFile.thumbFile == null) {
				newFile.downloadingThumb = true;
				req.destDisk.downloadThumb(newFile);
			}
			if (newFile.backingFile == null) {
				newFile.downloadingFile = true;
				req.destDisk.downloadImage(newFile);
			}
			
			try {
				mImage.loadFromFile(newFile.backingFile.getAbsolutePath());
				// mFile switches to the saved file only after the reload succeeds, so a failed
				// reload leaves the old file current.
				mFile = newFile;
				mDoubleBuffer.invalidate();
				// SUCCESS!
			}
			catch (Exception e) {
				throw new ZException(R.string.de_load);
			}
		} finally {
			// always delete working file
			workingFile.delete();			
		}
	}
}
