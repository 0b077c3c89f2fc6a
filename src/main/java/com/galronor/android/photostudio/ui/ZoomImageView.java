/*
 * A zoomable, pannable and optionally rotatable image view that can draw a crop reticle and report
 * crop parameters. It keeps two matrices: mOrigMatrix fits the drawable, centered, into the view,
 * and mCurrMatrix holds the user's transform. Touches go to scale, gesture and rotate detectors,
 * and each change passes through adjustScale and checkBounds before setImageMatrix. Full-size
 * loading is requested from ZPS.mZoomWorker with mZoomHandler as the reply target. Replies reach
 * handleMessage, which triggers requestScaledBitmap, and onDraw then lets the worker draw over the
 * thumbnail.
 */
package com.galronor.android.photostudio.ui;

import android.annotation.TargetApi;
import android.content.Context;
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

import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.io.Disk;

/**
 * Implements Handler.Callback so that mZoomHandler, built with this object, delivers the worker's
 * replies to handleMessage on the thread that created the view.
 */
public class ZoomImageView extends ImageView implements Handler.Callback {

	/**
	 * Width of the edge band in pixels. On API 19 and later, a touch-down inside it is ignored for
	 * the whole gesture.
	 */
	private final static int TOUCH_PADDING = ZPS.res.getDimensionPixelOffset(R.dimen.touch_padding);	

	public int mWidth = 0, mHeight = 0;
	private int mImageWidth = 0, mImageHeight = 0, mFullWidth;
	/**
	 * mFullScale is the extra factor that maps the fitted thumbnail to full-size pixels, computed
	 * as (1/mOrigScale)*mFullWidth/mImageWidth. Example: a 400px thumbnail fitted at 2.0 with a
	 * full width of 4000 gives 0.5*4000/400 = 5, so the total scale is 2*5 = 10 and 400*10 = 4000
	 * screen pixels.
	 */
	private float mOrigScale, mFullScale;

	private Matrix mOrigMatrix, mCurrMatrix;
	/**
	 * Shared scratch buffer for getValues/setValues. adjustCornerSideCollision reads and edits it
	 * in place, so checkBounds must load it before those calls.
	 */
	private float[] matrixValues;

	private Disk.FileData mFile;
	private FlingRunnable mFlingRunnable;

	/**
	 * mAngle is the rotation in degrees built into mCurrMatrix. onRotate keeps it inside (-360,
	 * 360) with %.
	 */
	private float mCropAspectRatio, mAngle, mCropReticleMarkerWidth, mCropReticleMarkerLength;
	private boolean mAllowRotate;
	private boolean mScaledAfterDoubleTap;	
	private boolean mDrawCropReticule, mDeniedOnDown;
	private Rect mCropRect;
	private final Paint mCropReticlePaintBg = new Paint();
	private final Paint mCropReticlePaintCorners = new Paint();
	private final Paint mCropReticlePaintLines = new Paint();

	/**
	 * mZoomRequested makes requestFullBitmap ask only once per file. mLoaded becomes true on a
	 * successful 1024 reply.
	 */
	private boolean mThumbLoaded = false, mZoomRequested = false;
	private boolean mLoaded = false;
	public boolean mSwitching = false;

	private OnSwitchListener mOnSwitchListener;
	private OnFullBitmapLoadedListener mOnFullBitmapLoadedListener;

	private Handler mZoomHandler;

	public class CropParams {
		int x, y, width, height;
		float angle, scale;
	}

	public interface OnSwitchListener {
		void onSwitch(ZoomImageView view);
	}

	public interface OnFullBitmapLoadedListener {
		void onFullBitmapLoaded(boolean succeeded);
	}

	/**
	 * Drives a Scroller and applies each frame's delta as a translation of mCurrMatrix. It reposts
	 * itself until the scroller ends or checkBounds reports a stop.
	 */
	private class FlingRunnable implements Runnable {

		private Scroller mScroller;
		private int mLastFlingX, mLastFlingY;
		public boolean isFlinging = false;

		public FlingRunnable() {
			mScroller = new Scroller(getContext());
		}

