/*
 * Runs image operations for the zoom viewer on one low-priority background thread. Callers post
 * work through synchronized request methods, each of which fills one slot and calls notifyAll.
 * waitForRequest blocks until a slot is set and takes requests in a fixed priority order.
 * ZoomRunnable executes each one while holding the mImage lock, then reports the result or
 * exception through publishProgress. Rendered regions go to mDoubleBuffer, which draw paints only
 * for the file last requested. Subclasses supply processUserRequest for type 1030.
 */
package com.galronor.android.library.photostudio.io;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Pair;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.cards.CardFrames;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.img.Filter;
import com.galronor.android.library.photostudio.img.Image;
import com.galronor.android.library.photostudio.img.ZImgException;

import java.lang.ref.WeakReference;

/** Asynchronous wrapper of Image, operated by user gestures.
 */
public class ZoomWorker extends AsyncWorker {
	protected FileData mFile;
	/**
	 * Holds the last rendered region together with the matrix that maps it to the view, and is
	 * invalidated whenever the image content changes.
	 */
	protected DoubleBuffer mDoubleBuffer = new DoubleBuffer();
	protected final Image mImage = new Image();
	
	private final ZoomRunnable mRunnable = new ZoomRunnable();
	/**
	 * Started in the constructor; the loop in ZoomRunnable has no exit except an exception.
	 */
	private final Thread mThread = new Thread(mRunnable);
	
	/**
	 * Scratch storage reused by every zoom, touched only on the worker thread under the mImage
	 * lock.
	 */
	private final float[] mMatrixValues = new float[9]; // temporaries
	private final Matrix mInvertMatrix = new Matrix();
	
	// one pending request per kind, a newer one replaces the older
	private LoadRequest mLoadRequest = null;
	private FilterRequest mFilterRequest = null;
	private ZoomRequest mZoomRequest = null;
	private Request mApplyRequest = null;
	private CardRequest mCardRequest = null;

	/**
	 * Slot for subclass requests, taken last and handled only through processUserRequest.
	 */
	protected Request mUserRequest = null;

	public Matrix mViewerMatrix;
	
	public ZoomWorker() {
		mThread.setPriority(Thread.MIN_PRIORITY);
		mThread.start();
	}
	
	public FileData getFile() { 
		return mFile;
	}
	
	public Pair<Integer, Integer> getSize() {
		return new Pair<Integer, Integer>(mImage.mWidth, mImage.mHeight);
	}
	
	public void unload() {
		// Taking mImage first waits for any running operation to finish. Every pending slot is
		// then cleared so nothing queued runs against the unloaded image.
		synchronized (mImage) {
			mDoubleBuffer.invalidate();
			mImage.unload();
			synchronized (this) {
				mFile = null;
				mLoadRequest = null;
				mFilterRequest = null;
				mZoomRequest = null;
				mApplyRequest = null;
				mCardRequest = null;
				mUserRequest = null;
			}
		}
	}
	
	public void setFilter(Filter f) throws ZImgException {
		mImage.setFilter(f);
	}
	
	public void clearFilter() {
		mImage.clearFilter();
		mDoubleBuffer.invalidate();
	}

	public void draw(FileData file, Canvas canvas, Matrix matrix) {
		// Drawing is skipped for any file other than the one last requested, so a stale view never
		// paints another image's buffer.
		if (file != this.mFile)
			return;
		
		mDoubleBuffer.draw(canvas, matrix);
	}
	
	public synchronized void requestLoad(FileData file, 
			                             Handler progressHandler) {
		LoadRequest req = new LoadRequest();
		req.type = 1024;
		req.handlerRef = new WeakReference<Handler>(progressHandler);
		// The path is read now, on the caller's thread, so file must already have a backing file.
		req.filePath = file.backingFile.getAbsolutePath();
		
		mLoadRequest = req;
		
		mDoubleBuffer.invalidate();
		
		// mFile changes at once, before the worker loads, so draw for the new file sees an
		// invalidated buffer until the load ends.
		this.mFile = file;		
		notifyAll();
	}
	
	public synchronized void requestFilter(Bitmap bmSrc, 
										   Bitmap bmDst, 
										   Filter filter, 
			                               Handler progressHandler) {
		FilterRequest req = new FilterRequest();
		req.type = 1025;
		req.handlerRef = new WeakReference<Handler>(progressHandler);
		req.bmSrc = bmSrc;
		req.bmDst = bmDst;
		req.filter = filter;
		req.imageWidth = bmSrc.getWidth();
		mFilterRequest = req;
		notifyAll();
	}
	
