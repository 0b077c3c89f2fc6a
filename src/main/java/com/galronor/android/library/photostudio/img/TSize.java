/*
 * Plain mutable width/height pair; both fields default to zero.
 */
package com.galronor.android.library.photostudio.img;

public class TSize {
    public int mWidth;
    public int mHeight;
}
