// Stands in for the host's Bitmap.createBitmap(source, x, y, width, height, matrix, filter): as on a
// device, the region is drawn through the matrix into a new bitmap that just holds its mapped bounds.
// Robolectric's legacy bitmap makes that bitmap the right size but leaves it blank. Registered for
// every test in robolectric.properties.
package com.galronor.android.photostudio.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(Bitmap.class)
public class HostBitmap extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix,
            boolean filter) {
        if (matrix == null || matrix.isIdentity()) {
            return ShadowLegacyBitmap.createBitmap(src, x, y, width, height, matrix, filter);
        }
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        Bitmap dst = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()),
                Bitmap.Config.ARGB_8888);

        // region corner to 0,0, then the matrix, then the mapped bounds to 0,0
        Matrix m = new Matrix();
        m.setTranslate(-x, -y);
        m.postConcat(matrix);
        m.postTranslate(-bounds.left, -bounds.top);
        HostCanvas.draw(src, m, dst);
        return dst;
    }
}
