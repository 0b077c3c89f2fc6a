/*
 * Plain mutable holder for one XYZ colour triple, zero by default.
 */
package com.galronor.android.library.photostudio.img;

class TXYZ
{
	  public float mX, mY, mZ;

	  public TXYZ ()
	  { mX = 0; mY = 0; mZ = 0; }

	  public TXYZ (float x, float y, float z)
	  { mX = x; mY = y; mZ = z; }
}