		public void start(int velocityX, int velocityY) {
			if (velocityX != 0 || velocityY != 0) {
				ZoomImageView.this.removeCallbacks(this);

				// A negative velocity starts at the top of the [0, MAX_VALUE] range so the
				// scroller has room to move down. Only frame-to-frame differences are used, so the
				// absolute start does not matter.
				final int startX = velocityX < 0 ? Integer.MAX_VALUE : 0;
				final int startY = velocityY < 0 ? Integer.MAX_VALUE : 0;
				mLastFlingX = startX;
				mLastFlingY = startY;
				// The fling velocity is damped to 70%.
				mScroller.fling(startX, startY, (int)(velocityX * 0.7), (int)(velocityY * 0.7), 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
				isFlinging = true;

				ZoomImageView.this.post(this);
			}
		}

		public void stop() {			
			ZoomImageView.this.removeCallbacks(this);
			mScroller.forceFinished(true); // true -> abort
			isFlinging = false;
		}

		@Override
		public void run() {
			Scroller scroller = mScroller;
			boolean more = scroller.computeScrollOffset();
			final int newX = scroller.getCurrX();
			final int newY = scroller.getCurrY();
			final int dX = newX - mLastFlingX;
			final int dY = newY - mLastFlingY;

			mCurrMatrix.postTranslate(dX, dY);
			// In non-rotating mode, checkBounds returns true when both axes were clamped or the
			// scale snapped back to the fit, which ends the fling. In rotating mode it returns
			// false, so the fling runs until the scroller finishes.
			boolean inCorner = checkBounds();
			setImageMatrix(mCurrMatrix);
			invalidate();

			if (more && !inCorner) {
				 mLastFlingX = newX;
				 mLastFlingY = newY;
				 ZoomImageView.this.post(this);
			} else {
				mScroller.forceFinished(true);
				isFlinging = false;
				// isFlinging is cleared first because requestScaledBitmap does nothing while a
				// fling is flagged.
				requestScaledBitmap();
			}
		}
	}

	/**
	 * The three constructors do the same setup. Field initializers, including
	 * mScaleGestureDetector, run after super() and before this body, so init() finds the detector
	 * already built.
	 */
	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mZoomHandler = new Handler(this);
		mFlingRunnable = new FlingRunnable();
		mOrigMatrix = new Matrix();
		mCurrMatrix = new Matrix();
		mAllowRotate = false;
		mAngle = 0.0f;
		mScaledAfterDoubleTap = false;
		matrixValues = new float[9];
		initiateCropPaint();
		init();
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mZoomHandler = new Handler(this);
		mFlingRunnable = new FlingRunnable();
		mOrigMatrix = new Matrix();
		mCurrMatrix = new Matrix();
		mAllowRotate = false;
		mAngle = 0.0f;
		mScaledAfterDoubleTap = false;
		matrixValues = new float[9];
		initiateCropPaint();
		init();
	}

	public ZoomImageView(Context context) {
		super(context);
		mZoomHandler = new Handler(this);
		mFlingRunnable = new FlingRunnable();
		mOrigMatrix = new Matrix();
		mCurrMatrix = new Matrix();
		mAllowRotate = false;
		mAngle = 0.0f;
		mScaledAfterDoubleTap = false;
		matrixValues = new float[9];
		initiateCropPaint();
		init();
	}

	private void initiateCropPaint() {
		mCropReticlePaintBg.setStyle(Paint.Style.FILL);					
		mCropReticlePaintBg.setColor(ZPS.res.getColor(R.color.crop_mask_overlay));

		// Half of the marker dimension, used both as the corner stroke width and as the outward
		// offset of the markers.
		mCropReticleMarkerWidth = ZPS.res.getDimensionPixelSize(R.dimen.crop_reticle_markerwidth)/2;
		mCropReticleMarkerLength = ZPS.res.getDimensionPixelSize(R.dimen.crop_reticle_markerlength);

		mCropReticlePaintCorners.setColor(ZPS.res.getColor(R.color.crop_mask_markers));	
		mCropReticlePaintCorners.setStrokeWidth(mCropReticleMarkerWidth);
		mCropReticlePaintCorners.setStrokeCap(Paint.Cap.SQUARE);
		mCropReticlePaintCorners.setStrokeJoin(Paint.Join.MITER);

		mCropReticlePaintLines.set(mCropReticlePaintCorners);
		// A stroke width of 0 draws hairlines for the thirds grid.
		mCropReticlePaintLines.setStrokeWidth(0);
	}

	/**
	 * True once the user's transform differs from the fitted one.
	 */
	public boolean canScroll() {
		return !mOrigMatrix.equals(mCurrMatrix);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void enableQuickScaleDetection() {
		// Quick scale (double-tap then drag) can only be enabled from API 19.
		if (Build.VERSION.SDK_INT >= 19) {
			mScaleGestureDetector.setQuickScaleEnabled(true);
		}
	}

	/**
	 * Reads the drawable's intrinsic size, rebuilds the fit matrix, and resets the user transform
	 * and the angle. With no drawable, it keeps the previous sizes and matrices. If the view has
	 * no size yet, onSizeChanged rebuilds the matrices later.
	 */
	public void init() {
		enableQuickScaleDetection();
		mSwitching = false;
		Drawable image = getDrawable();
		if (image != null) {
			mImageWidth = image.getIntrinsicWidth();
			mImageHeight = image.getIntrinsicHeight();
			initMatrix();
			mCurrMatrix.set(mOrigMatrix);
			mAngle = 0.0f;
			setImageMatrix(mCurrMatrix);
			invalidate();
		}
	}

	public void init(Disk.FileData file) {
		init(file, false);
	}

	/**
	 * Load state is reset only for a different file object or when forced. Reusing the same file
	 * keeps mZoomRequested and mLoaded, so the full image is not requested again.
	 */
	public void init(Disk.FileData file, boolean force) {
		if (force || mFile != file) {
			mZoomRequested = false;
			mLoaded = false;
			mFullWidth = 0;
		}
		mFile = file;
		init();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);		
		checkDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		checkDrawable(getDrawable());
	}

