/*
 * Displays an image that the user can pan, pinch-zoom, double-tap zoom, fling and, if allowed,
 * rotate, while keeping the image matrix within bounds. onTouchEvent passes each event to a scale
 * detector, a gesture detector and a rotate detector; every handler edits mCurrMatrix, runs
 * adjustScale and checkBounds, then pushes the matrix with setImageMatrix. mOrigMatrix holds the
 * fit-to-view matrix built from the view and drawable sizes, and comparing against it tells
 * whether the image is zoomed. A shared zoom worker in Globals loads the full-resolution bitmap
 * and renders zoomed views, replying through handleMessage, and onDraw asks it to draw over the
 * base drawable. An optional crop or card-frame reticle constrains movement so the crop rectangle
 * stays covered, and getCropParams reports that rectangle in image terms.
 */
package com.galronor.android.library.photostudio.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.Scroller;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.CardFrames;
import com.galronor.android.library.photostudio.io.FileData;

/**
 * Implements Handler.Callback so the zoom worker's replies to mZoomHandler arrive in handleMessage
 * on the thread that created the view.
 */
public class ZoomImageView extends ImageView implements Handler.Callback {
	/**
	 * Read once when the class is initialised, so Globals.res must already be set before the first
	 * ZoomImageView is created.
	 */
	private static final int TOUCH_PADDING = Globals.res.getDimensionPixelOffset(R.dimen.touch_padding);
	/**
	 * Set only in onSizeChanged and zero until the first layout, which is why requestScaledBitmap
	 * and loadFrameRectangle check for zero.
	 */
	public int mWidth = 0, mHeight = 0; // view dimensions
	private int mImageWidth = 0, mImageHeight = 0; // image bitmap dimensions
	private FileData mFile; // root image file data
	private Matrix mCurrMatrix = new Matrix(); // current image matrix
	private Matrix mOrigMatrix = new Matrix(); // initial image matrix
	/**
	 * Zero means unknown; it is filled from the worker's size in checkDrawable, from file info in
	 * setThumbLoaded or from the load message, and reset when a different file is set.
	 */
	private int mFullWidth; // width of full resolution bitmap
	/**
	 * mOrigScale is the fit matrix's X scale; mFullScale is the extra factor on top of it that
	 * shows the full bitmap one pixel per screen pixel. Example: a 500 px wide drawable in a 1000
	 * px view gives mOrigScale 2, and a 4000 px full width gives mFullScale (1/2)*4000/500 = 4.
	 */
	private float mOrigScale, mFullScale;
	/**
	 * Scratch buffer shared by many methods; its contents are only meaningful right after a
	 * getValues call, and checkBounds relies on adjustCornerSideCollision editing it in place
	 * before setValues.
	 */
	private float[] matrixValues = new float[9];
	private FlingRunnable mFlingRunnable = new FlingRunnable();
	private boolean mAllowRotate = false;
	private boolean mAllowInitRotate;
	/**
	 * Degrees; Java's remainder keeps the sign, so the value stays strictly between -360 and 360.
	 */
	private float mAngle = 0.0f; // image rotation angle
	/**
	 * Set when a pinch begins so that a double tap whose second touch turns into a quick-scale
	 * drag does not also toggle the zoom on release.
	 */
	private boolean mScaledAfterDoubleTap = false;
	private float mCropAspectRatio;
	/** If crop aspect ratio is given, this rectangle stores the output crop rectangle */
	private Rect mCropRect;
	private boolean mDrawFrameReticule;
	/** If crop aspect ratio is given, draw the reticle according to this parameter */
	private boolean mDrawCropReticule;
	/** Card frame bitmap */
	private Bitmap mFrameBitmap;
	/** Card frame bitmap crop rectangle */
	private Rect mFrameBitmapRect;
	private Rect mFrameRect;
	private float mCropReticleMarkerLength;
	private float mCropReticleMarkerWidth;
	private final Paint mCropReticlePaintBg = new Paint();
	private final Paint mCropReticlePaintCorners = new Paint();
	private final Paint mCropReticlePaintLines = new Paint();

	/**
	 * mThumbLoaded gates scaling and double tap; mZoomRequested makes requestFullBitmap send at
	 * most one load request per file.
	 */
	private boolean mThumbLoaded = false, mZoomRequested = false;
	private Handler mZoomHandler = new Handler(this);
	/**
	 * True only after the worker reports a successful full-bitmap load for the current file.
	 */
	private boolean mLoaded = false;
	
	private OnSwitchListener mOnSwitchListener;
	private OnFullBitmapLoadedListener mOnFullBitmapLoadedListener;
	
	/**
	 * Set when a pinch-out triggers a switch; while true onTouchEvent swallows every event, and
	 * init clears it.
	 */
	public boolean mSwitching = false;
	/**
	 * Decided on ACTION_DOWN and kept for the rest of that gesture.
	 */
	private boolean mDeniedOnDown;

	private ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		boolean gotImage;
		float maxScale;

