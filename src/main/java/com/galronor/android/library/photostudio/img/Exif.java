package com.galronor.android.library.photostudio.img;

/**
 * Shared by all callers and never loaded here, so hasExif() returns false.
 */
public class Exif extends ExifEx
{
	public static final Exif emptyExif=new Exif(); // for when no Exif information is present
}
