/*
 * Loads images for queued requests on a background thread and hands each result back through
 * publishProgress. run takes requests from the LoadQueue one at a time and skips those whose
 * Handler has been collected. For each remaining request it builds a LoadResponse and fills its
 * drawable via getImage, which picks the source file and target size by request type and may store
 * the result in a Globals cache. pause and resume gate the loop through mStateLock: a paused
 * worker finishes its current request and stops before taking the next.
 */
package com.galronor.android.library.photostudio.io;

import android.graphics.Bitmap;
import android.os.Handler;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.img.ImageFactory;
import com.galronor.android.library.photostudio.img.ThumbFactory;

import java.io.File;
import java.lang.ref.WeakReference;

class LoadWorker extends AsyncWorker implements Runnable {
	/**
	 * Guards mPaused and is the monitor that resume notifies and run waits on.
	 */
	private final Object mStateLock = new Object();
	private boolean mPaused = false;

	private LoadQueue mRequestQueue;

	LoadWorker(LoadQueue queue) {
		super();
		mRequestQueue = queue;
	}

	public void pause() {
		synchronized (mStateLock) {
			mPaused = true;
		}
	}

	public void resume() {
		synchronized (mStateLock) {
			mPaused = false;
			mStateLock.notify();
		}
	}

	public void run() {
		while (true) {
			synchronized (mStateLock) {
				// Checked in a loop, so an interrupt or spurious wakeup while still paused goes
				// back to waiting.
				while (mPaused)
					try {
						mStateLock.wait();
					} catch (InterruptedException e) {
					}
			}

			LoadQueue.LoadRequest request = mRequestQueue.nextRequest();
			// A null request from the queue is the only way out of the loop and ends the thread.
			if (request == null)
				return;

			WeakReference<Handler> handler = request.handlerRef;
			// A null reference means no handler was given, and the load still runs; only a
			// reference whose target has been collected skips the request.
			if (handler != null) {
				// don't notify dead handlers
				if (handler.get() == null)
					continue;
			}

			LoadQueue.LoadResponse response = new LoadQueue.LoadResponse();
			response.file = request.file;
			response.data = request.data;

			response.drawable = getImage(request);
			publishProgress(request.handlerRef, request.type, response, false);
		}
	}

	private ImageDrawable getImage(LoadQueue.LoadRequest request) {
		FileData file = request.file;
		ImageDrawable image;
		
		// Types 770 and 769 load the backing file at the initial or gallery size, record image
		// info and cache the result. Type 768 loads the thumbnail file with fill-in scaling into
		// thumbCache. Type 771 loads at postcard size and caches nothing.
		switch (request.type) {
		case 770:
			if (file.backingFile == null)
				return null;

			image = getBitmapDrawable(file.backingFile,
									  Globals.sizeInitialW,
									  Globals.sizeInitialH,
									  false);

			if (image == null)
				return null;
			
			setImageInfo(file, image);
			Globals.imageCache.put(file, image);
			break;
			
		case 769:
			if (file.backingFile == null)
				return null;

			image = getBitmapDrawable(file.backingFile,
									  Globals.sizeGalleryW,
									  Globals.sizeGalleryH,
									  false);

			if (image == null)
				return null;

			setImageInfo(file, image);
			Globals.bigThumbCache.put(file, image);
			break;
			
		case 768:
			if (file.thumbFile == null)
				return null;

			image = getBitmapDrawable(file.thumbFile,
					                  Globals.sizeThumb,
					                  Globals.sizeThumb,
					                  true);

			if (image == null)
				return null;

			Globals.thumbCache.put(file, image);
			break;
			
		case 771:
			if (file.backingFile == null)
				return null;
			
			final int SIZE_POSTCARD_HEIGHT = Globals.res.
					  getDimensionPixelSize(R.dimen.postcard_item_height);
			// Width is derived from the dimension resource height by a fixed ratio and truncated
			// by the cast.
			final int SIZE_POSTCARD_WIDTH = (int) (SIZE_POSTCARD_HEIGHT * 1.4096774f);
			
			image = getBitmapDrawable(file.backingFile,
					                  SIZE_POSTCARD_WIDTH,
					                  SIZE_POSTCARD_HEIGHT,
					                  false);

			if (image == null)
				return null;
			
			break;
			
		default:
			throw new IllegalStateException("Invalid load request " +
											request.type);
		}
		
		// Reached by every type, including 768 and 771, which skip setImageInfo; a failure leaves
		// info null and the image is still returned.
		if (file.info == null) {
			try {
				file.info = ImageFactory.getInfo(file.backingFile.getAbsolutePath());						
			} catch (Exception e) {				
			}
		}

		return image;
	}
	
	private ImageDrawable getBitmapDrawable(File file,
			                                int width,
			                                int height,
			                                boolean fillIn) {
		Bitmap bitmap = null;
		
		// Throwable is caught so that decoding errors, out-of-memory errors included, become a
		// null result instead of ending the worker thread.
		try {
			if (fillIn)
				bitmap = ThumbFactory.loadFillIn(file.getAbsolutePath(),
						                         width,
						                         height);
			else
				bitmap = ThumbFactory.loadBestFitIn(file.getAbsolutePath(),
						                            width,
						                            height);
		} catch (Throwable t) {
		}
			

		if (bitmap == null)
			return null;
		else
			return new ImageDrawable(Globals.res, bitmap);		
	}

	/**
	 * Fetches the info once per FileData while fetching succeeds, then shares that object with the
	 * drawable; on failure the drawable gets null.
	 */
	private void setImageInfo(FileData file, ImageDrawable image) {
		if (file.info == null) {
			try {
				file.info = ImageFactory.getInfo(file.backingFile.getAbsolutePath());						
			} catch (Exception e) {				
			}
		}
		image.mInfo = file.info;		
	}
}
