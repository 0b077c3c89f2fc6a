/*
 * Detects a two-finger rotation from touch events and reports begin, rotate and end to a listener,
 * together with the focal point of the pointers. onTouchEvent measures the angle of the line
 * between two pointers and starts a gesture once that angle moves more than ANGLE_SLOP degrees
 * from where it began. It ends the gesture on DOWN, UP, CANCEL or a pointer change, and getAngle
 * gives the turn since the last accepted update.
 */
package com.galronor.android.photostudio.ui;

import android.view.MotionEvent;

public class RotateGestureDetector {
	public static interface OnRotationGestureListener {
		boolean onRotateBegin(RotateGestureDetector detector);
		boolean onRotate(RotateGestureDetector detector);
		void onRotateEnd(RotateGestureDetector detector);
	}
	
	@SuppressWarnings("unused")
	public static class SimpleRotateGestureListener implements OnRotationGestureListener {
		@Override
		public boolean onRotateBegin(RotateGestureDetector detector) {
			return true;
		}

		@Override
		public boolean onRotate(RotateGestureDetector detector) {
			return false;
		}

		@Override
		public void onRotateEnd(RotateGestureDetector detector) {}
	}
	
	private OnRotationGestureListener mListener;
	
	private double mInitAngle;
	private double mCurrAngle;
	private double mPrevAngle;
	private float mFocusX;
	private float mFocusY;
	private boolean mInProgress;
	//min angle to really rotate
	private static final double ANGLE_SLOP = 1.0;
	
	public RotateGestureDetector(OnRotationGestureListener listener) {
		this.mListener = listener;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		//Do the bookeeping...
		final int action = event.getActionMasked();

		final boolean streamComplete = action == MotionEvent.ACTION_UP ||
		action == MotionEvent.ACTION_CANCEL;

		if (action == MotionEvent.ACTION_DOWN || streamComplete) {
			if (mInProgress) {
				mListener.onRotateEnd(this);
				mInProgress = false;
				mInitAngle = -1.0;
			}
			if (streamComplete) {
				return true;
			}
		}

		final boolean configChange = action == MotionEvent.ACTION_POINTER_DOWN ||
		action == MotionEvent.ACTION_POINTER_UP;
		final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
		final int skipIndex = pointerUp ? event.getActionIndex() : -1;

		// Determine focal point
		float sumX = 0, sumY = 0;
		final int count = event.getPointerCount();
		for (int i = 0; i < count; i++) {
			if (skipIndex == i) continue;
			sumX += event.getX(i);
			sumY += event.getY(i);
		}
		// The lifting pointer is left out of the average, so the divisor drops by one.
		final int div = pointerUp ? count - 1 : count;
		final float focusX = sumX / div;
		final float focusY = sumY / div;

		float x1 = 0;
		float y1 = 0;

		// Vector between the two pointers
		if((count == 2 && !pointerUp) || (count == 3 && pointerUp)) {
			// Pointer pair: with two pointers it is 0 and 1; with three and one lifting it is the
			// other two, e.g. lifting 1 gives 0 and 2. With any other count x1 and y1 stay 0, and
			// atan2 yields an angle of 0.
			final int i0 = skipIndex == 0 ? 1 : 0;
			final int i1 = (skipIndex == 0 || skipIndex == 1) ? 2 : 1;
			x1 = event.getX(i0) - event.getX(i1);
			y1 = event.getY(i0) - event.getY(i1);
		}
		final double current = Math.atan2(y1, x1);       
		double angle = Math.toDegrees(current);

		boolean wasInProgress = mInProgress;
		mFocusX = focusX;
		mFocusY = focusY;
		// A pointer change ends a running gesture and re-bases all angles; because wasInProgress
		// is true, the next check restarts it at once without waiting for the slop.
		if (mInProgress && configChange) {
			mListener.onRotateEnd(this);
			mInProgress = false;
			mInitAngle = angle;
		}
		if (configChange) {
			mPrevAngle = mCurrAngle = angle;
			mInitAngle = mCurrAngle;
		}
		if (!mInProgress &&
		(wasInProgress || Math.abs(angle - mInitAngle) > ANGLE_SLOP)) {
			mPrevAngle = mCurrAngle = angle;
			mInProgress = mListener.onRotateBegin(this);
		}
		if (action == MotionEvent.ACTION_MOVE) {
			mCurrAngle = angle;
			boolean updatePrevious = true;
			if (mInProgress) {
				// A false return keeps mPrevAngle, so small turns add up until the listener
				// accepts them.
				updatePrevious = mListener.onRotate(this);
			}
			if (updatePrevious) {
				mPrevAngle = mCurrAngle;
			}
		}
		return true;
	}
	
	public double getAngle() {
		double delta = mCurrAngle - mPrevAngle;
		while (delta > 180.0) delta -= 360.0;
		while (delta < -180.0) delta += 360.0;
		return delta;
	}
	public float getFocusX() { return mFocusX; }
	public float getFocusY() { return mFocusY; }
}