	public synchronized void requestZoom(Matrix imageMatrix, 
			                             int imageWidth, 
			                             int windowWidth, 
			                             int windowHeight, 
			                             float imageAngle,
			                             Handler progressHandler) {
		ZoomRequest req = new ZoomRequest();
		req.type = 1026;
		req.handlerRef = new WeakReference<Handler>(progressHandler);
		// Copied because the worker later rewrites this matrix in place.
		req.imageMatrix = new Matrix(imageMatrix);
		req.imageWidth = imageWidth;
		req.windowWidth = windowWidth;
		req.windowHeight = windowHeight;
		req.imageAngle = imageAngle;
		mZoomRequest = req;
		notifyAll();
	}
	
	public synchronized void requestApply(Handler progressHandler) {
		Request req = new Request();
		req.type = 1027;
		req.handlerRef = new WeakReference<Handler>(progressHandler);
		
		mApplyRequest = req;
		notifyAll();
	}
	
	public synchronized void requestCard(CardStorage cardStorage,
			                             CardFrames.CardFrame frame,
			                             Postcard card,
			                             Handler progressHandler) {
		CardRequest req = new CardRequest();
		req.type = 1028;
		req.cardStorage = cardStorage;
		req.frame = frame;
		req.card = card;
		req.handlerRef = new WeakReference<Handler>(progressHandler);
		
		mCardRequest = req;
		notifyAll();
	}
	
	public synchronized void requestRevert(Handler progressHandler) {
		Request req = new Request();
		req.type = 1029;
		req.handlerRef = new WeakReference<Handler>(progressHandler);
		// Shares the slot with requestApply, so a pending apply and a pending revert replace each
		// other and only the later one runs.
		mApplyRequest = req;
		notifyAll();
	}
	
	private synchronized Request waitForRequest() {
		while (mLoadRequest == null &&
			   mFilterRequest == null &&
			   mZoomRequest == null &&
			   mApplyRequest == null &&
			   mCardRequest == null &&
			   mUserRequest == null)
			try {
				wait();
			} catch (InterruptedException e) {
			}
		
		Request theReq;
		
		// Priority order is load, filter, zoom, apply or revert, card, then user requests, so a
		// new load is handled before any zoom queued with it.
		if (mLoadRequest != null) {
			theReq = mLoadRequest;
			mLoadRequest = null;
		} else if (mFilterRequest != null) {
			theReq = mFilterRequest;
			mFilterRequest = null;
		} else if (mZoomRequest != null) {
			theReq = mZoomRequest;
			mZoomRequest = null;
		} else if (mApplyRequest != null) {
			theReq = mApplyRequest;
			mApplyRequest = null;
		} else if (mCardRequest != null) {
			theReq = mCardRequest;
			mCardRequest = null;			
		} else {
			theReq = mUserRequest;
			mUserRequest = null;
		}
			
		return theReq;
	}
	
