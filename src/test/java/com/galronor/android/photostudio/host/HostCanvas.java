// Stands in for the host's (Skia's) drawing of a bitmap through a matrix or at a position. Robolectric's
// legacy Canvas only records a matrix draw and leaves the target's pixels as they were, and copies a
// positioned bitmap over the target, transparent pixels too; this one maps each target pixel back through
// the matrix and draws the source pixel it lands on (nearest pixel, source over).
// Registered for every test in robolectric.properties.
package com.galronor.android.photostudio.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

@Implements(Canvas.class)
public class HostCanvas extends ShadowLegacyCanvas {
    private Bitmap target;

    @Override
    @Filter(order = Filter.Order.AFTER)
    protected void __constructor__(Bitmap bitmap) {
        super.__constructor__(bitmap);
        target = bitmap;
    }

    @Override
    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        super.setBitmap(bitmap);
        target = bitmap;
    }

    @Override
    @Implementation
    protected void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        super.drawBitmap(bitmap, matrix, paint);
        if (target != null) {
            draw(bitmap, matrix, target);
        }
    }

    @Override
    @Implementation
    protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        int[] before = null;
        if (target != null) {
            before = new int[target.getWidth() * target.getHeight()];
            target.getPixels(before, 0, target.getWidth(), 0, 0, target.getWidth(), target.getHeight());
        }
        super.drawBitmap(bitmap, left, top, paint);
        if (target != null) {
            target.setPixels(before, 0, target.getWidth(), 0, 0, target.getWidth(), target.getHeight());
            Matrix at = new Matrix();
            at.setTranslate(left, top);
            draw(bitmap, at, target);
        }
    }

    /** Draws src into dst, a source point p landing at matrix * p. */
    static void draw(Bitmap src, Matrix matrix, Bitmap dst) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return;
        }
        float[] m = new float[9];
        inverse.getValues(m);

        int sw = src.getWidth(), sh = src.getHeight();
        int dw = dst.getWidth(), dh = dst.getHeight();
        int[] sp = new int[sw * sh];
        int[] dp = new int[dw * dh];
        src.getPixels(sp, 0, sw, 0, 0, sw, sh);
        dst.getPixels(dp, 0, dw, 0, 0, dw, dh);
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                // pixel centres
                float cx = x + 0.5f, cy = y + 0.5f;
                float w = m[6] * cx + m[7] * cy + m[8];
                int sx = (int) Math.floor((m[0] * cx + m[1] * cy + m[2]) / w);
                int sy = (int) Math.floor((m[3] * cx + m[4] * cy + m[5]) / w);
                if (sx < 0 || sy < 0 || sx >= sw || sy >= sh) {
                    continue;
                }
                dp[y * dw + x] = over(sp[sy * sw + sx], dp[y * dw + x]);
            }
        }
        dst.setPixels(dp, 0, dw, 0, 0, dw, dh);
    }

    private static int over(int s, int d) {
        int sa = s >>> 24;
        if (sa == 255) {
            return s;
        }
        int da = d >>> 24;
        int a = sa + da * (255 - sa) / 255;
        if (a == 0) {
            return 0;
        }
        int[] c = new int[3];
        for (int i = 0; i < 3; i++) {
            int shift = 16 - 8 * i;
            int sc = (s >> shift) & 255, dc = (d >> shift) & 255;
            c[i] = (sc * sa + dc * da * (255 - sa) / 255) / a;
        }
        return (a << 24) | (c[0] << 16) | (c[1] << 8) | c[2];
    }
}
