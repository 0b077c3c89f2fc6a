package com.galronor.android.library.photostudio.exif;

/**
 * Value of an Exif rational tag: numerator over denominator, as stored in the file.
 */
public class Rational
{
	private final long mNumerator;
	private final long mDenominator;

	public Rational(long numerator, long denominator)
	{
		mNumerator=numerator;
		mDenominator=denominator;
	}

	public long getNumerator()
	{
		return(mNumerator);
	}

	public long getDenominator()
	{
		return(mDenominator);
	}
}