	/**
	 * Takes the full width from the worker when it reports a size. The view re-inits only if the
	 * new drawable's size differs. Otherwise only mFullScale is recomputed, so a same-size
	 * drawable keeps the current zoom.
	 */
	private void checkDrawable(Drawable drawable) {
		Pair<Integer, Integer> fullSize = ZPS.mZoomWorker.getSize();
		if (fullSize != null) {
			mFullWidth = fullSize.first;
		}
		if (drawable != null && (drawable.getIntrinsicWidth() != mImageWidth || drawable.getIntrinsicHeight() != mImageHeight)) {
			init();
		} else {
			mFullScale = ((1.0f/mOrigScale) * mFullWidth) / mImageWidth;
		}
	}

	/**
	 * ScaleToFit.CENTER uses the smaller axis ratio and centers the result. Example: a 400x300
	 * image in an 800x400 view gives min(2, 1.333) = 1.333, a width of 533, and a translation X of
	 * about 133.
	 */
	private void initMatrix() {
		// positioning
		RectF src = new RectF(0, 0, mImageWidth, mImageHeight);
		RectF dst = new RectF(0, 0, mWidth, mHeight);
		mOrigMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

		mOrigMatrix.getValues(matrixValues);
		mOrigScale = matrixValues[Matrix.MSCALE_X];
		mFullScale = ((1.0f/mOrigScale) * mFullWidth) / mImageWidth;
	}

	/**
	 * The crop rectangle is rebuilt first because adjustScale and checkBounds read it. An unzoomed
	 * view snaps to the new fit, while a zoomed one keeps its matrix and is only re-clamped.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		if (mCropAspectRatio != 0.0f) {
			loadCropRectangle();
		}
		// This comparison must happen before initMatrix replaces mOrigMatrix.
		boolean initScale = mCurrMatrix.equals(mOrigMatrix);
		initMatrix();
		if (initScale) {
			mCurrMatrix.set(mOrigMatrix);
			mAngle = 0.0f;
		}
		adjustScale();
		checkBounds();
		setImageMatrix(mCurrMatrix);

		requestScaledBitmap();
	}	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The worker draws on top of the base drawable using the current matrix.
		ZPS.mZoomWorker.draw(mFile, canvas, mCurrMatrix);
		if (mDrawCropReticule) {
			// The four rectangles around the crop area darken everything outside it.
			float mw = mWidth;
			float mh = mHeight;
			float l = mCropRect.left;
			float r = mCropRect.right;
			float t = mCropRect.top;
			float b = mCropRect.bottom;

			// background mask
			canvas.drawRect(0, 0, mw, t, mCropReticlePaintBg);
			canvas.drawRect(0, b, mw, mh, mCropReticlePaintBg);
			canvas.drawRect(0, t, l, b, mCropReticlePaintBg);
			canvas.drawRect(r, t, mw, b, mCropReticlePaintBg);

			// corners
			float lo = l - mCropReticleMarkerWidth;
			float to = t - (mCropReticleMarkerWidth);
			float ro = r + (mCropReticleMarkerWidth) - 1;
			float bo = b + (mCropReticleMarkerWidth) - 1;
			float ml = mCropReticleMarkerLength;
			// Corner markers sit outside the crop edge, offset by mCropReticleMarkerWidth, so they
			// do not cover the cropped area.
			canvas.drawLine(lo - 1, to, l + ml, to, mCropReticlePaintCorners);
			canvas.drawLine(lo, to - 1, lo, t + ml, mCropReticlePaintCorners);
			canvas.drawLine(r - ml, to, ro + 1, to, mCropReticlePaintCorners);
			canvas.drawLine(ro, to - 1, ro, t + ml, mCropReticlePaintCorners);
			canvas.drawLine(lo - 1, bo, l + ml, bo, mCropReticlePaintCorners);
			canvas.drawLine(lo, b - ml, lo, bo + 1, mCropReticlePaintCorners);
			canvas.drawLine(r - ml, bo, ro + 1, bo, mCropReticlePaintCorners);
			canvas.drawLine(ro, b - ml, ro, bo + 2, mCropReticlePaintCorners);

			// middle markers
			float wd = (r - l)/2.0f;
			float hd = (b - t)/2.0f;
			// Side-center markers are half the corner length, centered on each edge.
			ml /= 2.0f;
			canvas.drawLine(lo, t + hd - ml, lo, t + hd + ml, mCropReticlePaintCorners);
			canvas.drawLine(ro, t + hd - ml, ro, t + hd + ml, mCropReticlePaintCorners);
			canvas.drawLine(l + wd - ml, to, l + wd + ml, to, mCropReticlePaintCorners);
			canvas.drawLine(l + wd - ml, bo, l + wd + ml, bo, mCropReticlePaintCorners);

			// thirds lines
			wd = (r - l)/3.0f;
			// Rule-of-thirds lines are drawn inside the crop rectangle.
			canvas.drawLine(l + wd, t, l + wd, b, mCropReticlePaintLines);
			canvas.drawLine(l + wd + wd, t, l + wd + wd, b, mCropReticlePaintLines);
			hd = (b - t)/3.0f;
			canvas.drawLine(l, t + hd, r, t + hd, mCropReticlePaintLines);
			canvas.drawLine(l, t + hd + hd, r, t + hd + hd, mCropReticlePaintLines);			
		}
	}

	public void setOnSwitchListener(OnSwitchListener onSwitchListener) {		
		mOnSwitchListener = onSwitchListener;
	}

	public void setOnFullBitmapLoadedListener(OnFullBitmapLoadedListener onFullBitmapLoadedListener) {		
		mOnFullBitmapLoadedListener = onFullBitmapLoadedListener;
	}	

	/**
	 * Returns false when there is no file or it is still downloading, and callers then skip
	 * zooming. Returns true even when the load was already requested.
	 */
	public boolean requestFullBitmap() {
		boolean ret = (mFile != null && !mFile.downloadingFile);
		if (!mZoomRequested && ret) {
			mZoomRequested = true;
			ZPS.mZoomWorker.requestLoad(mFile, mZoomHandler);
		}
		return ret;
	}

