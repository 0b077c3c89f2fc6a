/*
 * Runs one low-priority background thread that loads, filters, renders zoomed regions of, applies,
 * reverts and saves a shared ZImage, and reports each result to a Handler through publishProgress.
 * Callers post work through the synchronized request methods. Each request kind has a single slot,
 * so a newer request replaces one not yet taken, and notifyAll wakes the thread. The thread takes
 * pending requests in a fixed order and holds the mImage lock while working. Rendered zoom regions
 * go into a DoubleBuffer that draw paints only for the current file.
 */
package com.galronor.android.photostudio.io;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Pair;

import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.img.ZException;
import com.galronor.android.photostudio.img.ZFilter;
import com.galronor.android.photostudio.img.ZImage;
import com.galronor.android.photostudio.ui.ZPS;

import java.io.File;
import java.lang.ref.WeakReference;

public class ZoomWorker extends AsyncWorker {

	/**
	 * Type codes are passed to publishProgress with the result, so a handler can tell which
	 * operation finished.
	 */
	public final static int REQ_LOAD = 1024;
	public final static int REQ_FILTER = 1025;
	public final static int REQ_ZOOM = 1026;
	public final static int REQ_APPLY = 1027;
	public final static int REQ_REVERT = 1028;
	public final static int REQ_SAVE = 1029;
	
	/**
	 * Holds the last rendered region and is invalidated whenever the image contents or the current
	 * file change.
	 */
	private DoubleBuffer mDoubleBuffer = new DoubleBuffer();
	/**
	 * Besides holding the pixels, this object is the lock that serializes worker operations with
	 * unload.
	 */
	private final ZImage mImage = new ZImage();
	private final ZoomRunnable mRunnable = new ZoomRunnable();
	private final Thread mThread = new Thread(mRunnable);
	private final float[] mMatrixValues = new float[9]; //Temporary buffer for getValues() calls to avoid heap allocs
	/**
	 * Reused for every zoom request; it receives the aligned matrix, whose inverse is written into
	 * the request's own matrix.
	 */
	private final Matrix mInvertMatrix = new Matrix();
	/**
	 * Set as soon as a load is requested and replaced after a successful save; draw compares it by
	 * reference.
	 */
	private Disk.FileData mFile;
	public Matrix mViewerMatrix;
	
	private class Request {
		int type;
		WeakReference<Handler> handlerRef;
	}
	
	private class LoadRequest extends Request {
		String filePath;
	}
	
	private class FilterRequest extends Request {
		ZFilter filter;
		Bitmap bmSrc;
		Bitmap bmDst;
		float imageWidth;
	}
	
	private class ZoomRequest extends Request {
		Matrix imageMatrix;
		int imageWidth;
		int windowWidth;
		int windowHeight;
		float imageAngle;
	}
	
	private class SaveRequest extends Request {
		Disk destDisk;
		Disk.FileData destDir;
		boolean overwrite;
	}
	
	/**
	 * One pending slot per request kind, where null means none is pending; a new request
	 * overwrites an unprocessed one.
	 */
	private LoadRequest mLoadRequest = null;
	private FilterRequest mFilterRequest = null;
	private ZoomRequest mZoomRequest = null;
	/**
	 * Apply and revert share this slot, so whichever is requested last replaces the other.
	 */
	private Request mApplyRequest = null;
	private SaveRequest mSaveRequest = null;
	
	public Disk.FileData getFile() {
		return mFile;
	}
	
	public Pair<Integer, Integer> getSize() {
		return mImage == null ? null : new Pair<Integer, Integer>(mImage.mWidth, mImage.mHeight);
	}
	
	public void unload() {
		// Taking mImage first waits for any running operation to finish, and clearing the slots
		// under this stops queued requests from running after the unload.
		synchronized (mImage) {
			mImage.unload();
			mDoubleBuffer.invalidate();
			synchronized (this) {
				mFile = null;
				mLoadRequest = null;
				mFilterRequest = null;
				mZoomRequest = null;
				mApplyRequest = null;
				mSaveRequest = null;
			}
		}
	}
	
