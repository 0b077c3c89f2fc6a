/*
 * Converts an image region to gray using a weighted sum of red, green and blue. The effect
 * parameter, spread over 0 to 12, picks one of 12 segments. Each segment blends linearly between
 * two sets of weights, and every segment ends where the next begins, so the result shifts
 * smoothly. The first and last segments go through Zpp.grayscale2, which takes two extra blending
 * values; all others use Zpp.grayscale.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

public class ZGrayscale extends ZFilter
{
    public ZGrayscale()
    {
        mNameResId = R.string.filter_bw;
        mIconResId = R.drawable.filter_bw;
    }

    Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int w, int h, float s) throws ZException
    {
        if (src == null) {
            throw new ZException(R.string.zx_invalidargument, "ZGrayscale.apply()");
        }
        
        if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
            throw new ZException(R.string.zx_invalidargument, "ZGrayscale.apply()");
        }

        int COUNT = 12;
        float TRANSITION = 1;

        float parameter = PARAMETER_MIN + mParameter / (PARAMETER_MAX - PARAMETER_MIN);
        parameter = 0 + COUNT * parameter;//0.0 .. 12.0
        int srcS = src.getRowBytes();
        int dstS = dst.getRowBytes();
        int srcO = y * srcS + x * 4;
        int dstO = y * dstS + x * 4;

       // The integer part picks the segment and the fraction blends within it: 4.5 gives TYPE 4
       // and RATIO 0.5, so the weights are 0, 0.25 and 0.75.
       int TYPE = (int)parameter;
        float RATIO = parameter - TYPE;

        // A parameter of exactly 12 would pick a segment with no branch, so it is mapped to the
        // end of the last segment.
        if (TYPE == COUNT) {
            TYPE = COUNT - 1;
            RATIO = 1;
        }

        // These luma weights (0.299, 0.587, 0.114) also form the boundary shared by segments 5 and
        // 6.
        float cR = 0.299f;
        float cG = 0.587f;
        float cB = 0.114f;
        float eX = 0;

        float rgb_max = 0;

        //RGBY+L 0.2126,0.7152,0.0722
        if (TYPE == 0) {
            // In every segment the three weight changes add up to zero, so the weights keep
            // summing to 1 for any RATIO; this segment runs from 0.2126, 0.7152, 0.0722 to 0.5,
            // 0.5, 0.
            cR = 0.2126f + (0.2874f * RATIO);
            cG = 0.7152f + (-0.2152f * RATIO);
            cB = 0.0722f + (-0.0722f * RATIO);

            // eX falls from 1 to 0 across segment 0 and stays 0 in every other segment.
            eX = (TRANSITION - RATIO);
       }
        //RB
        else if (TYPE == 1) {
            cR = 0.5f + (0.5f * RATIO);
            cG = 0.5f + (-0.5f * RATIO);
            cB = 0f + (0f * RATIO);
        }
        //B
        else if (TYPE == 2) {
            cR = 1f + (-0.5f * RATIO);
            cG = 0f + (0f * RATIO);
            cB = 0f + (0.5f * RATIO);
        }
        //BM
        else if (TYPE == 3) {
            cR = 0.5f + (-0.5f * RATIO);
            cG = 0f + (0f * RATIO);
            cB = 0.5f + (0.5f * RATIO);
        }
        //M
        else if (TYPE == 4) {
            cR = 0f + (0f * RATIO);
            cG = 0f + (0.5f * RATIO);
            cB = 1f + (-0.5f * RATIO);
        }
        //MW
        else if (TYPE == 5) {
            cR = 0f + (0.299f * RATIO);
            cG = 0.5f + (0.08700001f * RATIO);
            cB = 0.5f + (-0.386f * RATIO);
        }
        //W
        else if (TYPE == 6) {
            cR = 0.299f + (-0.299f * RATIO);
            cG = 0.587f + (-0.08700001f * RATIO);
            cB = 0.114f + (0.386f * RATIO);
        }
        //WC
        else if (TYPE == 7) {
            cR = 0f + (0f * RATIO);
            cG = 0.5f + (0.5f * RATIO);
            cB = 0.5f + (-0.5f * RATIO);
        }
        //C
        else if (TYPE == 8) {
            cR = 0f + (0.5f * RATIO);
            cG = 1f + (-0.5f * RATIO);
            cB = 0f + (0f * RATIO);
        } else if (TYPE == 9) {
            cR = 0.5f + (-0.2874f * RATIO);
            cG = 0.5f + (0.2152f * RATIO);
            cB = 0f + (0.0722f * RATIO);
        } else if (TYPE == 10) {
            cR = 0.2126f + (0.12040001f * RATIO);
            cG = 0.7152f + (-0.38120002f * RATIO);
            cB = 0.0722f + (0.2608f * RATIO);
        }
        //Y
        else if (TYPE == 11) {//0.333,0.334,0.333
            cR = 0.333f + (0f * RATIO);
            cG = 0.334f + (0f * RATIO);
            cB = 0.333f + (0f * RATIO);

            // In the last segment the weights stay fixed at about one third each, and only rgb_max
            // rises, from 0 to 1.
            rgb_max += 1 * RATIO;
        }


        int sts;
        // grayscale is faster, grayscale2 is needed for the luma and min/max blending
        if (TYPE > 0 && TYPE < COUNT - 1) {
            sts = Zpp.grayscale(src, srcO, srcS, dst, dstO, dstS, w, h, cR, cG, cB);
        } else {
            sts = Zpp.grayscale2(src, srcO, srcS, dst, dstO, dstS, w, h, cR, cG, cB, eX, rgb_max);
        }
        // A failed status is wrapped in a ZException that carries the status code.
        if (ZSts.failed(sts)) {
            throw new ZException(R.string.zx_illegalstate, sts, "ZSaturation.apply() => Zpp.saturation()");
        }

        return dst;
    }
}