	/**
	 * Asks for a render of the current viewport only after the full image has loaded, when no
	 * fling is running and the view has a size.
	 */
	public void requestScaledBitmap() {
		if (mLoaded && mZoomRequested && !mFlingRunnable.isFlinging && mWidth != 0 && mHeight != 0) {
			ZPS.mZoomWorker.requestZoom(mCurrMatrix, mImageWidth, mWidth, mHeight, mAngle, mZoomHandler);
		}
	}	

	/**
	 * When no full width is known yet, this falls back to mFile.info.mWidth, so mFile must be set
	 * before passing true.
	 */
	public void setThumbLoaded(boolean thumbLoaded) {
		mThumbLoaded = thumbLoaded;
		if (mThumbLoaded && mFullWidth == 0) {
			mFullWidth = mFile.info.mWidth;
			mFullScale = ((1.0f/mOrigScale) * mFullWidth) / mImageWidth;
		}
	}

	public void setAllowRotate(boolean allowRotate) {
		mAllowRotate = allowRotate;
		if (!mAllowRotate) {
			// The rotation undoes the angle about the origin, which shifts the translation.
			// checkBounds, now in the non-rotating branch, then re-clamps it.
			mCurrMatrix.postRotate(-mAngle);
			checkBounds();
			setImageMatrix(mCurrMatrix);
			mAngle = 0.0f;
		}
	}	

	/**
	 * A ratio of 0 hides the reticle but leaves mCropAspectRatio unchanged.
	 */
	public void showCropReticule(float aspectRatio) {
		mDrawCropReticule = aspectRatio != 0;
		if (mDrawCropReticule) {
			mCropAspectRatio = aspectRatio;
			loadCropRectangle();
		}
		adjustScale();
		checkBounds();	
		invalidate();
	}

	/**
	 * Flips the orientation, for example 1.333 to 0.75. It assumes a nonzero ratio is already set.
	 */
	public void switchCropAspectRatio() {
		mCropAspectRatio = 1.0f/mCropAspectRatio;
		loadCropRectangle();
		adjustScale();
		checkBounds();	
		invalidate();
	}	

	/**
	 * Does not call setImageMatrix or invalidate, so call refresh() afterwards to show the reset.
	 */
	public void resetZoom() {
		initMatrix();	
		mCurrMatrix.set(mOrigMatrix);
		mAngle  = 0.0f;
	}

