/*
 * Wraps bitmap decoding, creation and recycling so that OutOfMemoryError, IllegalArgumentException
 * and null platform results all surface as ZImgException carrying a string resource and a
 * description of the failed call. When DEBUG is set, each counted bitmap also adds its byte size
 * and one to a running count under a shared lock, and every change is logged. The tallies only
 * balance when each load or alloc is paired with free, or each add with sub for bitmaps made
 * elsewhere.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.galronor.android.library.photostudio.R;

import java.util.Locale;

public class BitmapMemory
{
	/**
	 * Checked first on every counting path; while false the tallies stay at zero and nothing is
	 * logged, but errors are still converted.
	 */
	static boolean DEBUG = false; // enable only for tracking memory allocations
	
	/**
	 * Running byte total of counted bitmaps, written only while holding mMemorySizeLock.
	 */
	private static int mMemorySize = 0;
	private static int mMemoryCount= 0;
	/**
	 * One lock guards both tallies, so size and count always change together and each log line
	 * shows a matching pair.
	 */
	private static Object mMemorySizeLock = new Object();
	
	/**
	 * Called only with the lock held, so it prints the totals just updated; dividing by 1048576
	 * gives megabytes, so 12000000 bytes prints as 11.444MB.
	 */
	private static void printLog (String prefix, int size, String from)
	{
		String msg=mMemoryCount + "x" + "  " + String.format(Locale.ENGLISH, "%.3fMB / %.3fMB", size/1048576.0f, mMemorySize/1048576.0f) + " --> " + from;
		Log.d("BitmapMemory", prefix + " :: " +msg);
	}

	/**
	 * Counts a bitmap created outside this class, such as an EXIF thumbnail, so that a later free
	 * or sub balances it.
	 */
	public static void add (int size, String from)
	{
		if (!DEBUG) return;
		
		synchronized (mMemorySizeLock)
		{
			mMemorySize+=size;
			mMemoryCount++;
			printLog("add()", size, from);
		}
	}

	public static void sub (int size, String from)
	{
		if (!DEBUG) return;

		synchronized (mMemorySizeLock)
		{
			mMemorySize-=size;
			mMemoryCount--;
			printLog("sub()", size, from);
		}
	}

	/**
	 * BitmapFactory returns null for input it cannot decode, which becomes an illegal-state error;
	 * an OutOfMemoryError becomes the out-of-memory error with the path and sample size. Counting
	 * happens only once a bitmap exists.
	 */
	public static Bitmap load(String path, BitmapFactory.Options opts, String from) throws ZImgException
	{
		Bitmap bmp=null;
		try
		{
			bmp=BitmapFactory.decodeFile(path, opts);
		}
		catch (OutOfMemoryError e)
		{
			throw new ZImgException(R.string.ze_oom, "BitmapMemory.load() => Bitmap.decodeFile(" + path + ", " + opts.inSampleSize + ")");
		}

		if (bmp==null)
		{
			throw new ZImgException(R.string.zx_illegalstate, "BitmapMemory.load() => Bitmap.decodeFile(" + path + ", " + opts.inSampleSize + ") returns NULL");
		}

		if (!DEBUG) return bmp;
		
		synchronized (mMemorySizeLock)
		{
			mMemorySize+=bmp.getByteCount();
			mMemoryCount++;
			printLog("load("+path+", "+bmp.getWidth()+", "+bmp.getHeight()+")", bmp.getByteCount(), from);
		}
		
		return bmp;
	}
	
	/**
	 * createBitmap throws IllegalArgumentException for a non-positive width or height, which is
	 * reported as an invalid-argument error.
	 */
	public static Bitmap alloc(int width, int height, Bitmap.Config config, String from) throws ZImgException
	{
		Bitmap bmp=null;
		try
		{
			bmp=Bitmap.createBitmap(width, height, config);
		}
		catch (OutOfMemoryError e)
		{
			throw new ZImgException(R.string.ze_oom, "BitmapMemory.alloc() => Bitmap.createBitmap(" + width + ", " + height + ")");
		}
		catch (IllegalArgumentException e)
		{
			throw new ZImgException(R.string.zx_invalidargument, "BitmapMemory.alloc() => Bitmap.createBitmap(" + width + ", " + height + ")");
		}

		if (bmp==null)
		{
			throw new ZImgException(R.string.zx_illegalstate, "BitmapMemory.alloc() => Bitmap.createBitmap(" + width + ", " + height + ") returns NULL");
		}

		if (!DEBUG) return bmp;
		
		synchronized (mMemorySizeLock)
		{
			mMemorySize+=bmp.getByteCount();
			mMemoryCount++;
			printLog("alloc("+width+","+height+")", bmp.getByteCount(), from);
		}
		
		return bmp;
	}

	public static Bitmap alloc(Bitmap src, int x, int y, int width, int height, String from) throws ZImgException
	{
		Bitmap bmp=null;
		try
		{
			bmp=Bitmap.createBitmap(src, x, y, width, height);
		}
		catch (OutOfMemoryError e)
		{
			throw new ZImgException(R.string.ze_oom, "BitmapMemory.alloc() => Bitmap.createBitmap(" + x + ", " + y + ", " + width + ", " + height + ")");
		}
		catch (IllegalArgumentException e)
		{
			throw new ZImgException(R.string.zx_invalidargument, "BitmapMemory.alloc() => Bitmap.createBitmap(" + x + ", " + y + ", " + width + ", " + height + ")");
		}

		if (bmp==null)
		{
			throw new ZImgException(R.string.zx_illegalstate, "BitmapMemory.alloc() => Bitmap.createBitmap(" + x + ", " + y + ", " + width + ", " + height + ") returns NULL");
		}

		// createBitmap can hand back the source itself when the region is the whole unchanged
		// bitmap, and counting it again would add bytes no new bitmap holds.
		if (!DEBUG||bmp==src) return bmp;

		synchronized (mMemorySizeLock)
		{
			mMemorySize+=bmp.getByteCount();
			mMemoryCount++;
			printLog("alloc("+width+","+height+")", bmp.getByteCount(), from);
		}
		
		return bmp;
	}

	public static Bitmap alloc(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter, String from) throws ZImgException
	{
		Bitmap bmp=null;
		try
		{
			bmp=Bitmap.createBitmap(src, x, y, width, height, m, filter);
		}
		catch (OutOfMemoryError e)
		{
			throw new ZImgException(R.string.ze_oom, "BitmapMemory.alloc() => Bitmap.createBitmap(" + x + ", " + y + ", " + width + ", " + height + ")");
		}
		catch (IllegalArgumentException e)
		{
			throw new ZImgException(R.string.zx_invalidargument, "BitmapMemory.alloc() => Bitmap.createBitmap(" + x + ", " + y + ", " + width + ", " + height + ")");
		}

		if (bmp==null)
		{
			throw new ZImgException(R.string.zx_illegalstate, "BitmapMemory.alloc() => Bitmap.createBitmap(" + x + ", " + y + ", " + width + ", " + height + ") returns NULL");
		}

		if (!DEBUG||bmp==src) return bmp;

		synchronized (mMemorySizeLock)
		{
			mMemorySize+=bmp.getByteCount();
			mMemoryCount++;
			printLog("alloc("+width+","+height+")", bmp.getByteCount(), from);
		}
		
		return bmp;
	}

	/**
	 * The size is read before recycle because the bitmap must still be valid. recycle runs even
	 * when DEBUG is off, so the caller must not touch bmp afterwards.
	 */
	public static void free(Bitmap bmp, String from)
	{
		if (DEBUG)
		{
			synchronized (mMemorySizeLock)
			{
				mMemorySize-=bmp.getByteCount();
				mMemoryCount--;
				printLog("free("+bmp.getWidth()+","+bmp.getHeight()+")", bmp.getByteCount(), from);
			}
		}
		
		bmp.recycle();
	}
}
