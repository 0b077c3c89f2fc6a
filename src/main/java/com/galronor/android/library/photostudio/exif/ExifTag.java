package com.galronor.android.library.photostudio.exif;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One Exif tag: its id (IFD and tag number, see ExifInterfaceEx), its TIFF data type and its
 * components, kept as the raw bytes of the file in the byte order they were read with.
 */
public class ExifTag
{
	static final short TYPE_UNSIGNED_BYTE=1;
	static final short TYPE_ASCII=2;
	static final short TYPE_UNSIGNED_SHORT=3;
	static final short TYPE_UNSIGNED_LONG=4;
	static final short TYPE_UNSIGNED_RATIONAL=5;
	static final short TYPE_BYTE=6;
	static final short TYPE_UNDEFINED=7;
	static final short TYPE_SHORT=8;
	static final short TYPE_LONG=9;
	static final short TYPE_RATIONAL=10;
	static final short TYPE_FLOAT=11;
	static final short TYPE_DOUBLE=12;

	// bytes of one component by type; a rational is two 4-byte numbers
	private static final int[] TYPE_SIZES={0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

	private final int		mTagId;
	private final short		mDataType;
	private int				mCount;
	private byte[]			mBytes;
	private ByteOrder		mOrder;

	ExifTag(int tagId, short dataType, int count, byte[] bytes, ByteOrder order)
	{
		mTagId=tagId;
		mDataType=dataType;
		mCount=count;
		mBytes=bytes;
		mOrder=order;
	}

	int getTagId()
	{
		return(mTagId);
	}

	int getComponentCount()
	{
		return(mCount);
	}

	public short getDataType()
	{
		return(mDataType);
	}

	/**
	 * The first component of an integer tag; defaultValue for an empty or non-integer tag.
	 */
	public int getValueAsInt(int defaultValue)
	{
		if (mCount<1) return(defaultValue);
		switch (mDataType)
		{
			case TYPE_UNSIGNED_BYTE:
			case TYPE_UNDEFINED:
			case TYPE_BYTE:
			case TYPE_UNSIGNED_SHORT:
			case TYPE_SHORT:
			case TYPE_UNSIGNED_LONG:
			case TYPE_LONG:
				return((int)getComponent(0));
			default:
				return(defaultValue);
		}
	}

	/**
	 * The first component of a rational tag; defaultValue/1 for an empty or non-rational tag.
	 */
	public Rational getValueAsRational(long defaultValue)
	{
		if (mCount<1 || (mDataType!=TYPE_UNSIGNED_RATIONAL && mDataType!=TYPE_RATIONAL))
			return(new Rational(defaultValue, 1));
		return(getValueAt(ByteBuffer.wrap(mBytes).order(mOrder), 0));
	}

	/**
	 * Text of any tag: an ASCII tag up to its terminating NUL, others as their components separated
	 * by spaces, rationals as "numerator/denominator".
	 */
	public String forceGetValueAsString()
	{
		if (mDataType==TYPE_ASCII)
		{
			String s=new String(mBytes, 0, Math.min(mCount, mBytes.length), StandardCharsets.US_ASCII);
			int end=s.indexOf('\0');
			return(end<0 ? s : s.substring(0, end));
		}

		ByteBuffer b=ByteBuffer.wrap(mBytes).order(mOrder);
		StringBuilder sb=new StringBuilder();
		for (int i=0; i<mCount; i++)
		{
			if (i>0) sb.append(' ');
			switch (mDataType)
			{
				case TYPE_UNSIGNED_RATIONAL:
				case TYPE_RATIONAL:
					Rational r=getValueAt(b, i);
					sb.append(r.getNumerator()).append('/').append(r.getDenominator());
					break;
				case TYPE_FLOAT:
					sb.append(b.getFloat(i*4));
					break;
				case TYPE_DOUBLE:
					sb.append(b.getDouble(i*8));
					break;
				default:
					sb.append(getComponent(i));
			}
		}
		return(sb.toString());
	}

	/**
	 * Sets one integer component (an unsigned rational as value/1); false when the tag's type is
	 * no integer or unsigned rational type or cannot hold the value.
	 */
	public boolean setValue(int value)
	{
		ByteBuffer b;
		switch (mDataType)
		{
			case TYPE_UNSIGNED_SHORT:
				if (value<0 || value>0xffff) return(false);
				b=ByteBuffer.allocate(2).order(mOrder).putShort((short)value);
				break;
			case TYPE_UNSIGNED_LONG:
				if (value<0) return(false);
				b=ByteBuffer.allocate(4).order(mOrder).putInt(value);
				break;
			case TYPE_LONG:
				b=ByteBuffer.allocate(4).order(mOrder).putInt(value);
				break;
			case TYPE_UNSIGNED_RATIONAL:
				if (value<0) return(false);
				b=ByteBuffer.allocate(8).order(mOrder).putInt(value).putInt(1);
				break;
			default:
				return(false);
		}
		mBytes=b.array();
		mCount=1;
		return(true);
	}

	/**
	 * Sets the text of an ASCII tag (stored with its terminating NUL), or an unsigned rational
	 * written "numerator/denominator" as forceGetValueAsString gives it; false for other types.
	 */
	public boolean setValue(String value)
	{
		if (mDataType==TYPE_UNSIGNED_RATIONAL && value!=null && value.matches("\\d{1,9}/\\d{1,9}"))
		{
			int slash=value.indexOf('/');
			mBytes=ByteBuffer.allocate(8).order(mOrder).putInt(Integer.parseInt(value.substring(0, slash)))
					.putInt(Integer.parseInt(value.substring(slash+1))).array();
			mCount=1;
			return(true);
		}
		if (mDataType!=TYPE_ASCII || value==null) return(false);
		byte[] s=value.getBytes(StandardCharsets.US_ASCII);
		mBytes=new byte[s.length+1];
		System.arraycopy(s, 0, mBytes, 0, s.length);
		mCount=mBytes.length;
		return(true);
	}

	/**
	 * The raw bytes in the given byte order, each component swapped when it differs from the
	 * order they are kept in.
	 */
	byte[] getBytes(ByteOrder order)
	{
		if (order.equals(mOrder)) return(mBytes);
		int size=(mDataType==TYPE_UNSIGNED_RATIONAL || mDataType==TYPE_RATIONAL) ? 4 : TYPE_SIZES[mDataType];
		byte[] out=new byte[mBytes.length];
		for (int i=0; i+size<=mBytes.length; i+=size)
			for (int j=0; j<size; j++)
				out[i+j]=mBytes[i+size-1-j];
		return(out);
	}

	private Rational getValueAt(ByteBuffer b, int i)
	{
		if (mDataType==TYPE_RATIONAL)
			return(new Rational(b.getInt(i*8), b.getInt(i*8+4)));
		return(new Rational(b.getInt(i*8) & 0xffffffffL, b.getInt(i*8+4) & 0xffffffffL));
	}

	private long getComponent(int i)
	{
		ByteBuffer b=ByteBuffer.wrap(mBytes).order(mOrder);
		switch (mDataType)
		{
			case TYPE_BYTE:				return(b.get(i));
			case TYPE_UNSIGNED_SHORT:	return(b.getShort(i*2) & 0xffff);
			case TYPE_SHORT:			return(b.getShort(i*2));
			case TYPE_UNSIGNED_LONG:	return(b.getInt(i*4) & 0xffffffffL);
			case TYPE_LONG:				return(b.getInt(i*4));
			default:					return(b.get(i) & 0xff);
		}
	}
}