	/**
	 * The translation is read from the rotated matrix, so x and y are in that frame. The scale is
	 * read from a temporarily unrotated matrix, which is rotated back straight away. The worker
	 * must report a size.
	 */
	public CropParams getCropParams() {
		mCurrMatrix.getValues(matrixValues);
		int x = (int)-matrixValues[Matrix.MTRANS_X];
		int y = (int)-matrixValues[Matrix.MTRANS_Y];
		mCurrMatrix.postRotate(-mAngle);
		mCurrMatrix.getValues(matrixValues);
		mCurrMatrix.postRotate(mAngle);
		Pair<Integer, Integer> size = ZPS.mZoomWorker.getSize();
		// Example: MSCALE_X 2.5 on a 400px thumbnail gives 1000 screen pixels; against a full
		// width of 4000, the scale is 0.25.
		float scale = (matrixValues[Matrix.MSCALE_X] * mImageWidth)/size.first; // thumb scale relative to full size
		CropParams cp = new CropParams();
		cp.x = mCropRect.left + x;		
		cp.y = mCropRect.top + y;
		cp.width = mCropRect.right - mCropRect.left;
		cp.height = mCropRect.bottom - mCropRect.top;		
		cp.angle = mAngle;
		cp.scale = scale;
		return cp;
	}	

	/**
	 * Fits the largest rectangle of the given ratio inside the view minus padding on each side.
	 * Example: a 1080x1920 view, padding 40 and ratio 1.5 give 1000x666 at (40, 627). Ratio 0.5
	 * first gives a height of 2000, which exceeds 1840, so the result is 920x1840 at (80, 40).
	 */
	private void loadCropRectangle() {
		int borderSize = ZPS.res.getDimensionPixelSize(R.dimen.crop_reticle_padding);
		int width = mWidth - borderSize*2;
		int height = (int) (width / mCropAspectRatio);
		if (height > mHeight - borderSize*2) {
			height = mHeight - borderSize*2;
			width = (int) (height * mCropAspectRatio);			
		}
		int left = (mWidth - width)/2;
		int top = (mHeight - height)/2;
		mCropRect = new Rect(left, top, left + width, top + height);
	}

	/**
	 * Returns the live matrix, so edits to it show up after refresh().
	 */
	public Matrix getCurrentMatrix() {
		return mCurrMatrix;
	}	

	/**
	 * The passed object itself becomes mCurrMatrix and is then clamped in place.
	 */
	public void setCurrentMatrix(Matrix matrix) {
		mCurrMatrix = matrix;
		adjustScale();
		checkBounds();
		setImageMatrix(mCurrMatrix);
		invalidate();
	}

	public void refresh() {
		setImageMatrix(mCurrMatrix);
		invalidate();
	}

	public void requestFullBitmapIfZoomed() {
		if (!mCurrMatrix.equals(mOrigMatrix))
			requestFullBitmap();
	}

	/**
	 * Only in rotate mode. From the crop diagonal, its angle beta and the rotation alfa, it
	 * derives two required lengths. Example: at angle 0, a 1000x666 crop gives 1000 for both.
	 */
	private void adjustScale() {
		if (mAllowRotate) {
			// adjust current scale if needed (some image edge wasn't covered)
			double w_crop = Math.abs(mCropRect.right - mCropRect.left);
			double h_crop = Math.abs(mCropRect.bottom - mCropRect.top);
			double dlzka_uhl = Math.sqrt(w_crop * w_crop + h_crop * h_crop);
			double beta = Math.atan(h_crop / w_crop);
			double alfa = Math.toRadians(mAngle);
			double b_plus_a = alfa + beta;
			double dlzka_mensia1 = Math.abs(Math.cos(b_plus_a) * dlzka_uhl);
			double dlzka_mensia2 = Math.abs(Math.sin(b_plus_a) * dlzka_uhl);
			double b_minus_a = alfa - beta;
			double dlzka_vacsia1 = Math.abs(Math.cos(b_minus_a) * dlzka_uhl);
			double dlzka_vacsia2 = Math.abs(Math.sin(b_minus_a) * dlzka_uhl);
			double dlzka_mensia = Math.max(dlzka_mensia1, dlzka_mensia2);
			double dlzka_vacsia = Math.max(dlzka_vacsia1, dlzka_vacsia2);

			// anti-rotate bitmap to get actual sizes
			mCurrMatrix.postRotate(-mAngle);
			// With the rotation removed, MSCALE_X and MSCALE_Y are pure scales, so the scaled
			// image width and height can be read directly.
			mCurrMatrix.getValues(matrixValues);
			double w_img = mImageWidth * matrixValues[Matrix.MSCALE_X];
			double h_img = mImageHeight * matrixValues[Matrix.MSCALE_Y];

			// find maximum ratio
			double scalew = 0;
			// Zero means no shortfall. Otherwise the ratio is how much the image must grow on that
			// axis, and the larger ratio is applied to both axes.
			double scaleh = 0;
			if (dlzka_mensia > w_img) {
				scalew = (dlzka_mensia / w_img);
			}
			if (dlzka_vacsia > h_img) {
				scaleh = (dlzka_vacsia / h_img);
			}

			// check if any ratio > 0
			if (scalew > 0 || scaleh > 0) {
				scaleh = scalew > scaleh ? scalew : scaleh;
				matrixValues[Matrix.MSCALE_X] *= scaleh;
				// Changing only the scale entries scales about the origin and leaves the
				// translation for checkBounds to fix.
				matrixValues[Matrix.MSCALE_Y] *= scaleh;
				mCurrMatrix.setValues(matrixValues);
			}

			// rotate back
			mCurrMatrix.postRotate(mAngle);
		}
	}

