/*
 * Holds three float channels starting at zero. convert2XYZ returns each output as a fixed weighted
 * sum of mR, mG and mB.
 */
package com.galronor.android.library.photostudio.img;

class TRGB
{
	  public float mR, mG, mB;

	  public TRGB ()
	  { mR = 0; mG = 0; mB = 0; }
	  
	  public TXYZ convert2XYZ ()
	  {
		  TXYZ xyz = new TXYZ ();
		  xyz.mX = (float) 0.412453 * mR + (float) 0.357580 * mG + (float) 0.180423 * mB;
		  xyz.mY = (float) 0.212671 * mR + (float) 0.715160 * mG + (float) 0.072169 * mB;
		  xyz.mZ = (float) 0.019334 * mR + (float) 0.119193 * mG + (float) 0.950227 * mB;
		  return xyz;
	  }
}
