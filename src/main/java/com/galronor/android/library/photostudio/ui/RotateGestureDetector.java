package com.galronor.android.library.photostudio.ui;

import android.view.MotionEvent;

/**
 * Tracks the angle of the line through two pointers and reports changes in degrees, with a focal
 * point averaged over the pointers still down.
 */
public class RotateGestureDetector {
    private double mInitAngle;    // absolute starting angle, tracked to determine whether we exceeded gesture "touch slop"
    private double mPrevAngle;    // last reported angle (degrees)
    private double mCurrAngle;    // current reported angle (degrees)
    private boolean mInProgress;
    private float mFocusX;
    private float mFocusY;

    private OnRotationGestureListener mListener;

    public RotateGestureDetector(OnRotationGestureListener listener) {
        mListener = listener;
    }

    /**
     * Accepts MotionEvents. Returns whether or not you should consume the touch sequence.
     *
     * @param event - The android MotionEvent
     * @return true - You should "consume" the events. False otherwise.
     */
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getActionMasked();
        // UP and CANCEL finish the stream, and DOWN starts a new one. Either ends a gesture in
        // progress.
        final boolean streamComplete = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (action == MotionEvent.ACTION_DOWN || streamComplete) {
            if (mInProgress) {
                mListener.onRotateEnd(this);
                mInProgress = false;
                mInitAngle = -1;    // unknown
            }

            if (streamComplete) {
                // this is end of this touch sequence
                return true;
            }
        }

        final boolean secondaryPointerChange = action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN;
        final boolean secondaryPointerUp = action == MotionEvent.ACTION_POINTER_UP;
        // The lifting pointer is still in the POINTER_UP event but is excluded from the focal
        // point.
        final int skippedPointerIndex = secondaryPointerUp ? event.getActionIndex() : -1;

        // determine focal point
        float sumX = 0f;
        float sumY = 0f;
        final int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skippedPointerIndex == i) continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        // For example, with three pointers and one lifting, the focus is the average of the other
        // two. POINTER_UP implies at least two pointers, so div is at least 1.
        int div = secondaryPointerUp ? count - 1 : count;
        final float focusX = sumX / div;
        final float focusY = sumY / div;

        // determine angle between the two pointers (0 unless exactly two pointers stay down)
        float deltaX = 0f;
        float deltaY = 0f;
        // With one pointer, or three or more staying down, the angle is atan2(0, 0) = 0. When one
        // of three lifts, the angle is that of the two that stay.
        if ((count == 2 && !secondaryPointerUp) || (count == 3 && secondaryPointerUp)) {
            final int i0 = skippedPointerIndex == 0 ? 1 : 0;
            final int i1 = (skippedPointerIndex == 0 || skippedPointerIndex == 1) ? 2 : 1;
            final float x0 = event.getX(i0);
            final float x1 = event.getX(i1);
            final float y0 = event.getY(i0);
            final float y1 = event.getY(i1);
            deltaX = x0 - x1;
            deltaY = y0 - y1;
        }
        // The angle is in the range -180 to 180. getAngle wraps changes that cross that
        // boundary between moves.
        final double angle = Math.toDegrees(Math.atan2(deltaY, deltaX));

        // handle transition on secondary pointer
        final boolean wasInProgress = mInProgress;      // store the state
        mFocusX = focusX;
        mFocusY = focusY;

        // A change in pointer count ends the gesture and rebases all angles, so the new pointer
        // pair does not produce a jump.
        if (wasInProgress && secondaryPointerChange) {   // secondary pointer down or up
            mListener.onRotateEnd(this);
            mInProgress = false;
            mInitAngle = angle;
        }

        if (secondaryPointerChange) {
            mCurrAngle = angle;
            mPrevAngle = angle;
            mInitAngle = angle;
        }

        // Begins right after a pointer change that interrupted a gesture, or once the angle drifts
        // more than 1 degree from mInitAngle. With one pointer after DOWN, |0 - (-1)| = 1 is not
        // enough.
        if (!mInProgress && (wasInProgress || Math.abs(angle - mInitAngle) > 1)) {
            mCurrAngle = angle;
            mPrevAngle = angle;
            // The listener may refuse, which leaves mInProgress false.
            mInProgress = mListener.onRotateBegin(this);
        }

        if (action == MotionEvent.ACTION_MOVE) {
            mCurrAngle = angle;
            // without a gesture in progress the angle is consumed right away
            if (!mInProgress || mListener.onRotate(this)) {
                // If onRotate returns false, mPrevAngle is kept so the rotation accumulates until
                // it is handled.
                mPrevAngle = mCurrAngle;
            }
        }

        return true;
    }

    public double getAngle() {
        // Change since the last consumed angle. For example, previous 30 and current 45 give 15,
        // and previous 170 and current -170 give 20.
        double delta = mCurrAngle - mPrevAngle;
        if (delta > 180) {
            delta -= 360;
        } else if (delta < -180) {
            delta += 360;
        }
        return delta;
    }

    public float getFocusX() {
        return mFocusX;
    }

    public float getFocusY() {
        return mFocusY;
    }

    /**
     * The listener for receiving notifications when gestures occur.<br>
     * Convenience implementation {@link SimpleRotateGestureListener} exists.
     */
    public interface OnRotationGestureListener {
        /**
         * Responds to rotation events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *            retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled. If an event was not handled, the detector will
         * continue to accumulate rotation until an event is handled.
         */
        public boolean onRotate(RotateGestureDetector detector);

        /**
         * Responds to the beginning of a rotation gesture.
         *
         * @param detector The detector reporting the event - use this to
         *            retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing this gesture.
         */
        public boolean onRotateBegin(RotateGestureDetector detector);

        /**
         * Responds to the end of a rotation gesture.
         *
         * @param detector The detector reporting the event - use this to
         *            retrieve extended info about event state.
         */
        public void onRotateEnd(RotateGestureDetector detector);
    }

    /**
     * A convenience class to extend when you only want to listen for a subset
     * of rotation-related events. It implements all methods of {@link OnRotationGestureListener}.
     */
    public static class SimpleRotateGestureListener implements OnRotationGestureListener {

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {}
    }
}