	/**
	 * Side endpoints come relative to the image origin and are shifted by the current translation.
	 * The crop corner is projected onto the line through the side, and the image is moved by the
	 * corner-to-foot vector when the corner lies outside that side.
	 */
	private void adjustCornerSideCollision(double px, double py, double ax1,
			double ay1, double ax2, double ay2) {
		double x0 = matrixValues[Matrix.MTRANS_X]; // translate coordinates
		double y0 = matrixValues[Matrix.MTRANS_Y]; // translate coordinates
		ax1 += x0;
		ay1 += y0;
		ax2 += x0;
		ay2 += y0;
		double x1 = px - ax1;
		double y1 = py - ay1;
		double x2 = ax2 - ax1;
		double y2 = ay2 - ay1;
		double d = Math.sqrt((x2*x2)+(y2*y2));
		x2/=d;
		y2/=d;
		// k is the length of the corner vector projected onto the side's unit direction.
		double k = (x1*x2+y1*y2);
		x1 = ax1+(x2*k);
		y1 = ay1+(y2*k);
		double d1 = x1 - px;
		double d2 = y1 - py;
		// move the image only when the corner lies on the outer side of the edge
		boolean must_fix = (x2<=0 && y2<=0 && d1<=0 && d2>=0) || 
				(x2<=0 && y2>=0 && d1>=0 && d2>=0) || 
				(x2>=0 && y2<=0 && d1<=0 && d2<=0) ||
				(x2>=0 && y2>=0 && d1>=0 && d2<=0);
		// Example: a left side from (0,0) down, translation X 100, corner (40, 40). The foot is
		// (100, 40), so d1 = 60 and d2 = 0. The last condition holds, so the translation becomes
		// 40 and the image edge meets the corner.
		if (must_fix) {
			matrixValues[Matrix.MTRANS_X] -= d1;
			matrixValues[Matrix.MTRANS_Y] -= d2;
		}
	}

