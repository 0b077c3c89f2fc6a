/*
 * Width and height pair held in public mutable fields, with no validation.
 */
package com.galronor.android.photostudio.img;

public class ZSize {
  public int mWidth;
  public int mHeight;
}