	public void setFilter(ZFilter filter) throws ZException {
		if(mImage != null)
			mImage.setFilter(filter);
	}
	
	public void clearFilter() {
		if(mImage != null) {
			mImage.clearFilter();
			// Discards the rendered region, so the next zoom request redraws it.
			mDoubleBuffer.invalidate();
		}
	}
	
	public void draw(Disk.FileData file, Canvas canvas, Matrix viewMatrix) {
		// Matches by reference, so a view still asking for a previous file draws nothing.
		if(file == mFile) 
			mDoubleBuffer.draw(canvas, viewMatrix);
	}
	
	public ZoomWorker() {
		// The thread starts here and loops forever. Minimum priority lets the UI thread run first.
		mThread.setPriority(Thread.MIN_PRIORITY);
		mThread.start();
	}
	
	public synchronized void requestLoad(Disk.FileData fileData, Handler handler) {
		LoadRequest request = new LoadRequest();
		request.type = REQ_LOAD;
		request.handlerRef = new WeakReference<Handler>(handler);
		// The path is captured now, so fileData.backingFile must be non-null when the load is
		// requested.
		request.filePath = fileData.backingFile.getAbsolutePath();
		mLoadRequest = request;
		// Invalidating and switching mFile right away stops draw from showing the old image while
		// the load is pending.
		mDoubleBuffer.invalidate();
		mFile = fileData;
		notifyAll();
	}
	
	public synchronized void requestFilter(Bitmap bmSrc, Bitmap bmDst, ZFilter filter, Handler handler) {
		FilterRequest request = new FilterRequest();
		request.type = REQ_FILTER;
		request.handlerRef = new WeakReference<Handler>(handler);
		request.bmSrc = bmSrc;
		request.bmDst = bmDst;
		request.filter = filter;
		// The worker divides this by the full image width to get the preview scale, for example
		// 500 / 2000 = 0.25.
		request.imageWidth = bmSrc.getWidth();
		mFilterRequest = request;
		notifyAll();
	}
	
	public synchronized void requestZoom(Matrix imageMatrix, int imageWidth, int windowWidth, int windowHeight, float imageAngle, Handler handler) {
		ZoomRequest request = new ZoomRequest();
		request.type = REQ_ZOOM;
		request.handlerRef = new WeakReference<Handler>(handler);
		// Copied because the worker rotates and overwrites this matrix, and the caller may keep
		// changing its own.
		request.imageMatrix = new Matrix(imageMatrix);
		request.imageWidth = imageWidth;
		request.windowWidth = windowWidth;
		request.windowHeight = windowHeight;
		request.imageAngle = imageAngle;
		mZoomRequest = request;
		notifyAll();
	}
	
	public synchronized void requestApply(Handler handler) {
		Request request = new Request();
		request.type = REQ_APPLY;
		request.handlerRef = new WeakReference<Handler>(handler);
		mApplyRequest = request;
		notifyAll();
	}
	
	public synchronized void requestRevert(Handler handler) {
		Request request = new Request();
		request.type = REQ_REVERT;
		request.handlerRef = new WeakReference<Handler>(handler);
		mApplyRequest = request;
		notifyAll();
	}
	
	public synchronized void requestSaveAs(Disk destDisk, Disk.FileData destDir, Handler handler) {
		if(mImage != null) {
			SaveRequest request = new SaveRequest();
			request.type = REQ_SAVE;
			request.handlerRef = new WeakReference<Handler>(handler);
			// A save-as writes into destDir through saveImageDataTo. requestSave sets overwrite
			// and leaves destDir null.
			request.overwrite = false;
			request.destDisk = destDisk;
			request.destDir = destDir;
			mSaveRequest = request;
			notifyAll();
		}
	}
	
	public synchronized void requestSave(Disk destDisk, Handler handler) {
		if(mImage != null) {
			SaveRequest request = new SaveRequest();
			request.type = REQ_SAVE;
			request.handlerRef = new WeakReference<Handler>(handler);
			request.overwrite = true;
			request.destDisk = destDisk;
			mSaveRequest = request;
			notifyAll();
		}
	}
	
