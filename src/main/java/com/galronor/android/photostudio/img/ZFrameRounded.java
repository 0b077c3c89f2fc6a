/*
 * Draws a rounded frame in a single color through Zpp.frameRounded. It reads from src and writes
 * to dst, within the width by height region that starts at (x, y). The frame thickness follows the
 * effect parameter and the given scale.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.photostudio.R;

import java.security.InvalidParameterException;

public class ZFrameRounded extends ZFrame
{
    public ZFrameRounded(int color)
    {
        // Only black and white set a name resource here; any other color keeps the inherited
        // mNameResId.
        if (color == COLOR_BLACK) {
            mNameResId = R.string.frame_simple_black;
        } else if (color == COLOR_WHITE) {
            mNameResId = R.string.frame_simple_white;
        }
        setColor(color, color, color); 
    }

    Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int width, int height, float scale) throws InvalidParameterException, IllegalStateException
    {
        if (src == null) {
            throw new InvalidParameterException();
        }

        if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
            throw new InvalidParameterException();
        }

        float parameter = PARAMETER_MIN + mParameter / (PARAMETER_MAX - PARAMETER_MIN);

        int srcS = src.getRowBytes();
        int dstS = dst.getRowBytes();
        // Byte offset of pixel (x, y) at four bytes per pixel; for y 2, x 3 and a 400-byte row,
        // this gives 812.
        int srcO = y * srcS + x * 4;
        int dstO = y * dstS + x * 4;

        float s = Math.min((float)mWidth, (float)mHeight);
        // Thickness is 1% of the shorter side plus up to 15% more as the parameter grows. For a
        // 1000x800 size, a parameter of 0.5 and scale 1, that is 8 + 60 = 68.
        s = (0.01f * s + 0.15f * s * parameter) * scale;
        int w = Math.round(mWidth * scale);
        int h = Math.round(mHeight * scale);

        int sts = Zpp.frameRounded(src, srcO, srcS, dst, dstO, dstS, width, height, s, mRed, mGreen, mBlue, mAlpha, mX, mY, w, h);
        // Any negative status from Zpp.frameRounded is raised as IllegalStateException.
        if (sts < 0) {
            throw new IllegalStateException();
        }
        
        return dst;
    }
}
