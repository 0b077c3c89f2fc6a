/*
 * A BitmapDrawable that also carries an ImageInfo in the public mInfo field, which stays null
 * until a caller sets it.
 */
package com.galronor.android.library.photostudio.io;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.galronor.android.library.photostudio.img.ImageInfo;

public class ImageDrawable extends BitmapDrawable {

    public ImageInfo mInfo;

    public ImageDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
}
