/*
 * Reads image files' size and EXIF orientation, decodes them as ARGB_8888 bitmaps at a
 * power-of-two sample size chosen to fit memory, and writes bitmaps back to files. rotate90 and
 * rotate270 turn a JPEG by rewriting only its EXIF orientation tag when that tag is 0, 1, 3, 6 or
 * 8. In every other case they decode and rotate the pixels, and re-encode them when the source is
 * PNG or GIF. resample fits an image into a target box, bakes its EXIF orientation into the pixels
 * with the same matrices as autoRotate, and saves the result to another file. Bitmaps are
 * allocated and released through BitmapMemory, and rotate and resample free their intermediate
 * bitmaps both on success and when an error is thrown.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;


public class ImageFactory  {

	/**
	 * Compared with equals against the decoder's outMimeType to choose the rotate path and the
	 * output format in resample.
	 */
	static String MIMETYPE_JPEG = "image/jpeg";
	static String MIMETYPE_PNG = "image/png";
	static String MIMETYPE_GIF = "image/gif";

	/**
	 * Number of full-size 4-byte-per-pixel bitmaps that rotate asks getAvailableSampleSize to
	 * budget for.
	 */
	static int LOAD_SAMPLESIZE_COUNT = 3;

	/**
	 * Estimates count ARGB_8888 copies at 4 bytes per pixel and halves both sides until the
	 * estimate fits Globals.maxMemory, doubling the sample size each time. Example with count 3:
	 * 4000x3000 needs 144,000,000 bytes; with a limit of 64,000,000 it halves once to 2000x1500
	 * (36,000,000) and returns 2.
	 */
	public static int getAvailableSampleSize(String filename, int count) throws ZImgException {
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, bfo);
		
		// A bounds-only decode returns no pixels, and a width or height of -1 means the file could
		// not be read or decoded.
		if ((bfo.outWidth == -1) || (bfo.outHeight == -1))
			throw new ZImgException(R.string.zx_filenotfound, "ImageFactory.getInfo(" + filename + ")");

		ImageInfo info = new ImageInfo();
		info.mWidth = bfo.outWidth;
		info.mHeight = bfo.outHeight;
		info.mMimeType = bfo.outMimeType;

		int ssize = 1;
		
		int w = info.mWidth;
		int h = info.mHeight;
		// The long cast keeps the product from overflowing int, for example 20000x20000x4x3 = 4.8
		// billion.
		long memo = (long)w * h * 4 * count;
		long mm = Globals.maxMemory;
		
		while (mm < memo) {
			w = w >> 1;
			h = h >> 1;
			memo = (long)w * h * 4 * count;
			ssize = ssize << 1;
		}

		return ssize;
	}
	
	/**
	 * Reports the size as displayed: for orientations 5 to 8 the stored width and height are
	 * swapped, so a stored 4000x3000 image tagged 6 comes back as 3000x4000. If Exif loading
	 * throws, mExif is null and no swap is done.
	 */
	public static ImageInfo getInfo(String filename) throws ZImgException {
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, bfo);
		
		if ((bfo.outWidth == -1) || (bfo.outHeight == -1)) {
			throw new ZImgException(R.string.zx_filenotfound, "ImageFactory.getInfo(" + filename + ")");
		}

		ImageInfo info = new ImageInfo();
		info.mWidth = bfo.outWidth;
		info.mHeight = bfo.outHeight;
		info.mMimeType = bfo.outMimeType;
		
		// Default used when the EXIF data cannot be loaded, so the image is treated as unrotated.
		int o = 1;
		try {
			info.mExif = new Exif();
			
			info.mExif.load(filename);
			o = info.mExif.mOrientation;
			
		} catch(ZImgException e) {
			info.mExif = null;
		}
		
		// EXIF orientations 5-8 are rotated by 90 degrees, so width and height swap
		switch(o) {
		case 5:
		case 6:
		case 7:
		case 8:
			int w = info.mWidth;
			info.mWidth = info.mHeight;
			info.mHeight = w;
		}
		return info;
	}
	
	public static Bitmap load(String filename) throws ZImgException {
		return load(filename, 1);
	}
	
	/**
	 * The decoder shrinks each side by inSampleSize, for example 4 turns 4000x3000 into 1000x750.
	 * ARGB_8888 matches the 4-byte-per-pixel estimate in getAvailableSampleSize.
	 */
	public static Bitmap load(String filename, int ssize) throws ZImgException {
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inSampleSize = ssize;
		bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapMemory.load(filename, bfo, "ImageFactory.load()");
	}

	/**
	 * Creates the file if it is missing and opens it without append, so existing content is
	 * replaced. Throws zx_invalidargument for a null bitmap or a file that cannot be opened, and
	 * zx_illegalstate when compress reports failure.
	 */
	public static void save(Bitmap bmap, String filename, Bitmap.CompressFormat format, int quality) throws ZImgException {
		
	    if (bmap == null)
	    	throw new ZImgException(R.string.zx_invalidargument, "ImageFactory.save(" + filename + ")");
	    
	  	File f = new File(filename);
        try {
            if (!f.exists())
                f.createNewFile();
        }
        catch (IOException ex) {
        	throw new ZImgException(R.string.zx_filealreadyexists, "ImageFactory.save(" + filename + ") => f.createNewFile()");
        }

        FileOutputStream os = null;
        boolean r;
        try {
            try {
            	os = new FileOutputStream(f, false);
            	
            }
            catch (FileNotFoundException ex) {
            	throw new ZImgException(R.string.zx_invalidargument, "ImageFactory.save(" + filename + ") => new FileOutputStream()");
            }
            // Reached only if the stream opened, so r is always set once the try block completes
            // normally.
            r = bmap.compress(format, quality, os);
        }
        finally {
            // Close errors are ignored so they cannot hide the compress result or an earlier
            // exception.
            try {
                if (os != null)
                    os.close();
            }
            catch (IOException ex) { }
        }
	    // Checked after the finally block so the stream is already closed when this throws.
	    if (!r)
	    	throw new ZImgException(R.string.zx_illegalstate, "ImageFactory.save(" + filename + ") => bitmap.compress() return false");
	}
	
	/**
	 * Steps the EXIF orientation through the cycle 1→6→3→8→1 and uses +90 degrees when pixels must
	 * be rotated.
	 */
	public static void rotate90(String filename) throws ZImgException {
		rotate(filename, 90, 6, 3, 8, 1);
	}
	
	/**
	 * The reverse cycle 1→8→3→6→1, with -90 degrees for pixel rotation.
	 */
	public static void rotate270(String filename) throws ZImgException {
		rotate(filename, -90, 8, 1, 6, 3);
	}

	/**
	 * o1_ to o4_ are the new tags for current orientations 1 (or 0), 6, 3 and 8. For a JPEG with
	 * one of those tags only the EXIF data is rewritten, and r = false skips the pixel work.
	 * Mirrored tags (2, 4, 5, 7) and non-JPEG files set r = true.
	 */
	private static void rotate(String filename, int angle, int o1_, int o2_, int o3_, int o4_) throws ZImgException {
		boolean r;
		
		ImageInfo src = getInfo(filename);
		
		if (src.mMimeType.equals(ImageFactory.MIMETYPE_JPEG)) {
			
			Exif exif = null;
			if (src.mExif != null)
				exif = src.mExif;
			else
				exif = new Exif();
			 
		    // Case 0 is handled the same as 1.
		    switch(exif.mOrientation) {
		    case 1: exif.setOrientation(o1_); r = false; break;
		    case 6: exif.setOrientation(o2_); r = false; break;
		    case 3: exif.setOrientation(o3_); r = false; break;
		    case 8: exif.setOrientation(o4_); r = false; break;
		    case 0: exif.setOrientation(o1_); r = false; break;
		    default: r = true; break;
		    }
		    
		    exif.save(filename);
		    
		} else {
			r = true;
		}
		 
		
		if (r) {
			// Decoded at a sample size that budgets LOAD_SAMPLESIZE_COUNT full copies, so very
			// large files come back downscaled.
			Bitmap primary = load(filename, getAvailableSampleSize(filename, LOAD_SAMPLESIZE_COUNT));

			Matrix m = new Matrix();
			m.setRotate(angle);

			Bitmap secondary;
			try {
				primary.setHasAlpha (true);
				secondary = BitmapMemory.alloc(primary, 0, 0, primary.getWidth(), primary.getHeight(), m, true, "ImageFactory.rotate() - dst");
			} catch (Throwable e) {
				if (primary != null) BitmapMemory.free(primary, "ImageFactory.rotate() - src");
				throw e;
			}
			
			// Frees the source only when alloc returned a different bitmap, so a returned source
			// is not freed while it is still in use.
			if (primary != secondary)
				BitmapMemory.free(primary, "ImageFactory.rotate() - src");

			try {
				// PNG and GIF sources are both written as PNG at quality 100.
				if (src.mMimeType.equals(ImageFactory.MIMETYPE_PNG))
					save(secondary, filename, Bitmap.CompressFormat.PNG, 100);
				
				else if (src.mMimeType.equals(ImageFactory.MIMETYPE_GIF))
					save(secondary, filename, Bitmap.CompressFormat.PNG, 100);
			} finally {
				// Runs whether save succeeds or throws.
				BitmapMemory.free(secondary, "ImageFactory.rotate() - dst");
			}
		}
	}
	
	/**
	 * Maps EXIF orientations 2 to 8 to a rotation and/or horizontal mirror. Orientation 1 and
	 * unknown values return the same object without allocating, so callers must compare identities
	 * before freeing the source. Example: orientation 6 rotates by 90, turning 4000x3000 into
	 * 3000x4000.
	 */
	public static Bitmap autoRotate(Bitmap srcBitmap, int orientation) throws ZImgException {
		Matrix m = new Matrix();
	    switch(orientation) {
		case 1: return srcBitmap;
		case 2:	m.setScale(-1, 1); break;
		case 3:	m.setRotate(180);
			break;
		case 4: m.setRotate(180); m.postScale(-1, 1); break;
		case 5: m.setRotate(90); m.postScale(-1, 1); break;
		case 6: m.setRotate(90); break;
		case 7: m.setRotate(-90); m.postScale(-1, 1); break;
		case 8: m.setRotate(-90); break;
		default:						return srcBitmap;
	    }
		// Sets the alpha flag on the caller's bitmap itself before the transformed copy is made.
		srcBitmap.setHasAlpha(true);
		return BitmapMemory.alloc(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), m, true, "ImageFactory.autoRotate()");
	}
	
	
	
	/**
	 * Returns false without writing anything only when scaleOnlyLess is set, the orientation is 0
	 * or 1, and the image is no wider than the fitted target. Otherwise it writes dst_filename and
	 * returns true. w and h are the displayed size from getInfo.
	 */
	public static boolean resample(String src_filename, String dst_filename, int dstWidth, int dstHeight, int quality, boolean scaleOnlyLess) throws ZImgException {
		
		ImageInfo i = getInfo(src_filename);
		int orientation = (i.mExif != null) ? i.mExif.mOrientation : 1;
		int w = i.mWidth;
		int h = i.mHeight;
		
		// Fits the box to the image's aspect ratio. 4000x3000 (1.333) into 800x800 gives 800x600,
		// and into 1000x500 (ratio 2) gives round(500*1.333) = 667x500.
		float uv = (float) dstWidth / (float) dstHeight;
		float xv = (float) w / (float) h;
		
		if (uv / 1 > xv / 1)
			dstWidth = (int) Math.round(dstHeight * xv);
		else
			dstHeight = (int) Math.round(dstWidth / xv);
		
		if (scaleOnlyLess)
		{

			if ((orientation == 1 || orientation == 0)) {
				if (w <= dstWidth ) {
					return false;
				}
			}
		}
		
		// Leaves the decoded width at or above dstWidth. With w = 4000 and dstWidth = 800: 2000 →
		// 1000 (ssize 2) → 500 (ssize 4), then the loop stops, so the decode is about 1000 wide.
		w = w >> 1;
		int ssize = 1;
		while (w >= dstWidth) {
			w = w >> 1;
			ssize = ssize << 1;
		}
		
		Bitmap primary = load(src_filename, ssize);

		// rotated orientations swap the target dimensions
		if (orientation == 5 || orientation == 6 || orientation == 8 || orientation == 7) {
			int t = dstHeight;
			dstHeight = dstWidth;
			dstWidth = t;
		}

		Bitmap secondary;
		
		// Only wider sources are scaled; others get orientation alone, so the image is never
		// enlarged.
		if (primary.getWidth() > dstWidth) {
			
			Matrix mx = new Matrix();

			mx.setScale((float) dstWidth / primary.getWidth(), (float) dstHeight / primary.getHeight());

			// The rotation and mirror are post-concatenated, so they act on the already scaled
			// image. Orientation 0 or any unknown value leaves the matrix as a scale only.
			switch(orientation) {
			case 1: break;
			case 2:	mx.postScale(-1, 1); break;
			case 3: mx.postRotate(180); break;
			case 4: mx.postRotate(180); mx.postScale(-1, 1); break;
			case 5: mx.postRotate(90); mx.postScale(-1, 1); break;
			case 6: mx.postRotate(90); break;
			case 7: mx.postRotate(-90); mx.postScale(-1, 1); break;
			case 8: mx.postRotate(-90); break;
			}
			
			try {
				secondary = BitmapMemory.alloc(primary, 0, 0, primary.getWidth(), primary.getHeight(), mx, true, "ImageFactory.resample() - dst");
			} catch (Throwable e) {
				if (primary != null) BitmapMemory.free(primary, "ImageFactory.resample() - src");
				throw e;
			}
			if (primary != secondary)
				BitmapMemory.free(primary, "ImageFactory.resample() - src");
		} else {
			try {
				secondary = ImageFactory.autoRotate(primary, orientation);
			} catch (Throwable e) {
				if (primary != null) BitmapMemory.free(primary, "ImageFactory.resample() - src after autoRotate()");
				throw e;
			}
			if (primary != secondary)
				BitmapMemory.free(primary, "ImageFactory.resample() - src after autoRotate()");
		}
		
		// JPEG unless the source is PNG or GIF, which are written as PNG, and PNG ignores quality.
		Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
		
		if (i.mMimeType.equals(ImageFactory.MIMETYPE_PNG))
			fmt = Bitmap.CompressFormat.PNG;
		
		else if (i.mMimeType.equals(ImageFactory.MIMETYPE_GIF))
			fmt = Bitmap.CompressFormat.PNG;

		try {
			save(secondary, dst_filename, fmt, quality);
		} finally {
			BitmapMemory.free(secondary, "ImageFactory.resample() - dst");
		}
		return true;
	}
	
}