	/**
	 * In rotate mode it always returns false. Otherwise it returns true when it snaps back to the
	 * fit or clamps both axes.
	 */
	private boolean checkBounds() {
		boolean ret;

		if (mAllowRotate) {
			// anti-rotate bitmap to get actual sizes and rotate back
			mCurrMatrix.postRotate(-mAngle);
			mCurrMatrix.getValues(matrixValues);
			float w_img = mImageWidth * matrixValues[Matrix.MSCALE_X];
			float h_img = mImageHeight * matrixValues[Matrix.MSCALE_Y];
			mCurrMatrix.postRotate(mAngle);
			mCurrMatrix.getValues(matrixValues);
			double beta = Math.toRadians(mAngle);
			double cos_b = Math.cos(beta);
			double sin_b = Math.sin(beta);

			// scaled image vectors for each corner/side
			double x1b = 0;
			// Corner vectors from the first image corner: 2 is along the width, 4 is along the
			// height, and 3 is their sum.
			double y1b = 0;
			double x2b = cos_b * w_img;
			double y2b = sin_b * w_img;
			double x4b = -sin_b * h_img;
			double y4b = cos_b * h_img;
			double x3b = x2b + x4b;
			double y3b = y2b + y4b;
			// Each of the 16 calls moves matrixValues in turn, so later calls see the earlier
			// corrections. Only the final values are stored back.
			ret = false;

			// for each crop screen corner adjust to closest image side (!the side can be out of the image)
			adjustCornerSideCollision(mCropRect.left, mCropRect.top, x1b, y1b, x4b, y4b);
			adjustCornerSideCollision(mCropRect.left, mCropRect.top, x4b, y4b, x3b, y3b);
			adjustCornerSideCollision(mCropRect.left, mCropRect.top, x3b, y3b, x2b, y2b);
			adjustCornerSideCollision(mCropRect.left, mCropRect.top, x2b, y2b, x1b, y1b);

			adjustCornerSideCollision(mCropRect.left, mCropRect.bottom, x1b, y1b, x4b, y4b);
			adjustCornerSideCollision(mCropRect.left, mCropRect.bottom, x4b, y4b, x3b, y3b);
			adjustCornerSideCollision(mCropRect.left, mCropRect.bottom, x3b, y3b, x2b, y2b);
			adjustCornerSideCollision(mCropRect.left, mCropRect.bottom, x2b, y2b, x1b, y1b);

			adjustCornerSideCollision(mCropRect.right, mCropRect.bottom, x1b, y1b, x4b, y4b);
			adjustCornerSideCollision(mCropRect.right, mCropRect.bottom, x4b, y4b, x3b, y3b);
			adjustCornerSideCollision(mCropRect.right, mCropRect.bottom, x3b, y3b, x2b, y2b);
			adjustCornerSideCollision(mCropRect.right, mCropRect.bottom, x2b, y2b, x1b, y1b);

			adjustCornerSideCollision(mCropRect.right, mCropRect.top, x1b, y1b, x4b, y4b);
			adjustCornerSideCollision(mCropRect.right, mCropRect.top, x4b, y4b, x3b, y3b);
			adjustCornerSideCollision(mCropRect.right, mCropRect.top, x3b, y3b, x2b, y2b);
			adjustCornerSideCollision(mCropRect.right, mCropRect.top, x2b, y2b, x1b, y1b);
			mCurrMatrix.setValues(matrixValues);
		} else {
			// The non-rotating branch clamps against the whole view, not the crop rectangle.
			mCurrMatrix.getValues(matrixValues);

			// return to original
			if (mOrigScale >= matrixValues[Matrix.MSCALE_X]) {
				// At or below the fitted scale, zooming out snaps back to the fit.
				mCurrMatrix.set(mOrigMatrix);
				ret = true;
			} else {
				boolean fixTransX = false, fixTransY = false;

				// image width
				float imageWidth = mImageWidth * matrixValues[Matrix.MSCALE_X];
				// Per axis, the image is centered when smaller than the view; otherwise a gap on
				// the start or end side is closed. Example: a 1080 view, 2000 image width and
				// translation -1000 give -2080 < -2000, so the translation becomes -920.
				if (mWidth > imageWidth) {
					matrixValues[Matrix.MTRANS_X] = (mWidth - imageWidth)/2;
					fixTransX = true;
				} else if (matrixValues[Matrix.MTRANS_X] > 0) {
					matrixValues[Matrix.MTRANS_X] = 0;
					fixTransX = true;
				} else if (matrixValues[Matrix.MTRANS_X] - mWidth < -imageWidth) {
					matrixValues[Matrix.MTRANS_X] = mWidth - imageWidth;
					fixTransX = true;
				}

				// image height
				float imageHeight = mImageHeight * matrixValues[Matrix.MSCALE_Y];
				if (mHeight > imageHeight) {
					matrixValues[Matrix.MTRANS_Y] = (mHeight - imageHeight)/2;
					fixTransY = true;
				} else if (matrixValues[Matrix.MTRANS_Y] > 0) {
					matrixValues[Matrix.MTRANS_Y] = 0;
					fixTransY = true;
				} else if (matrixValues[Matrix.MTRANS_Y] - mHeight < -imageHeight) {
					matrixValues[Matrix.MTRANS_Y] = mHeight - imageHeight;
					fixTransY = true;
				}

				// anti-alias the image (fit to pixels)
				matrixValues[Matrix.MTRANS_X] = Math.round(matrixValues[Matrix.MTRANS_X]);
				// Rounds the translation to whole pixels.
				matrixValues[Matrix.MTRANS_Y] = Math.round(matrixValues[Matrix.MTRANS_Y]);

				mCurrMatrix.setValues(matrixValues);
				ret = fixTransX && fixTransY; // true returns are used for detecting fling end
			}
		}

		return ret;
	}