		@Override
		public boolean onScaleBegin (ScaleGestureDetector detector) {
			if (!mThumbLoaded) return true;
			// Also starts the full-bitmap load; gotImage is false while there is no file or it is
			// still downloading, and onScale then refuses to zoom.
			gotImage = requestFullBitmap();
			float origScale = mFullScale * mOrigScale;
			// Cap on the X scale: the scale that shows the full bitmap at 1:1, multiplied by a
			// quarter of the smaller view dimension. Example: origScale 8 in a 1080 px wide view
			// gives 8*270 = 2160.
			maxScale = origScale * (mWidth < mHeight ? mWidth : mHeight) / 4;
			mScaledAfterDoubleTap = true;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scale = detector.getScaleFactor();

			// At the fit position a shrinking pinch never zooms out; a factor below 0.90 instead
			// asks the listener to switch images.
			if (mCurrMatrix.equals(mOrigMatrix) && scale < 1) {
				if (scale < 0.90) {
					if (mOnSwitchListener != null) {
						mSwitching = true;
						mOnSwitchListener.onSwitch(ZoomImageView.this);
					}
				}
				// Returning false tells ScaleGestureDetector the event was not handled, so the
				// factor keeps accumulating and a slow pinch can still cross 0.90.
				return false;
			} else if (!mThumbLoaded || !gotImage) return false;

			mCurrMatrix.getValues(matrixValues);

			// Zooming in past maxScale is ignored, but returning true resets the factor so further
			// spreading does not build up; zooming out is always applied.
			if (scale > 1 && matrixValues[0] * scale > maxScale) {
				return true;
			} else {
				mCurrMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
				adjustScale();
				checkBounds();
				setImageMatrix(mCurrMatrix);
				invalidate();
				return true;
			}
		}
	});
	private GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		private int mLastPointerCount;

		@Override
		public boolean onDown(MotionEvent e) {
			// Starting at zero makes the first onScroll of a gesture a no-op, since any event has
			// at least one pointer.
			mLastPointerCount = 0;
			mFlingRunnable.stop();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			int lastPointerCount = mLastPointerCount;
			mLastPointerCount = e2.getPointerCount();

			// A scroll event whose pointer count differs from the previous one is dropped, so
			// adding or lifting a finger does not make the image jump.
			if (e2.getPointerCount() != lastPointerCount) {
				return false;
			}

			// The detector reports previous minus current position, so the distances are negated
			// to move the image with the finger.
			mCurrMatrix.postTranslate(-distanceX, -distanceY);
			checkBounds();
			setImageMatrix(mCurrMatrix);
			invalidate();
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed (MotionEvent e) {
			performClick();
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			if (!mThumbLoaded) return true;

			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				mScaledAfterDoubleTap = false;
			}

			if (e.getAction() == MotionEvent.ACTION_UP && mScaledAfterDoubleTap == false) {
				// At the fit position the image zooms to full resolution around the tap; otherwise
				// it returns to the fit matrix. If the file cannot be requested yet the tap does
				// nothing.
				if (mOrigMatrix.equals(mCurrMatrix)) {
					if (!requestFullBitmap()) return true;
					mCurrMatrix.postScale(mFullScale, mFullScale, e.getX(), e.getY());
					adjustScale();
					checkBounds();
				} else {
					mCurrMatrix.set(mOrigMatrix);
					// The fit matrix carries no rotation, so the tracked angle must be cleared
					// with it.
					mAngle = 0.0f;
				}
				setImageMatrix(mCurrMatrix);
				invalidate();
			}
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            float velocityY) {
			mFlingRunnable.start((int)velocityX, (int)velocityY);
			return true;
		}
	});
	
	
	private RotateGestureDetector mRotateGestureDetector = new RotateGestureDetector(new RotateGestureDetector.SimpleRotateGestureListener() {
		@Override
		public boolean onRotate (RotateGestureDetector detector) {
			// The angle is applied with postRotate, so it is treated as a delta in degrees.
			float angleDelta = (float) detector.getAngle();

			mAngle += angleDelta;
			mAngle %= 360;

			mCurrMatrix.postRotate(angleDelta, detector.getFocusX(), detector.getFocusY());
			adjustScale();
			// Without a crop rectangle checkBounds would take its axis-aligned branch, which
			// ignores rotation, so it is skipped.
			if (mCropRect != null) checkBounds();
			setImageMatrix(mCurrMatrix);
			invalidate();
			return true;
		}
	});
	
	/**
	 * Drives a fling by running a Scroller in its own coordinate space and applying the change in
	 * position since the last frame as a translation, re-posting itself each frame.
	 */
	private class FlingRunnable implements Runnable {
		private Scroller mScroller;
		private int mLastFlingX;
		private int mLastFlingY;
		public boolean isFlinging = false;

		FlingRunnable () {
			mScroller = new Scroller(getContext());
		}

		public void start (int velocityX, int velocityY) {
			int initialX, initialY;
			
			if (velocityX == 0 && velocityY == 0) return;

			removeCallbacks(this);

			// A negative velocity starts at Integer.MAX_VALUE so the position can decrease while
			// staying inside the 0..MAX_VALUE range given to fling; only the deltas matter.
			initialX = (velocityX < 0) ? Integer.MAX_VALUE : 0;
			initialY = (velocityY < 0) ? Integer.MAX_VALUE : 0;
			mLastFlingX = initialX;
			mLastFlingY = initialY;

			// Velocities are damped to 70% before the fling.
			mScroller.fling(initialX, initialY, (int)(velocityX * 0.7), (int)(velocityY * 0.7), 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);

			isFlinging = true;
			post(this);
		}

		public void stop () {
			removeCallbacks(this);
			mScroller.forceFinished(true);
			isFlinging = false;
		}

		@Override
		public void run() {
			boolean newPos = mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();
			int deltaX = x - mLastFlingX;
			int deltaY = y - mLastFlingY;
			boolean stop;
			
			mCurrMatrix.postTranslate(deltaX, deltaY);
			
			// In the axis-aligned branch this is true only when both axes were clamped; the
			// rotation branch always returns false, so there the fling runs until the scroller
			// finishes.
			stop = checkBounds(); // stop when hitting border

			setImageMatrix(mCurrMatrix);
			invalidate();

			if (newPos && !stop) {
				mLastFlingX = x;
				mLastFlingY = y;
				post(this);
			} else {
				mScroller.forceFinished(true);
				// Cleared before requestScaledBitmap because that method refuses to request while
				// a fling is running.
				isFlinging = false;
				requestScaledBitmap();
			}
		}
	}


	/**
	 * Called from a pinch-out at the fit position; mSwitching stays true until init runs again.
	 */
	public interface OnSwitchListener {
		void onSwitch (ZoomImageView view);
	}
	
	public interface OnFullBitmapLoadedListener {
		/**
		 * succeed mirrors the worker's result code, with arg1 zero meaning success.
		 */
		void onFullBitmapLoaded (boolean succeed);
	}
	
	