	//Note: waits for request, then nullifies <type>Request field and returns it
	private synchronized Request waitForRequest() {
		// Rechecks after each wakeup and keeps waiting while every slot is empty.
		while(mLoadRequest == null && mFilterRequest == null && mZoomRequest == null && mApplyRequest == null && mSaveRequest == null) { 
			try {
				wait();
			} catch (InterruptedException e) {
				//@!! Do NOT exit the thread, sleep again!
			}
		}
		Request ret;
		// Pending requests are taken in this order: load, filter, zoom, apply or revert, then
		// save.
		if(mLoadRequest != null) {
			ret = mLoadRequest;
			mLoadRequest = null;
		} else if(mFilterRequest != null) {
			ret = mFilterRequest;
			mFilterRequest = null;
		} else if(mZoomRequest != null) {
			ret = mZoomRequest;
			mZoomRequest = null;
		} else if(mApplyRequest != null) {
			ret = mApplyRequest;
			mApplyRequest = null;
		} else {
			ret = mSaveRequest;
			mSaveRequest = null;
		}
		return ret;
	}
	
	private class ZoomRunnable implements Runnable {

		@Override
		public void run() {
			while(true) {
				Request request = waitForRequest();
				Object result = null;
				Boolean isError = false;
				// The lock is held for the whole operation but released before publishing.
				synchronized (mImage) {
				switch(request.type) {
				case REQ_LOAD:
					String path = ((LoadRequest) request).filePath;
					try { 
						mImage.loadFromFile(path);
						mDoubleBuffer.invalidate();
					} catch (ZException e) { 
						result = e; 
						isError = true; 
					}
					// On success the result is the loaded image width, boxed as an Integer.
					if(!isError)
						result = mImage.mWidth; //@!!! Hack
					break;
				case REQ_FILTER:
					FilterRequest freq = (FilterRequest) request;
					try { 
						result = new BitmapDrawable(ZPS.res, freq.filter.apply(freq.bmSrc, freq.bmDst, freq.imageWidth / mImage.mWidth));
					} catch (ZException e) { 
						result = e; 
						isError = true; 
					}
					break;
				case REQ_ZOOM:
					ZoomRequest zreq = (ZoomRequest) request;
					// Removing the rotation first makes MSCALE_X the plain scale. For example,
					// scale 2, imageWidth 1000 and mImage.mWidth 4000 give fsrcBufWidth 0.5.
					if(zreq.imageAngle != 0.0f)
						zreq.imageMatrix.postRotate(-zreq.imageAngle);
					zreq.imageMatrix.getValues(mMatrixValues);
					float fsrcBufWidth = mMatrixValues[Matrix.MSCALE_X]*zreq.imageWidth/mImage.mWidth;
					if(zreq.imageAngle != 0.0f) {
						// Restores the rotation and reads the values again, so the translation
						// includes it.
						zreq.imageMatrix.postRotate(zreq.imageAngle);
						zreq.imageMatrix.getValues(mMatrixValues);
					}
					//remainder required so source bufer is aligned
					float dxBuffer = Math.round(-mMatrixValues[Matrix.MTRANS_X] % fsrcBufWidth);
					float dyBuffer = Math.round(-mMatrixValues[Matrix.MTRANS_Y] % fsrcBufWidth);
					mMatrixValues[Matrix.MTRANS_X] += dxBuffer;
					mMatrixValues[Matrix.MTRANS_Y] += dyBuffer;
					int isrcBufLeft = (int) (-mMatrixValues[Matrix.MTRANS_X]);
					int isrcBufTop = (int) (-mMatrixValues[Matrix.MTRANS_Y]);
					//round width/height up so we have something to interpolate when rotating
					int isrcBufWidth = (int) Math.ceil(zreq.windowWidth + dxBuffer - (zreq.windowWidth + dxBuffer) % fsrcBufWidth + fsrcBufWidth);
					int isrcBufHeight = (int) Math.ceil(zreq.windowHeight + dyBuffer - (zreq.windowHeight + dyBuffer) % fsrcBufWidth + fsrcBufWidth);
					// The aligned matrix is inverted into zreq.imageMatrix, and that inverse is
					// what writeStart receives.
					mInvertMatrix.setValues(mMatrixValues);
					mInvertMatrix.invert(zreq.imageMatrix);
					mDoubleBuffer.setSize(isrcBufWidth, isrcBufHeight); //this may allocate a bitmap 
					Bitmap destBuffer = mDoubleBuffer.writeStart(zreq.imageMatrix);
					boolean finished = false;
					try { 
						finished = mImage.getScaledRegion(destBuffer, isrcBufLeft, isrcBufTop, isrcBufWidth, isrcBufHeight, fsrcBufWidth, zreq.imageAngle); 
					}
					catch (ZException e) { 
						result = e; 
						isError = true; 
					}
					// When getScaledRegion throws, finished stays false and the buffer keeps its
					// current matrix.
					if(finished)
						mDoubleBuffer.writeEnd(true); //invalidate window
					else
						mDoubleBuffer.writeEnd(false); //go on with current matrix
					break;
				case REQ_APPLY:
					try { 
						mImage.applyFilter(); 
						mDoubleBuffer.invalidate();
						result = mImage.getBestFitIn(ZPS.sizeInitialW, ZPS.sizeInitialH); //@!!! Hack
					} catch (ZException e) { 
						result = e; 
						isError = true; 
					}
					break;
				case REQ_REVERT:
					// On a successful revert the result stays null.
					try { mImage.reload(); } catch (ZException e) { result = e; isError = true; }
					mDoubleBuffer.invalidate();
					break;
				case REQ_SAVE:
					SaveRequest sreq = (SaveRequest)request;
					Disk.FileData destFile;
					// A local copy keeps one file throughout the save, even if requestLoad changes
					// mFile meanwhile.
					Disk.FileData srcFile = mFile;
					if(srcFile == null) {
						result = new Disk.DiskException(R.string.de_save);
						isError = true;
						break;
					}
					// The image is first encoded as JPEG into a local working file. Any failure
					// while encoding becomes a de_save DiskException.
					File workingFile = DiskLocal.getWorkingFile(srcFile.name);
					try {
						try {
							mImage.save(workingFile.getAbsolutePath(), ZPS.jpegSaveQuality);
						} catch (Exception e) {
							throw new Disk.DiskException(R.string.de_save);
						}
						if(sreq.overwrite)
							destFile = sreq.destDisk.saveImageData(workingFile, srcFile);
						else
							destFile = sreq.destDisk.saveImageDataTo(srcFile, workingFile, sreq.destDir);
						// If the destination has no thumbnail or no local copy, it is flagged as
						// downloading and fetched from the destination disk.
						if(destFile.thumbFile == null) {
							destFile.downloadingThumb = true;
							sreq.destDisk.downloadThumb(destFile);
						}
						if(destFile.backingFile == null) {
							destFile.downloadingFile = true;
							sreq.destDisk.downloadImage(destFile);
						}
						try {
							// With no local copy, mImage keeps its current pixels, but mFile still
							// moves to the destination so later draws and saves target it.
							if(destFile.backingFile != null)
								mImage.loadFromFile(destFile.backingFile.getAbsolutePath());
							mFile = destFile;
							mDoubleBuffer.invalidate();
						} catch (Exception e) {
							throw new Disk.DiskException(R.string.de_load);
						}
					} catch (Disk.DiskException e) {
						result = e;
						isError = true;
					}
					// The working file is deleted whether the save succeeded or failed with a
					// DiskException.
					workingFile.delete();
					break;
				default:
					// An unknown type escapes run and ends the worker thread.
					throw new IllegalArgumentException("Bad zoom request "+request.type);
				}
				}
				// The weak reference does not keep a discarded handler alive. The result is either
				// the operation's value or the caught exception.
				publishProgress(request.handlerRef, request.type, result, isError);
			}
		}
	}
	
}
