/*
 * Lays out its children as a RelativeLayout. Once setAspectRatio has set a positive
 * width-to-height ratio, it forces its own height from the width it is offered.
 */
package com.galronor.android.library.photostudio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose height follows its width at a given aspect ratio (width / height).
 */
public class AspectRatioRelativeLayout extends RelativeLayout {

    private float mAspectRatio;

    public AspectRatioRelativeLayout(Context context) {
        super(context);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float ratio) {
        mAspectRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ratio of zero or below, which includes the field's initial value, leaves measuring
        // unchanged. Otherwise the height is cut down to an int, so a width of 400 at ratio 1.5
        // gives a height of 266.
        if (mAspectRatio > 0) {
            int w = View.MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (w / mAspectRatio), View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