// ===========================================================
// Constructors
// ===========================================================

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initiateCropPaint();
		init();
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initiateCropPaint();
		init();
	}

	public ZoomImageView(Context context) {
		super(context);
		initiateCropPaint();
		init();
	}

	private void initiateCropPaint () {
		mCropReticlePaintBg.setStyle(Paint.Style.FILL);
		mCropReticlePaintBg.setColor(Globals.res.getColor(R.color.crop_mask_overlay));
		// The dimension is halved with integer division before the cast, so an odd size such as 5
		// px gives 2.
		mCropReticleMarkerWidth = (float) (Globals.res.getDimensionPixelSize(R.dimen.crop_reticle_markerwidth) / 2);
		mCropReticleMarkerLength = (float) Globals.res.getDimensionPixelSize(R.dimen.crop_reticle_markerlength);
		mCropReticlePaintCorners.setColor(Globals.res.getColor(R.color.crop_mask_markers));
		mCropReticlePaintCorners.setStrokeWidth(mCropReticleMarkerWidth);
		mCropReticlePaintCorners.setStrokeCap(Paint.Cap.SQUARE);
		mCropReticlePaintCorners.setStrokeJoin(Paint.Join.MITER);
		// The line paint copies the corner paint's colour and style, then uses stroke width 0,
		// which Android draws as a one-pixel hairline.
		mCropReticlePaintLines.set(mCropReticlePaintCorners);
		mCropReticlePaintLines.setStrokeWidth(0);
	}
	
	/**
	 * True whenever the image has been moved, zoomed or rotated away from the fit position.
	 */
	public boolean canScroll () {
		return !mOrigMatrix.equals(mCurrMatrix);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void enableQuickScaleDetection () {
		// Quick scale, a double-tap-and-drag zoom, exists only from API 19; its onScaleBegin sets
		// mScaledAfterDoubleTap so the double-tap toggle is skipped.
		if (Build.VERSION.SDK_INT >= 19) { // KitKat
			mScaleGestureDetector.setQuickScaleEnabled(true);
		}
	}
	
	public void init () {
		enableQuickScaleDetection();
		
		// assuming image just switched -> maybe not true but whatever
		mSwitching = false;
		
		Drawable drawable = getDrawable();
		// Without a drawable only mSwitching is reset; sizes and matrices keep their previous
		// values.
		if (null == drawable) return;

		mImageWidth = drawable.getIntrinsicWidth();
		mImageHeight = drawable.getIntrinsicHeight();

		// The current matrix and angle are reset to the fit position, then adjusted so that any
		// crop rectangle is covered.
		initMatrix();
		mCurrMatrix.set(mOrigMatrix);
		mAngle = 0;
		
		adjustScale();
		checkBounds();
		centerImage();
		
		// Portrait images get one 90 degree turn; rotate leaves pushing the matrix to the line
		// below.
		if (mAllowInitRotate && mImageWidth < mImageHeight) rotate(90);
		
		setImageMatrix(mCurrMatrix);
		invalidate();
	}
	
	public void init (FileData file) {
		init(file, false);
	}

	public void init (FileData file, boolean forceReset) {
		// reset upon switching files
		if (forceReset || mFile != file) {
			mZoomRequested = false;
			mLoaded = false;
			mFullWidth = 0;
		}
		
		mFile = file;
		init();
	}

	
	@Override
	public void setImageDrawable (Drawable drawable) {
		super.setImageDrawable(drawable);
		checkDrawable(drawable);
	}
	
	@Override
	public void setImageResource (int resId) {
		super.setImageResource(resId);
		checkDrawable(getDrawable());
	}
	
	private void checkDrawable (Drawable drawable) {
		// A size already known to the worker takes precedence over mFullWidth.
		Pair<Integer, Integer> pair = Globals.mZoomWorker.getSize();
		if (null != pair) mFullWidth = pair.first;
		
		// A drawable of a new size needs a new fit matrix; otherwise only mFullScale is refreshed
		// for the possibly new full width.
		if (drawable != null && (drawable.getIntrinsicWidth() != mImageWidth || drawable.getIntrinsicHeight() != mImageHeight)) {
			init();
		} else {
			mFullScale = (1 / mOrigScale) * (float) mFullWidth / (float) mImageWidth;
		}
	}
	
	private void initMatrix () {
		// need to compute matrix
		RectF src = new RectF(0, 0, mImageWidth, mImageHeight);
		RectF dst = new RectF(0, 0, mWidth, mHeight);
		// CENTER scales uniformly to fit inside the view and centres the result. Example: a
		// 400x300 image in a 1000x1000 view gets scale 2.5, becoming 1000x750 with a vertical
		// offset of 125.
		mOrigMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		mOrigMatrix.getValues(matrixValues);
		mOrigScale = matrixValues[Matrix.MSCALE_X];
		mFullScale = (1 / mOrigScale) * (float) mFullWidth / (float) mImageWidth;
	}


	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mWidth = w;
		mHeight = h;

		// The reticle rectangles depend on the view size, so they are rebuilt before the matrices.
		if (mDrawCropReticule && mCropAspectRatio != 0) {
			if (mDrawFrameReticule) loadFrameRectangle(mFrame);
			else loadCropRectangle();
		}

		// An image at the fit position stays there after the resize; a zoomed image keeps its
		// matrix and is only re-bounded.
		boolean centered = mCurrMatrix.equals(mOrigMatrix);
		initMatrix();
		if (centered) {
			mCurrMatrix.set(mOrigMatrix);
			mAngle = 0;
		}
		adjustScale();
		checkBounds();
		setImageMatrix(mCurrMatrix);
		requestScaledBitmap();
	}
	
	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		
		// The worker draws its zoomed render over the base drawable using the current matrix,
		// before the reticle is drawn.
		Globals.mZoomWorker.draw(mFile, canvas, mCurrMatrix);

		if (mDrawCropReticule) {
			final float cWidth = mWidth;
			final float cHeight = mHeight;
			
			final float mCropRectLeft = mCropRect.left;
			final float mCropRectRight = mCropRect.right;
			final float mCropRectTop = mCropRect.top;
			final float mCropRectBottom = mCropRect.bottom;
			
			// Four bands mask everything outside the crop rectangle: full-width strips above and
			// below, and side strips between its top and bottom.
			canvas.drawRect(0, 0, cWidth, mCropRectTop, mCropReticlePaintBg); 
			canvas.drawRect(0, mCropRectBottom, cWidth, cHeight, mCropReticlePaintBg); 
			canvas.drawRect(0, mCropRectTop, mCropRectLeft, mCropRectBottom, mCropReticlePaintBg);
			canvas.drawRect(mCropRectRight, mCropRectTop, cWidth, mCropRectBottom, mCropReticlePaintBg);

			if (mDrawFrameReticule) {
				if (null != mFrameBitmap) {
					canvas.drawBitmap(mFrameBitmap, mFrameBitmapRect, mFrameRect, null);
				}
			} else {
				// Corner markers sit outside the crop rectangle by the marker width; the one-pixel
				// adjustments make the horizontal and vertical strokes meet at each corner.
				final float markerOffset = mCropReticleMarkerWidth;
				final float mCropRectLeftOffset = mCropRectLeft - markerOffset;
				final float mCropRectTopOffset = mCropRectTop - markerOffset;
				final float mCropRectRightOffset = mCropRectRight + markerOffset - 1;
				final float mCropRectBottomOffset = mCropRectBottom + markerOffset - 1;
				
				// draw corner markers
				final float markerSize = mCropReticleMarkerLength;
				canvas.drawLine(mCropRectLeftOffset - 1, mCropRectTopOffset, mCropRectLeft + markerSize, mCropRectTopOffset, mCropReticlePaintCorners);
				canvas.drawLine(mCropRectLeftOffset, mCropRectTopOffset - 1, mCropRectLeftOffset, mCropRectTop + markerSize, mCropReticlePaintCorners);
				canvas.drawLine(mCropRectRight - markerSize, mCropRectTopOffset, mCropRectRightOffset + 1, mCropRectTopOffset, mCropReticlePaintCorners);
				canvas.drawLine(mCropRectRightOffset, mCropRectTopOffset - 1, mCropRectRightOffset, mCropRectTop + markerSize, mCropReticlePaintCorners);
				canvas.drawLine(mCropRectLeftOffset - 1, mCropRectBottomOffset, mCropRectLeft + markerSize, mCropRectBottomOffset, mCropReticlePaintCorners);
				canvas.drawLine(mCropRectLeftOffset, mCropRectBottom - markerSize, mCropRectLeftOffset, mCropRectBottomOffset + 1, mCropReticlePaintCorners);
				canvas.drawLine(mCropRectRight - markerSize, mCropRectBottomOffset, mCropRectRightOffset + 1, mCropRectBottomOffset, mCropReticlePaintCorners);
				canvas.drawLine(mCropRectRightOffset, mCropRectBottom - markerSize, mCropRectRightOffset, mCropRectBottomOffset + 2 , mCropReticlePaintCorners);
				
				// draw side markers
				final float cropWidth = mCropRectRight - mCropRectLeft;
				final float cropHeight = mCropRectBottom - mCropRectTop;
				final float markerLengthOffset = markerSize / 2;
				float markerPos;
				// Side markers are centred on each edge and run half the marker length to either
				// side of the midpoint.
				markerPos = mCropRectTop + cropHeight / 2;
				canvas.drawLine(mCropRectLeftOffset, markerPos - markerLengthOffset, mCropRectLeftOffset, markerPos + markerLengthOffset, mCropReticlePaintCorners);
				canvas.drawLine(mCropRectRightOffset, markerPos - markerLengthOffset, mCropRectRightOffset, markerPos + markerLengthOffset, mCropReticlePaintCorners);
				markerPos = mCropRectLeft + cropWidth / 2;
				canvas.drawLine(markerPos - markerLengthOffset, mCropRectTopOffset, markerPos + markerLengthOffset, mCropRectTopOffset, mCropReticlePaintCorners);
				canvas.drawLine(markerPos - markerLengthOffset, mCropRectBottomOffset, markerPos + markerLengthOffset, mCropRectBottomOffset, mCropReticlePaintCorners);
				
				// draw rule of thirds
				markerPos = mCropRectLeft + cropWidth / 3;
				canvas.drawLine(markerPos, mCropRectTop, markerPos, mCropRectBottom, mCropReticlePaintLines);
				canvas.drawLine(markerPos + cropWidth / 3, mCropRectTop, markerPos + cropWidth / 3, mCropRectBottom, mCropReticlePaintLines);
				markerPos = mCropRectTop + cropHeight / 3;
				canvas.drawLine(mCropRectLeft, markerPos, mCropRectRight, markerPos, mCropReticlePaintLines);
				canvas.drawLine(mCropRectLeft, markerPos + cropHeight / 3, mCropRectRight, markerPos + cropHeight / 3, mCropReticlePaintLines);
			}
		}
	}
	
	public void setOnSwitchListener (OnSwitchListener listener) {
		mOnSwitchListener = listener;
	}
	
	public void setOnFullBitmapLoadedListener (OnFullBitmapLoadedListener listener) {
		mOnFullBitmapLoadedListener = listener;
	}

	/**
	 * Request full bitmap
	 * @return true if the file is not being downloaded, false otherwise (regardless of request state)
	 */
	public boolean requestFullBitmap () {
		// The result depends only on the file state, so it can be true while a request is already
		// pending.
		boolean result = (mFile != null && !mFile.downloadingFile);
		if (!mZoomRequested && result) {
			mZoomRequested = true;
			Globals.mZoomWorker.requestLoad(mFile, mZoomHandler);
		}
		
		return result;
	}
	
	public boolean isLoaded () {
		return mLoaded;
	}

	/**
	 * Request scaled bitmap (load from memory) for current matrix and width
	 */
	public void requestScaledBitmap () {
		// A render is requested only once the full bitmap is loaded, no fling is running and the
		// view has a size.
		if (mLoaded && mZoomRequested && !mFlingRunnable.isFlinging && mWidth != 0 && mHeight != 0) {
			Globals.mZoomWorker.requestZoom(mCurrMatrix, mImageWidth, mWidth, mHeight, mAngle, mZoomHandler);
		}
	}
	
	/**
	 * Set whether thumbnail image is loaded
	 */
	public void setThumbLoaded (boolean loaded) {
		mThumbLoaded = loaded;
		// When the full width is still unknown it comes from mFile's info, so mFile must be set
		// before the thumbnail is reported as loaded.
		if (mThumbLoaded && mFullWidth == 0) {
			mFullWidth = mFile.info.mWidth;
			mFullScale = (1 / mOrigScale) * (float) mFullWidth / (float) mImageWidth;
		}
	}
	
	/** 
	 * Allow image rotation
	 */
	public void setAllowRotate (boolean allow) {
		mAllowRotate = allow;
		
		if (!mAllowRotate) {
			// Undoes the accumulated rotation about the view origin, then re-bounds the image.
			mCurrMatrix.postRotate(-mAngle);
			checkBounds();
			setImageMatrix(mCurrMatrix);
			mAngle = 0;
		}
	}
	
	/** 
	 * Allow initial rotation of portrait images by 90 degrees
	 */
	public void setAllowInitRotate (boolean allow) {
		mAllowInitRotate = allow;
	}

	/**
	 * Rotate image
	 * @param angle positive angle -> clockwise rotation
	 */
	public void rotate (float angle) {
		mAngle += angle;
		mAngle %= 360;
		// Rotates about the view centre; this method does not call setImageMatrix.
		mCurrMatrix.postRotate(angle, mWidth / 2, mHeight / 2);
		adjustScale();
		checkBounds();
		invalidate();
	}
	
	public void centerImage () {
		// The rotation is removed first so MSCALE_X and MSCALE_Y give the plain scale.
		mCurrMatrix.postRotate(-mAngle);
		mCurrMatrix.getValues(matrixValues);
		final float scaledWidth = (float) mImageWidth * matrixValues[Matrix.MSCALE_X];
		final float scaledHeight = (float) mImageHeight * matrixValues[Matrix.MSCALE_Y];
	
		// An image no larger than the view, with one pixel of tolerance, is left in place and its
		// rotation restored.
		if (scaledWidth <= mWidth + 1 && scaledHeight <= mHeight + 1) {
			mCurrMatrix.postRotate(mAngle);
			return;
		}
		
		// translate so the center of image is in the center of the view
		mCurrMatrix.postTranslate(-(scaledWidth - mWidth) / 2, -(scaledHeight - mHeight) / 2);

		// rotate back around the view center
		mCurrMatrix.postRotate(mAngle, mWidth / 2, mHeight / 2);
		
		adjustScale();
		checkBounds();
		invalidate();
	}
	
	// ===========================================================
	// Crop reticule management
	// ===========================================================
	
	public void showCropReticule (float aspectRatio) {
		// A ratio of zero turns the crop reticle off and drops the crop rectangle.
		mDrawCropReticule = aspectRatio != 0;
		if (mDrawCropReticule) {
			mCropAspectRatio = aspectRatio;
			loadCropRectangle();
		} else {
			mCropRect = null;
		}
		adjustScale();
		checkBounds();
		invalidate();
	}
	
	public void switchCropAspectRatio () {
		// Inverts the ratio, for example 1.5 becomes about 0.667, turning a landscape crop into a
		// portrait one.
		mCropAspectRatio = 1 / mCropAspectRatio;
		loadCropRectangle();
		adjustScale();
		checkBounds();
		invalidate();
	}
	
	public class CropParams {
		public int x, y;
		public int w, h;
		public float a; // angle
		/**
		 * Scale of the unrotated matrix relative to the full-resolution bitmap.
		 */
		public float s; // scale relative to full resolution bitmap
	}
	
	public CropParams getCropParams () {
		// get crop rectangle offset
		mCurrMatrix.getValues(matrixValues);
		// The crop origin is the negated translation of the current (possibly rotated) matrix plus
		// the crop rectangle's position in the view.
		int offsetX = (int) - matrixValues[2];
		int offsetY = (int) - matrixValues[5];
		
		// get scale relative to fullscale bitmap
		mCurrMatrix.postRotate(-mAngle);
		mCurrMatrix.getValues(matrixValues);
		mCurrMatrix.postRotate(mAngle);
		
		final Pair<Integer, Integer> pair = Globals.mZoomWorker.getSize();
		// Needs the worker's full size to be known. Example: X scale 2 on a 500 px drawable with a
		// 4000 px full width gives 2*500/4000 = 0.25.
		float scale = matrixValues[Matrix.MSCALE_X] * (float) mImageWidth / pair.first;
		
		CropParams result = new CropParams();

		result.x = offsetX + mCropRect.left;
		result.y = offsetY + mCropRect.top;
		result.w = mCropRect.right - mCropRect.left;
		result.h = mCropRect.bottom - mCropRect.top;
		result.a = mAngle;
		result.s = scale;
		
		return result;
	}

	private void loadCropRectangle () {
		final int padding = (int) Globals.res.getDimensionPixelSize(R.dimen.crop_reticle_padding);

		// Finds the largest rectangle of the crop ratio inside the padded view and centres it.
		// Example: a 1000x800 view, padding 20 and ratio 1.5 give 960x640, which fits under 760,
		// placed at (20, 80).
		int rectWidth = mWidth - 2 * padding;
		int rectHeight = (int) ((float) rectWidth / mCropAspectRatio);
		if (rectHeight > mHeight - 2 * padding) {
			rectHeight = mHeight - 2 * padding;
			rectWidth = (int) ((float) rectHeight * mCropAspectRatio);
		}
		
		int offsetWidth = (mWidth - rectWidth) / 2;
		int offsetHeight = (mHeight - rectHeight) / 2;
		
		mCropRect = new Rect(offsetWidth, offsetHeight, offsetWidth + rectWidth, offsetHeight + rectHeight);
	}
	
	private final float FRAME_ASPECT_RATIO = 1.4096774f;
	private CardFrames.CardFrame mFrame;
	
	public void showFrameReticule (CardFrames.CardFrame frame) {
		mDrawCropReticule = frame != null;
		mDrawFrameReticule = frame != null;
		
		if (mDrawFrameReticule) {
			mFrameBitmap = frame.getBitmap(Globals.res);
			if (null != mFrameBitmap) mFrameBitmapRect = new Rect(0, 0, mFrameBitmap.getWidth(), mFrameBitmap.getHeight());
			mCropAspectRatio = FRAME_ASPECT_RATIO;
			mFrame = frame;
			loadFrameRectangle(frame);
		} else {
			mCropRect = null;
		}
		adjustScale();
		checkBounds();
		invalidate();
	}
	
	private void loadFrameRectangle (CardFrames.CardFrame frame) {
		// Nothing is computed before layout; onSizeChanged calls this again once the size is
		// known.
		if (mWidth == 0 || mHeight == 0) return;
		
		int rectWidth = mWidth;
		int rectHeight = mHeight;
		// Fits a rectangle of FRAME_ASPECT_RATIO inside the view, using the full width when the
		// view is relatively taller and the full height otherwise.
		if (FRAME_ASPECT_RATIO > ((float) mWidth / (float) mHeight)) {
			rectHeight = (int) ((float) rectWidth / FRAME_ASPECT_RATIO);
		} else {
			rectWidth = (int) ((float) rectHeight * FRAME_ASPECT_RATIO);
		}

		// The crop ratio becomes the frame's own width to height, replacing the value set in
		// showFrameReticule.
		mCropAspectRatio = (float) frame.width / (float) frame.height;
		
		int offsetWidth = (mWidth - rectWidth) / 2;
		int offsetHeight = (mHeight - rectHeight) / 2;
		
		mFrameRect = new Rect(offsetWidth, offsetHeight, offsetWidth + rectWidth, offsetHeight + rectHeight);
		
		// The reference sizes cancel for the horizontal paddings, making them fractions of
		// rectWidth. Example: paddingLeft 0.05 with rectWidth 1000 gives 50 px.
		float frameScale = rectWidth / 1748f;
		int leftOffset = (int) (frame.paddingLeft * 1748f * frameScale);
		int topOffset = (int) (frame.paddingTop * 1240f * frameScale);
		int rightOffset = (int) (frame.paddingRight * 1748f * frameScale);
		int bottomOffset = (int) (frame.paddingBottom * 1240f * frameScale);
		mCropRect = new Rect(
				offsetWidth + leftOffset,
				offsetHeight + topOffset,
				offsetWidth + rectWidth - rightOffset,
				offsetHeight + rectHeight - bottomOffset);
	}
	
	public Matrix getCurrentMatrix () {
		// Returns the live matrix, so any change by the caller moves the image on the next draw.
		return mCurrMatrix;
	}
	
	public void setCurrentMatrix (Matrix matrix) {
		// Stores the caller's matrix itself, so later changes through either reference affect the
		// view.
		mCurrMatrix = matrix;
		adjustScale();
		checkBounds();
		setImageMatrix(mCurrMatrix);
		invalidate();
	}
	
	public void refresh () {
		setImageMatrix(mCurrMatrix);
		invalidate();
	}

	/**
	 * Request full bitmap only if the image is zoomed
	 */
	public void requestFullBitmapIfZoomed () {
		if (!mCurrMatrix.equals(mOrigMatrix))
			requestFullBitmap();
	}

	/**
	 * Scale image so that it is possible to rotate image without black corners
	 */
	private void adjustScale () {
		// Applies only when rotation is allowed and a crop rectangle exists.
		if (!mAllowRotate || null == mCropRect) return;
		
		double d1, d2;
		double alpha; // alpha (cropRect)
		double gamma; // current rotation angle (in radians)
		double c, c1, c2; // hypotenuse (cropRect)
		final double a, b; // width, height (cropRect)
		double borderMaxDiff, borderMaxDiffX, borderMaxDiffY;
		double scaleX, scaleY;
		final double zoomScaleX, zoomScaleY; // new image dimensions/old image dimensions in percent
		
		a = Math.abs(mCropRect.right - mCropRect.left);
		b = Math.abs(mCropRect.bottom - mCropRect.top);
		c = Math.sqrt(a * a + b * b);
		alpha = Math.atan(b / a);
		gamma = Math.toRadians(mAngle);
		
		// c1 and d1 are the widths, and c2 and d2 the heights, of the crop rectangle's two
		// diagonals rotated by the angle; their maxima give the extent the unrotated image must
		// cover. Example: a 300x400 crop at angle 0 gives c 500 and extents 300 by 400.
		c1 = Math.abs(c * Math.cos(gamma + alpha));
		c2 = Math.abs(c * Math.sin(gamma + alpha));
		
		d1 = Math.abs(c * Math.cos(gamma - alpha));
		d2 = Math.abs(c * Math.sin(gamma - alpha));
		
		borderMaxDiffX = Math.max(c1, d1);
		borderMaxDiffY = Math.max(c2, d2);
		
		// Rotating about the origin leaves a plain axis scale in values 0 and 4 for the size
		// check.
		mCurrMatrix.postRotate(-mAngle);
		mCurrMatrix.getValues(matrixValues);
		float trueWidth = mImageWidth * matrixValues[0];
		float trueHeight = mImageHeight * matrixValues[4];

		// Zero means that axis is already large enough. Example: an unrotated width of 250 against
		// an extent of 300 gives 1.2.
		scaleX = (borderMaxDiffX > trueWidth) ? (borderMaxDiffX / trueWidth) : 0;
		scaleY = (borderMaxDiffY > trueHeight) ? (borderMaxDiffY / trueHeight) : 0;
		
		// The image grows uniformly by the larger ratio, so one short axis is enough to scale
		// both.
		if (scaleX > 0 || scaleY > 0) {
			borderMaxDiff = Math.max(scaleX, scaleY);
			zoomScaleX = borderMaxDiff * matrixValues[0];
			zoomScaleY = borderMaxDiff * matrixValues[4];
			matrixValues[0] = (float) zoomScaleX;
			matrixValues[4] = (float) zoomScaleY;
			mCurrMatrix.setValues(matrixValues);
		}
		
		mCurrMatrix.postRotate(mAngle);
	}

	/**
	 * Check corner-side collision and move the image so the corner stays inside
	 */
	private void adjustCornerSideCollision (double x, double y, double sideSrcX, double sideSrcY, double sideDstX, double sideDstY) {
		// get side direction vector
		double offsetX = matrixValues[2];
		double offsetY = matrixValues[5];
		sideSrcX += offsetX;
		sideSrcY += offsetY;
		sideDstX += offsetX;
		sideDstY += offsetY;
		double sideVectorX = sideDstX - sideSrcX;
		double sideVectorY = sideDstY - sideSrcY; 
		// normalize
		double sideVectorLength = Math.sqrt(sideVectorX * sideVectorX + sideVectorY * sideVectorY); // side length or corner point distance
		sideVectorX /= sideVectorLength;
		sideVectorY /= sideVectorLength;
		// corner vector
		double cornerVectorX = x - sideSrcX;
		double cornerVectorY = y - sideSrcY;
		// corner vector projection
		double cornerProjection = cornerVectorX * sideVectorX + cornerVectorY * sideVectorY; 
		// corrected corner
		double correctedX = sideSrcX + cornerProjection * sideVectorX;
		double correctedY = sideSrcY + cornerProjection * sideVectorY;
		// error between original and corrected corner
		double errorX = correctedX - x;
		double errorY = correctedY - y;

		// corner vector projection outside of side vector
		boolean oTL = sideVectorX <= 0 && sideVectorY <= 0 && errorX <= 0 && errorY >= 0;
		boolean oBL = sideVectorX <= 0 && sideVectorY >= 0 && errorX >= 0 && errorY >= 0;
		boolean oTR = sideVectorX >= 0 && sideVectorY <= 0 && errorX <= 0 && errorY <= 0;
		boolean oBR = sideVectorX >= 0 && sideVectorY >= 0 && errorX >= 0 && errorY <= 0;
		boolean outside = oTL || oBL || oTR || oBR;

		if (outside) {
			// Shifting the translation by the error moves the side's line until it passes through
			// the corner.
			matrixValues[2] = (float) (matrixValues[2] - errorX);
			matrixValues[5] = (float) (matrixValues[5] - errorY);
		}
	}

	/**
	 * Check + adjust matrix.
	 * @return true if the image was adjusted in both directions (at the edge or centered)
	 */
	private boolean checkBounds () {
		boolean edgeX = false, edgeY = false;

		// check for corner side collisions
		if (mAllowRotate && mCropRect != null) {
			float trueWidth, trueHeight;
			
			mCurrMatrix.postRotate(-mAngle);
			mCurrMatrix.getValues(matrixValues);
			trueWidth = mImageWidth * matrixValues[0];
			trueHeight = mImageHeight * matrixValues[4];
			mCurrMatrix.postRotate(mAngle);
			mCurrMatrix.getValues(matrixValues);
			
			// conversion to radians
			double angle = Math.toRadians(mAngle);
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			
			// original rectangle
			double A = trueWidth;
			double B = trueHeight;

			// rotated rectangle
			double Ax = 0;
			double Ay = 0;
			// Corners of the rotated image rectangle relative to its translation point: A origin,
			// B along the top edge, C opposite, D along the left edge.
			double Bx = Ax + A * cos;
			double By = Ay + A * sin;
			double Cx = Bx - B * sin;
			double Cy = By + B * cos;
			double Dx = Ax - B * sin;
			double Dy = Ay + B * cos;

			// collisions
			adjustCornerSideCollision(mCropRect.left, mCropRect.top, Ax, Ay, Dx, Dy);
			adjustCornerSideCollision(mCropRect.left, mCropRect.top, Dx, Dy, Cx, Cy);
			adjustCornerSideCollision(mCropRect.left, mCropRect.top, Cx, Cy, Bx, By);
			adjustCornerSideCollision(mCropRect.left, mCropRect.top, Bx, By, Ax, Ay);

			adjustCornerSideCollision(mCropRect.left, mCropRect.bottom, Ax, Ay, Dx, Dy);
			adjustCornerSideCollision(mCropRect.left, mCropRect.bottom, Dx, Dy, Cx, Cy);
			adjustCornerSideCollision(mCropRect.left, mCropRect.bottom, Cx, Cy, Bx, By);
			adjustCornerSideCollision(mCropRect.left, mCropRect.bottom, Bx, By, Ax, Ay);

			adjustCornerSideCollision(mCropRect.right, mCropRect.bottom, Ax, Ay, Dx, Dy);
			adjustCornerSideCollision(mCropRect.right, mCropRect.bottom, Dx, Dy, Cx, Cy);
			adjustCornerSideCollision(mCropRect.right, mCropRect.bottom, Cx, Cy, Bx, By);
			adjustCornerSideCollision(mCropRect.right, mCropRect.bottom, Bx, By, Ax, Ay);
			
			adjustCornerSideCollision(mCropRect.right, mCropRect.top, Ax, Ay, Dx, Dy);
			adjustCornerSideCollision(mCropRect.right, mCropRect.top, Dx, Dy, Cx, Cy);
			adjustCornerSideCollision(mCropRect.right, mCropRect.top, Cx, Cy, Bx, By);
			adjustCornerSideCollision(mCropRect.right, mCropRect.top, Bx, By, Ax, Ay);
			
			mCurrMatrix.setValues(matrixValues);
			
			// This branch never reports an edge, so a fling continues until the scroller ends.
			return false;
		} else {
		
			mCurrMatrix.getValues(matrixValues);
	
			// Any scale at or below the fit scale snaps back to the fit matrix.
			if (mOrigScale >= matrixValues[0]) { // image scaled below original scale
				mCurrMatrix.set(mOrigMatrix);
				return true;
			}
	
			float scaledWidth = (float) mImageWidth * matrixValues[Matrix.MSCALE_X];
			
			// A narrower image is centred; otherwise the left edge may not pass 0 and the right
			// edge may not pass the view's right side. Example: view 1000, scaled width 1500 and
			// translation -600 give -1600 < -1500, so it becomes -500.
			if (mWidth > scaledWidth) {
				matrixValues[2] = (mWidth - scaledWidth) / 2;
				edgeX = true;
			} else if (matrixValues[2] > 0) {
				matrixValues[2] = 0;
				edgeX = true;
			} else if (matrixValues[2] - mWidth < -scaledWidth) {
				matrixValues[2] = (mWidth - scaledWidth);
				edgeX = true;
			}
	
			float scaledHeight = (float) mImageHeight * matrixValues[Matrix.MSCALE_Y];
	
			if (mHeight > scaledHeight) {
				matrixValues[5] = (mHeight - scaledHeight) / 2;
				edgeY = true;
			} else if (matrixValues[5] > 0) {
				matrixValues[5] = 0;
				edgeY = true;
			} else if (matrixValues[5] - mHeight < -scaledHeight) {
				matrixValues[5] = (mHeight - scaledHeight);
				edgeY = true;
			}
	
			// Translations are rounded to whole pixels.
			matrixValues[2] = Math.round(matrixValues[2]);
			matrixValues[5] = Math.round(matrixValues[5]);
			mCurrMatrix.setValues(matrixValues);
			
			return edgeX && edgeY;
		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mSwitching) {
			mDeniedOnDown = true;
			return true;
		}
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// From API 19, a gesture starting within TOUCH_PADDING of any edge is ignored until
			// the next ACTION_DOWN.
			mDeniedOnDown = Build.VERSION.SDK_INT >= 19 && (
					event.getY() < TOUCH_PADDING
					|| event.getY() > mHeight - TOUCH_PADDING
					|| event.getX() < TOUCH_PADDING
					|| event.getX() > mWidth - TOUCH_PADDING); 
		}
		
		if (mDeniedOnDown) {
			return true;
		}
		
		// All detectors receive every event, with no short-circuit, because each needs the full
		// event stream to track its gesture.
		boolean scaleEvent = mScaleGestureDetector.onTouchEvent(event);
		boolean otherEvent = mGestureDetector.onTouchEvent(event);
		boolean rotateEvent = false;
		if (mAllowRotate) rotateEvent = mRotateGestureDetector.onTouchEvent(event);
		// After a scale or gesture ends, a sharp render is requested for the final matrix.
		if (event.getAction() == MotionEvent.ACTION_UP && (scaleEvent || otherEvent)) {
			requestScaledBitmap();
		}
		return scaleEvent || otherEvent || rotateEvent;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1024: // full bitmap loaded
			// arg1 zero means success, and obj then carries the full bitmap width.
			mLoaded = msg.arg1 == 0;
			if (null != mOnFullBitmapLoadedListener) {
				mOnFullBitmapLoadedListener.onFullBitmapLoaded(mLoaded);
			}
			if (mLoaded) {
				mFullWidth = (Integer) msg.obj;
				mFullScale = (1 / mOrigScale) * (float) mFullWidth / (float) mImageWidth;
				if (mThumbLoaded) requestScaledBitmap();
			}
			break;
		case 1026: // scaled bitmap ready
			if (msg.arg1 == 0) invalidate();
			break;
		default:
			// Any other message code is treated as a programming error.
			throw new IllegalArgumentException("Unknown message for zoom " + msg.what);
		}
		
		return true;
	}
	
}
