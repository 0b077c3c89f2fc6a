/*
 * Lets a LinearLayout drag a picture of one row. startDrag captures the row into a
 * semi-transparent bitmap, dispatchDraw paints it over the children, and each move shifts it
 * vertically by the pointer's delta. While a picture exists, touches are not passed to children.
 * Lifting the tracked pointer, lifting the last finger, or a cancel drops the picture and reports
 * the end. The public mDraggableView must be set before a drag starts, because its top offsets the
 * picture's position.
 */
package com.galronor.android.photostudio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Improved LinearLayout supporting one drag at a time with automatic screen redraws.
 */
public class DragLayout extends LinearLayout {

  private int mLastEventY;
  private BitmapDrawable mDragRowDrawable;
  private int mDragPointerId;
  private Rect mDragRowBounds;
  /**
   * Its top is added to row coordinates in getDragShadow, so dragged rows are positioned relative
   * to this view.
   */
  public View mDraggableView;

  public interface OnDragListener {
    /** 
     * Called when the dragged row moves.
     */
    void onDragMoved(MotionEvent mevent);
    
    /** 
     * Called when dragging is started.
     */
    void onDragStarted();
    
    /** 
     * Called when dragging is ended.
     */
    void onDragEnded();
  }
  
  private OnDragListener mOnDragListener;

  public DragLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public DragLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DragLayout(Context context) {
    super(context);
  }
  
  public void setOnDragListener(OnDragListener listener) {
    mOnDragListener = listener;
  }
  
  // Drag handling

  public void startDrag(View draggedView) {
    // The drag starts only when the caller calls this; the picture is drawn from the row's current
    // appearance.
    mDragRowDrawable = getDragShadow(draggedView);
    if (mOnDragListener != null) mOnDragListener.onDragStarted();
  }
  
  private void stopDrag() {
    mDragRowDrawable = null;
    // Redraws so the picture disappears from the screen.
    invalidate();
    if (mOnDragListener != null) mOnDragListener.onDragEnded();
  }

  @Override protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // Painted after the children so the picture stays above every row.
    if (mDragRowDrawable == null) return;
    // draw the dragged row on top of rows below
    mDragRowDrawable.draw(canvas);
  }

  /** 
   * Make picture of dragged row and display it for dragging.
   */
  private BitmapDrawable getDragShadow(View rowWithShadowView) {
    // The row must already be laid out, since createBitmap throws for zero width or height.
    Bitmap bmp = Bitmap.createBitmap(rowWithShadowView.getWidth(),
        rowWithShadowView.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas cnvs = new Canvas(bmp);
    rowWithShadowView.draw(cnvs);
    // compute position
    final int scrollY = mDraggableView.getTop();
    // E.g. a row with top 40 inside a draggable view whose top is 100 gets picture bounds starting
    // at 140 in this layout.
    mDragRowBounds = new Rect(
        rowWithShadowView.getLeft(),
        rowWithShadowView.getTop() + scrollY,
        rowWithShadowView.getRight(),
        rowWithShadowView.getBottom() + scrollY
    );

    BitmapDrawable shadow = new BitmapDrawable(bmp);
    shadow.setBounds(mDragRowBounds);
    shadow.setAlpha(DRAG_ALPHA);
    return shadow;
  }

  /** 
   * Change dragging shadow to a new one. (e.g. when captured older shadow is wrong).
   */
  public void changeDragShadow(View rowWithShadowView) {
    // don't change bounds of the shadow
    Bitmap bmp = Bitmap.createBitmap(rowWithShadowView.getWidth(),
        rowWithShadowView.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas cnvs = new Canvas(bmp);
    rowWithShadowView.draw(cnvs);

    mDragRowDrawable = new BitmapDrawable(bmp);
    // Reuses mDragRowBounds so the new picture keeps the current drag position; this needs an
    // earlier startDrag, since the bounds are created there.
    mDragRowDrawable.setBounds(mDragRowBounds);
    mDragRowDrawable.setAlpha(DRAG_ALPHA);
    invalidate();
  }

  /**
   * 196 of 255 makes the picture about 77% opaque.
   */
  private static final int DRAG_ALPHA = 196; // 0..255

  private void handleTouchEvent(MotionEvent mevent) {
    int id = -1;
    switch (mevent.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      // Recorded on every down, even with no drag, so the first move's delta starts from the touch
      // point.
      mLastEventY = (int) mevent.getY();
      mDragPointerId = mevent.getPointerId(0);
      break;
    case MotionEvent.ACTION_MOVE:
      // After the tracked pointer lifts, later moves are ignored until the next down sets a new
      // pointer.
      if (mDragPointerId == -1) break;
      int pointerIndex = mevent.findPointerIndex(mDragPointerId);
      int eventY = (int) mevent.getY(pointerIndex);
      // E.g. last y 100 and current y 112 give dy 12, moving the picture 12 pixels down.
      int dy = eventY - mLastEventY;
      mLastEventY = eventY;
      // mLastEventY is still updated without a drag, so a drag started mid-gesture begins from the
      // latest position.
      if (mDragRowDrawable == null) break;
      mDragRowBounds.offset(0, dy);
      mDragRowDrawable.setBounds(mDragRowBounds);
      invalidate();
      
      if (mOnDragListener != null) mOnDragListener.onDragMoved(mevent);
      
      break;
    case MotionEvent.ACTION_POINTER_UP:
      // Extract the index of the pointer that left the touch sensor
      id = (mevent.getAction() &
          MotionEvent.ACTION_POINTER_INDEX_MASK) >>
          MotionEvent.ACTION_POINTER_INDEX_SHIFT;
      // Only the pointer that drives the drag ends it; other fingers lifting are ignored.
      if (mevent.getPointerId(id) == mDragPointerId) {
        mDragPointerId = -1;
        stopDrag();
      }
      break;
    case MotionEvent.ACTION_UP:
      // Called on every up, so onDragEnded fires even if no drag was running.
      stopDrag();
      break;
    case MotionEvent.ACTION_CANCEL:
      stopDrag();
      break;
    }
  }

  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    // While a picture exists, the children never see the event and it counts as handled;
    // handleTouchEvent runs for every event either way.
    boolean ret = mDragRowDrawable != null || super.dispatchTouchEvent(ev);
    handleTouchEvent(ev);
    return ret;
  }
}