	private ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		boolean gotImage;
		float maxScale;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// full image scale setup
			if (mThumbLoaded) {
				gotImage = requestFullBitmap();
				// Example: an orig scale of 2, full scale of 5 and shorter side of 1080 give
				// 10*270 = 2700. Setting the flag stops a double-tap release from also toggling
				// the zoom.
				maxScale = (mOrigScale * mFullScale) * (mWidth < mHeight ? mWidth : mHeight) / 4f;
				mScaledAfterDoubleTap = true;
			}
			return true;
		}
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			boolean ret = false;
			float factor = detector.getScaleFactor();
			// At the fit, a pinch-in below 0.9 in one step fires the switch. mSwitching then
			// blocks all touches until init() clears it.
			if (mCurrMatrix.equals(mOrigMatrix) && factor < 1.0f) { // switch detect
				if (factor < 0.9 && mOnSwitchListener != null) {
					mSwitching = true;
					mOnSwitchListener.onSwitch(ZoomImageView.this);
				}
			} else if (mThumbLoaded && gotImage) { // scaling mode
				mCurrMatrix.getValues(matrixValues);
				// A zoom-in past maxScale is refused but still reported as handled. Zooming out is
				// always applied.
				if (factor > 1.0f && (matrixValues[Matrix.MSCALE_X] * factor) > maxScale) {
					ret = true;
				} else {
					mCurrMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					adjustScale();
					checkBounds();
					setImageMatrix(mCurrMatrix);
					invalidate();
					ret = true;
				}
			}
			return ret;
		}
	});

	private GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		private int mLastPointerCount;

		// Stops any fling so that a new touch takes over the matrix at once.
		@Override
		public boolean onDown(MotionEvent e) {		
			mLastPointerCount = 0;
			mFlingRunnable.stop();
			return true;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean ret = false;
			int lastPointerCount = mLastPointerCount;
			mLastPointerCount = e2.getPointerCount();
			// The first scroll after the pointer count changes is skipped, which avoids a jump
			// when a finger is added or lifted. Because the count is reset on down, the first
			// scroll of each gesture is skipped too.
			if (e2.getPointerCount() != lastPointerCount) {
			} else { // move mode
				mCurrMatrix.postTranslate(-distanceX, -distanceY);
				checkBounds();
				setImageMatrix(mCurrMatrix);
				invalidate();
				ret = true;
			}
			return ret;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			performClick();
			return true;
		}
		// Toggles between the fit and a full-size zoom centered on the tap point, applied on the
		// release of the second tap.
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {			
			if (mThumbLoaded) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					mScaledAfterDoubleTap = false;
				}
				if (e.getAction() == MotionEvent.ACTION_UP && !mScaledAfterDoubleTap) {
					// zoom mode
					if (mOrigMatrix.equals(mCurrMatrix)) {
						if (!requestFullBitmap()) return true;
						mCurrMatrix.postScale(mFullScale, mFullScale, e.getX(), e.getY());
						adjustScale();
						checkBounds();
					} else { // return to normal size
						mCurrMatrix.set(mOrigMatrix);
						mAngle = 0;
					}
					setImageMatrix(mCurrMatrix);
					invalidate();
				}
			}
			return true;
		}
		// Only starts the runnable; a zero velocity on both axes starts nothing.
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mFlingRunnable.start((int) velocityX, (int) velocityY);
			return true;
		}
	});

	private RotateGestureDetector mRotateGestureDetector = new RotateGestureDetector(new RotateGestureDetector.SimpleRotateGestureListener() {
		@Override
		public boolean onRotate(RotateGestureDetector detector) {
			float angle = (float)detector.getAngle();
			mAngle += angle;
			mAngle %= 360;
			mCurrMatrix.postRotate(angle, detector.getFocusX(), detector.getFocusY());
			adjustScale();
			checkBounds();
			setImageMatrix(mCurrMatrix);
			invalidate();
			return true;
		}
	});

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;

		if (mSwitching) {
			mDeniedOnDown = true;
			ret = true;
		} else {
			// check for touch on device edge to prevent screen switch conflict
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The edge test is decided on ACTION_DOWN and kept until the next down.
				mDeniedOnDown = Build.VERSION.SDK_INT >= 19 && (event.getY() < TOUCH_PADDING || event.getY() > mHeight - TOUCH_PADDING || event.getX() < TOUCH_PADDING || event.getX() > mWidth - TOUCH_PADDING);
			}

			if (!mDeniedOnDown) {
				// Each detector gets every event. The results are stored separately so that no
				// detector is skipped.
				boolean scale = mScaleGestureDetector.onTouchEvent(event);
				boolean move = mGestureDetector.onTouchEvent(event);
				boolean rotate = mAllowRotate ? mRotateGestureDetector.onTouchEvent(event) : false;
				// On release after a scale or scroll, a new render of the viewport is requested.
				if (event.getAction() == MotionEvent.ACTION_UP && (scale || move)) {
					requestScaledBitmap();
				}
				ret = scale || move || rotate;
			}
		}

		return ret;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1024: // full bitmap loaded
			// arg1 0 means success. On success, obj carries the full width as an Integer.
			mLoaded = msg.arg1 == 0;
			if (mOnFullBitmapLoadedListener != null)
				mOnFullBitmapLoadedListener.onFullBitmapLoaded(mLoaded);
			if (mLoaded) {
				mFullWidth = (Integer) msg.obj;
				mFullScale = ((1.0f/mOrigScale) * mFullWidth) / mImageWidth;
				if (mThumbLoaded) {
					requestScaledBitmap();
				}
			}
			break;
		case 1026: // scaled bitmap ready
			// Redraws only when arg1 is 0.
			if (msg.arg1 == 0) {
				invalidate();
			}
			break;
		default:
			// Any other message code is rejected with an exception.
			throw new IllegalArgumentException("Unknown message for zoom " + msg.what);
		}
		return true;
	}
}
