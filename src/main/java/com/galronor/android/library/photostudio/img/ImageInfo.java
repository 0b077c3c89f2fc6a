/*
 * Holds an image's displayed size, MIME type and EXIF data, as filled in by getInfo.
 */
package com.galronor.android.library.photostudio.img;


public class ImageInfo {
	 public int mWidth;
	 public int mHeight;
	 public String mMimeType;
	 public Exif mExif;
	 
	 public static final ImageInfo emptyInfo = new ImageInfo();
}
