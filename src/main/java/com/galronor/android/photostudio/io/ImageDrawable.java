package com.galronor.android.photostudio.io;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.galronor.android.photostudio.img.ZImageInfo;

/**
 * Image object that can hold other data like ZImageInfo.
 */
public class ImageDrawable extends BitmapDrawable {
	/**
	 * The info object.
	 */
	public ZImageInfo mInfo;
	
	/**
	 * mInfo stays null until a caller sets it.
	 */
	public ImageDrawable(Resources res, Bitmap bmp) {
		super(res, bmp);
	}
}