	private class ZoomRunnable implements Runnable {
		public void run() {
			while (true) {
				Request request = waitForRequest();
				Object response = null;
				boolean failed = false;
				
				synchronized (mImage) {
				switch (request.type) {
					case 1026: {
						ZoomRequest r = (ZoomRequest) request;
						
						// The rotation is undone first so that MSCALE_X holds the plain scale
						// factor, and it is restored before the translation is read.
						if (r.imageAngle != 0)
							r.imageMatrix.postRotate(-r.imageAngle);
						
						// Calculate (based on desired size, user scroll, user 
						// and screen zoom factors) the region to display
						r.imageMatrix.getValues(mMatrixValues);
						// Converts the matrix scale for an image r.imageWidth pixels wide to the
						// full mImage width: matrix scale 1, imageWidth 1000 and mImage.mWidth
						// 4000 give 0.25.
						float scale = mMatrixValues[Matrix.MSCALE_X] * 
								      r.imageWidth / 
								      mImage.mWidth;
						
						if (r.imageAngle != 0) {
							r.imageMatrix.postRotate(r.imageAngle);
							r.imageMatrix.getValues(mMatrixValues);
						}
						// Snaps the translation so the region origin falls on a multiple of scale.
						// With scale 2 and MTRANS_X -5, dx is round(5 % 2) = 1, the translation
						// becomes -4 and regionX is 4.
						float dx = Math.round(-mMatrixValues[Matrix.MTRANS_X] % 
								              scale);
						float dy = Math.round(-mMatrixValues[Matrix.MTRANS_Y] % 
						                      scale);
						
						mMatrixValues[Matrix.MTRANS_X] += dx;
						mMatrixValues[Matrix.MTRANS_Y] += dy;
						int regionX = (int) -mMatrixValues[Matrix.MTRANS_X];
						int regionY = (int) -mMatrixValues[Matrix.MTRANS_Y];
						
						// Rounds the window size plus the shift down to a multiple of scale and
						// adds one more step, so the region covers the whole window. Width 101
						// with dx 1 and scale 2 gives 102 - 0 + 2 = 104.
						int regionW = (int) Math.ceil(r.windowWidth + dx - 
										              (r.windowWidth + dx) % 
										              scale + 
										              scale);
						int regionH = (int) Math.ceil(r.windowHeight + dy - 
										              (r.windowHeight + dy) % 
										              scale + 
										              scale);
						// The snapped matrix is inverted into r.imageMatrix, which writeStart
						// receives with the buffer.
						mInvertMatrix.setValues(mMatrixValues);
						mInvertMatrix.invert(r.imageMatrix);
						// TODO:  Optimize the case that the new topleft and 
						// size is a subset of the last in cache
						mDoubleBuffer.setSize(regionW, regionH);
						Bitmap buffer = mDoubleBuffer.writeStart(r.imageMatrix);
						boolean success = false;
						
						try {
							success = mImage.getScaledRegion(buffer,
								  							 regionX, regionY,
								  							 regionW, regionH,
								  							 scale,
								  							 r.imageAngle);
						} catch (ZImgException e) {
							failed = true;
							response = e;
						}
						
						// Runs even after an exception, with success false, so the buffer always
						// leaves its writing state.
						mDoubleBuffer.writeEnd(success);
						
						break;
					}
					
					case 1024: {
						LoadRequest r = (LoadRequest) request;
						
						try {
							mImage.loadFromFile(r.filePath);
							mDoubleBuffer.invalidate();
							response = mImage.mWidth;
						} catch (ZImgException e) {
							failed = true;
							response = e;
						}
						
						break;						
					}
					
					case 1025: {
						FilterRequest r = (FilterRequest) request;
						
						try {
							// r.imageWidth / mImage.mWidth gives the source bitmap's scale
							// relative to the full image.
							response = new BitmapDrawable(
										Globals.res,
										r.filter.apply(
											    r.bmSrc, 
											    r.bmDst, 
											    r.imageWidth / mImage.mWidth));
							
						} catch (ZImgException e) {
							failed = true;
							response = e;
						}
						
						break;
					}
					
					case 1027: {
						try {
							mImage.applyFilter();
							mDoubleBuffer.invalidate();			
							// The response is the filtered image fitted into the initial view
							// size.
							response = mImage.getBestFitIn(
									Globals.sizeInitialW, 
									Globals.sizeInitialH);

						} catch (ZImgException e) {
							failed = true;
							response = e;
						}
	
						break;						
					}
					
					case 1029: {
						try {
							mImage.reload();
						} catch (ZImgException e) {
							failed = true;
							response = e;
						}
						// The buffer is invalidated whether or not the reload succeeded.
						mDoubleBuffer.invalidate();
						
						break;						
					}
					
					case 1028: {
						CardRequest req = (CardRequest) request;
						
						try {
							Bitmap filterResult = mImage.getFilterResult();
							
							// Without a card, a new one is created from the filter result;
							// otherwise the given card's front is replaced and that card is
							// returned.
							if (req.card == null)
								response = req.cardStorage.
										       createCard(
										    		   filterResult,
										    		   req.frame);
							else {
								req.cardStorage.setCardFront(
										            req.card,
										            filterResult,
										            req.frame);
								response = req.card;
							}							
						} catch (ZException e) {
							failed = true;
							response = e;
						}
						
						break;
					}
					
					case 1030: {
						try {
							processUserRequest(request);
						} catch (ZException e) {
							failed = true;
							response = e;
						}

						break;
					}
					
					default:
						// Thrown out of run, so an unknown type ends the worker thread.
						throw new IllegalArgumentException("Bad zoom request " +
														   request.type);
				}
				}
				
				// Called after the mImage lock is released; failed tells the receiver that
				// response holds the exception.
				publishProgress(request.handlerRef, 
						        request.type, 
						        response, 
						        failed);								
			}
		}
	}
	
	private class LoadRequest extends Request {
		String filePath;
	}
	
	private class CardRequest extends Request {
		CardStorage cardStorage;
		CardFrames.CardFrame frame;
		Postcard    card;
	}

	private class FilterRequest extends Request {
		Bitmap bmSrc;
		Bitmap bmDst;
		Filter filter;
		/**
		 * A float, so the width ratio computed by the worker is not truncated to an integer.
		 */
		float  imageWidth;
	}
	
	private class ZoomRequest extends Request {
		Matrix imageMatrix;
		int imageWidth;
		int windowWidth;
		int windowHeight;
		float imageAngle;
	}
	
	protected class Request {
		int type;
		WeakReference<Handler> handlerRef;
	}
	
	/**
	 * Reached only for type 1030; subclasses override it to handle the request they put in
	 * mUserRequest.
	 */
	protected void processUserRequest(Request r) throws ZException {
		throw new NullPointerException();
	}
}
