/*
 * Mutable result of ZImageFactory.getInfo: displayed dimensions, MIME type, and EXIF data or null.
 */
package com.galronor.android.photostudio.img;

public class ZImageInfo {

	//
	// VARIABLES
	public int mWidth;
	public int mHeight;
	public String mMimeType;
	public ZExif mExif;

	//
	// CONSTANTS
	public static final ZImageInfo emptyInfo = new ZImageInfo();

}
