/*
 * Reads, writes, rotates, crops and resamples image files on disk using Android's BitmapFactory,
 * BitmapRegionDecoder and Matrix APIs, all through static methods. getInfo reads only the header
 * and the EXIF orientation, and the rotate and resample methods start from it. Those methods
 * either rewrite the JPEG EXIF orientation tag, or decode the pixels, transform them with a Matrix
 * and encode them again. getAvailableSampleSize keeps halving the decode size until a memory
 * estimate fits ZPS.maxMemory, and load then decodes at that sample size. Errors are raised as
 * ZException with a string resource id and a message naming the failing call.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.ui.ZPS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ZImageFactory {

	//
	// CONSTANTS
	static int EXIF21_THUMBNAIL_WIDTH   = 160;
	static int EXIF21_THUMBNAIL_HEIGHT  = 120;
	static float EXIT_THUMBNAIL_RESIZE   = 1.25F;
	/**
	 * Passed as memscale by the rotate methods, so the memory estimate allows for three
	 * 4-byte-per-pixel copies of the image.
	 */
	static int LOAD_SAMPLESIZE_COUNT    = 3;

	// mime types
	static String MIMETYPE_JPEG = "image/jpeg";
	/**
	 * Compared with BitmapFactory's outMimeType to choose between an EXIF-only rotation and
	 * encoding the pixels again, and to pick the output format.
	 */
	static String MIMETYPE_PNG  = "image/png";
	static String MIMETYPE_GIF  = "image/gif";

	//
	// FUNCTIONS

    /*
     * STATIC METHODS
     * -------------------------------------------------------------
     */

	public static ZImageInfo getInfo(String absolutepath) throws ZException {
		// prepare bitmap options
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds, decodeFile reads only the header and fills outWidth, outHeight
		// and outMimeType without allocating pixels.
		options.inJustDecodeBounds = true;
		// open file
		BitmapFactory.decodeFile(absolutepath, options);
		// check if succeeded
		if (options.outWidth == -1 || options.outHeight == -1) {
			// BitmapFactory leaves the out dimensions at -1 when the file cannot be decoded, so a
			// missing or unsupported file ends up here.
			throw new ZException(R.string.zx_filenotfound, "ZImageFactory.getInfo("+absolutepath+")");
		}
		// fill info structure
		ZImageInfo info = new ZImageInfo();
		info.mWidth  = options.outWidth;
		info.mHeight = options.outHeight;
		info.mMimeType = options.outMimeType;
		// get exif, if any
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		// If loading EXIF fails, mExif becomes null and the orientation stays NORMAL, so the
		// stored dimensions are reported unchanged.
		try {
			info.mExif = new ZExif();
			info.mExif.load(absolutepath);
			orientation = info.mExif.mOrientation;
		} catch (ZException zex) {
			info.mExif = null;
		}
		// exif may say width and height are swapped (orientation change)
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
		    orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
		    orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
		    orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
			// The four orientations that include a quarter turn display the image with swapped
			// axes, so the displayed size is reported; for example, a stored 4000x3000 image
			// tagged ROTATE_90 reports 3000x4000.
			int temp = info.mWidth;
			info.mWidth = info.mHeight;
			info.mHeight = temp;
		}
		return info;
	}

	/**
	 * Uses the stored (not EXIF-swapped) size and assumes 4 bytes per pixel times memscale.
	 * Example: 4000x3000 with memscale 3 needs 144,000,000 bytes; if maxMemory is 67,108,864, one
	 * halving to 2000x1500 gives 36,000,000, so the result is 2.
	 */
	public static int getAvailableSampleSize(String absolutepath, int memscale) throws ZException {
		// prepare bitmap options
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// open file
		BitmapFactory.decodeFile(absolutepath, options);
		// check if succeeded
		if (options.outWidth == -1 || options.outHeight == -1) {
			throw new ZException(R.string.zx_filenotfound, "ZImageFactory.getInfo("+absolutepath+")");
		}
		// fill info structure
		ZImageInfo info = new ZImageInfo();
		info.mWidth  = options.outWidth;
		info.mHeight = options.outHeight;
		info.mMimeType = options.outMimeType;
		// scale to fit in memory
		int sampleSize = 1;
		long width = info.mWidth;
		long height = info.mHeight;
		// The product is computed in long so large dimensions times 4 times memscale cannot
		// overflow int.
		long totalmem = width * height * 4 * memscale;
		long availmem = ZPS.maxMemory;
		while (availmem < totalmem) {
			width = width >> 1;
			height = height >> 1;
			totalmem = width * height * 4 * memscale;
			sampleSize = sampleSize << 1;
		}
		// done
		return sampleSize;
	}

	public static Bitmap load(String absolutepath) throws ZException {
		return load(absolutepath, 1);
	}

	/**
	 * inSampleSize is the power-of-two downscale from getAvailableSampleSize. ARGB_8888 gives the
	 * 4 bytes per pixel that the memory estimate and the x*4 offsets elsewhere rely on. An
	 * OutOfMemoryError becomes a ZException, and a null decode result means the file could not be
	 * decoded.
	 */
	public static Bitmap load(String absolutepath, int sampleSize) throws ZException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// load the file
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(absolutepath, options);
		}
		catch (OutOfMemoryError outofmemory) {
			throw new ZException(R.string.zx_outofmemory, "ZImageFactory.load("+absolutepath+", "+sampleSize+")");
		}
		// check if succeeded
		if (bitmap == null) {
			throw new ZException(R.string.zx_illegalstate, "ZImageFactory.load() => Bitmap.decodeFile() returns NULL");
		}
		// done
		return bitmap;
	}

	/**
	 * Creates the file if it is absent, then opens it without append, so any existing content is
	 * replaced. The stream is closed in finally even if compress throws, and a false result from
	 * compress is reported only after the close. PNG ignores quality.
	 */
	public static void save(Bitmap bitmap, String absolutepath, Bitmap.CompressFormat format, int quality) throws ZException  {
		// check if input data is ok
		if (bitmap == null) {
			throw new ZException(R.string.zx_invalidargument, "ZImageFactory.save("+absolutepath+")");
		}
		// create file
		File imgfile = new File(absolutepath);
		try {
			if (!imgfile.exists()) {
				imgfile.createNewFile();
			}
	    } catch (IOException ioex) {
	    	throw new ZException(R.string.zx_filealreadyexists, "ZImageFactory.save("+absolutepath+") => f.createNewFile()");
	    }
		// open file for write
	    FileOutputStream fos = null;
	    boolean result = false;
	    try {
	    	fos = new FileOutputStream(imgfile, false);
		} catch (FileNotFoundException e) {
	    	throw new ZException(R.string.zx_invalidargument, "ZImageFactory.save("+absolutepath+") => new FileOutputStream()");
		}
	    try {
	    	//
	    	// SAVE THE BITMAP
	    	//
			result = bitmap.compress(format, quality, fos);
		}
	    finally {
			// cleanup
			if (fos != null) {
				try { fos.close(); } catch (IOException ex) {}
			}
		}
	    // check
	    if (result == false)
	    	throw new ZException(R.string.zx_illegalstate, "ZImageFactory.save("+absolutepath+") => bitmap.compress() return false");
	}

	/**
	 * For JPEG, rotates without touching the pixels by moving the EXIF orientation a quarter turn
	 * clockwise (NORMAL→90→180→270→NORMAL, with UNDEFINED treated like NORMAL) and writing the tag
	 * back. Mirrored orientations and non-JPEG files take the path that decodes, rotates and
	 * writes the pixels.
	 */
	public static void rotate90(String absolutepath) throws ZException {
		// info
		ZImageInfo info = getInfo(absolutepath);
		// rotate
		boolean reloadImg = false;
		// first try jpeg exif
		if (info.mMimeType.equals(MIMETYPE_JPEG)) {
			// A fresh ZExif is used when getInfo could not load EXIF for this file.
			ZExif exif = new ZExif();
			if (info.mExif != null)
				exif = info.mExif;
			if (exif.mOrientation == ExifInterface.ORIENTATION_NORMAL) {
				exif.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
			} else
			if (exif.mOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
				exif.setOrientation(ExifInterface.ORIENTATION_ROTATE_180);
			} else
			if (exif.mOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
				exif.setOrientation(ExifInterface.ORIENTATION_ROTATE_270);
			} else
			if (exif.mOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
				exif.setOrientation(ExifInterface.ORIENTATION_NORMAL);
			} else
			if (exif.mOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
				exif.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
			} else {
				reloadImg = true;
			}
			// save
			exif.save(absolutepath);
		}
		else {
			reloadImg = true;
		}
		// reload & save if necessary
		if (reloadImg) {
			// load
			int sampleSize = getAvailableSampleSize(absolutepath, LOAD_SAMPLESIZE_COUNT);
			// With a sample size above 1, the decoded bitmap is smaller than the file, so the
			// rotated image written back has the reduced size.
			Bitmap srcbitmap = load(absolutepath, sampleSize);
			// rotate
			Bitmap dstbitmap = null;
			Matrix matrix = new Matrix();
			matrix.setRotate(90);
			try {
				srcbitmap.setHasAlpha(true);
				// rotate
				dstbitmap = Bitmap.createBitmap(
					srcbitmap, 0, 0,
					srcbitmap.getWidth(),
					srcbitmap.getHeight(), matrix, true
				);
			}
			catch (OutOfMemoryError oom) {
				throw new ZException(R.string.zx_outofmemory, "ZImageFactory.rotate90("+absolutepath+") => Bitmap.createBitmap("+srcbitmap.getWidth()+", "+srcbitmap.getHeight()+")");
			}
			catch (IllegalArgumentException iarg) {
				throw new ZException(R.string.zx_invalidargument, "ZImageFactory.rotate90("+absolutepath+") => Bitmap.createBitmap("+srcbitmap.getWidth()+", "+srcbitmap.getHeight()+")");
			}
			finally {
				// The source is recycled whether rotation succeeded or threw; the catch messages
				// read its size before this finally runs.
				srcbitmap.recycle();
			}
			// check result after finally()
			if (dstbitmap == null)
				throw new ZException(R.string.zx_illegalstate, "ZImageFactory.rotate90() => Bitmap.createBitmap() returns NULL");
			// save
			try {
				if (info.mMimeType.equals(MIMETYPE_PNG)) {
					save(dstbitmap, absolutepath, Bitmap.CompressFormat.PNG, 100);
				} else
				if (info.mMimeType.equals(MIMETYPE_GIF)) {
					// Bitmap.CompressFormat has no GIF, so GIF sources are written back as PNG
					// data at the same path.
					save(dstbitmap, absolutepath, Bitmap.CompressFormat.PNG, 100);
				}
			} finally {
				dstbitmap.recycle();
			}
		}
	}

	/**
	 * Same flow as rotate90, but the EXIF cycle runs counter-clockwise (NORMAL→270→180→90→NORMAL)
	 * and the pixel path rotates by -90.
	 */
	public static void rotate270(String absolutepath) throws ZException {
		// info
		ZImageInfo info = getInfo(absolutepath);
		// rotate
		boolean reloadImg = false;
		// first try jpeg exif
		if (info.mMimeType.equals(MIMETYPE_JPEG)) {
			ZExif exif = new ZExif();
			if (info.mExif != null)
				exif = info.mExif;
			if (exif.mOrientation == ExifInterface.ORIENTATION_NORMAL) {
				exif.setOrientation(ExifInterface.ORIENTATION_ROTATE_270);
			} else
			if (exif.mOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
				exif.setOrientation(ExifInterface.ORIENTATION_NORMAL);
			} else
			if (exif.mOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
				exif.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
			} else
			if (exif.mOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
				exif.setOrientation(ExifInterface.ORIENTATION_ROTATE_180);
			} else
			if (exif.mOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
				exif.setOrientation(ExifInterface.ORIENTATION_ROTATE_270);
			} else {
				reloadImg = true;
			}
			// save
			exif.save(absolutepath);
		}
		else {
			reloadImg = true;
		}
		// reload & save if necessary
		if (reloadImg) {
			// load
			int sampleSize = getAvailableSampleSize(absolutepath, LOAD_SAMPLESIZE_COUNT);
			Bitmap srcbitmap = load(absolutepath, sampleSize);
			// rotate
			Bitmap dstbitmap = null;
			Matrix matrix = new Matrix();
			matrix.setRotate(-90);
			try {
				srcbitmap.setHasAlpha(true);
				// rotate
				dstbitmap = Bitmap.createBitmap(
					srcbitmap, 0, 0,
					srcbitmap.getWidth(),
					srcbitmap.getHeight(), matrix, true
				);
			}
			catch (OutOfMemoryError oom) {
				throw new ZException(R.string.zx_outofmemory, "ZImageFactory.rotate270("+absolutepath+") => Bitmap.createBitmap("+srcbitmap.getWidth()+", "+srcbitmap.getHeight()+")");
			}
			catch (IllegalArgumentException iarg) {
				throw new ZException(R.string.zx_invalidargument, "ZImageFactory.rotate270("+absolutepath+") => Bitmap.createBitmap("+srcbitmap.getWidth()+", "+srcbitmap.getHeight()+")");
			}
			finally {
				srcbitmap.recycle();
			}
			// check result after finally()
			if (dstbitmap == null)
				throw new ZException(R.string.zx_illegalstate, "ZImageFactory.rotate270() => Bitmap.createBitmap() returns NULL");
			// save
			try {
				if (info.mMimeType.equals(MIMETYPE_PNG)) {
					save(dstbitmap, absolutepath, Bitmap.CompressFormat.PNG, 100);
				} else
				if (info.mMimeType.equals(MIMETYPE_GIF)) {
					save(dstbitmap, absolutepath, Bitmap.CompressFormat.PNG, 100);
				}
			} finally {
				dstbitmap.recycle();
			}
		}
	}

	/**
	 * Rejects a negative origin, then clips the right and bottom edges to the decoder's stored
	 * dimensions. Example: on a 1000x800 image, a request for (900, 700, 200, 200) becomes
	 * 900,700–1000,800 and returns 100x100. getInfo here fails early on an unreadable file. The
	 * decoder is recycled in finally.
	 */
	public static Bitmap loadRegion(String absolutepath, int x, int y, int width, int height) throws ZException {
		// check input and if region is entirely in image bounds 
		ZImageInfo info = getInfo(absolutepath);
		if (x < 0 || y < 0) throw new ZException(R.string.zx_outofbounds, "ZImageFactory.loadRegion()");
		Rect region = new Rect(x, y, x + width, y + height);
		// load region
		BitmapRegionDecoder decoder = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		Bitmap bitmap;
		try {
			// false makes the decoder keep its own copy of the input rather than share it.
			decoder = BitmapRegionDecoder.newInstance(absolutepath, false);
			if (region.right > decoder.getWidth()) region.right = decoder.getWidth();
			if (region.bottom > decoder.getHeight()) region.bottom = decoder.getHeight();
			bitmap = decoder.decodeRegion(region, options);
		}
		catch (IOException ioe) {
			throw new ZException(R.string.zx_imageformatnotsupported, "BitmapRegionDecoder.newInstance("+absolutepath+", false)");
		}
		finally {
			if (decoder != null)
				decoder.recycle();
		}
		// check
		if (bitmap == null)
			throw new ZException(R.string.zx_illegalstate, "ZImageFactory.loadRegion() => Bitmap.decodeRegion() returns NULL");
		return bitmap;
	}

	/**
	 * x, y, width and height are in scaled output coordinates; they are divided by scale and
	 * rounded to find the source rectangle, which is clipped to src. Example: src 400x300, scale
	 * 0.5, request (100, 50, 300, 200) gives source (200, 100, 600, 400), clipped to 200x200, so
	 * the output is 100x100.
	 */
	public static Bitmap getScaledRegion(Bitmap src, int x, int y, int width, int height, float scale) throws ZException {
		if (src == null)
			throw new ZException(R.string.zx_invalidargument, "ZImageFactory.getScaledRegion()");
		if (x < 0 || y < 0)
			throw new ZException(R.string.zx_outofbounds, "ZImageFactory.getScaledRegion()");
		// try to get given region from image with 0.5 rounding strategy
		int srcWidth  = src.getWidth();
		int srcHeight = src.getHeight();
		int regionX = (int)((x/scale)+0.5F);
		int regionY = (int)((y/scale)+0.5F);
		if (regionX > srcWidth || regionY > srcHeight)
			throw new ZException(R.string.zx_outofbounds, "ZImageFactory.getScaledRegion()");
		int regionWidth  = (int)((width/scale)+0.5F);
		int regionHeight = (int)((height/scale)+0.5F);
		// adjust region size if necessary
		if (regionX + regionWidth > srcWidth) {
			regionWidth = srcWidth-regionX;
			width = (int)((regionWidth*scale)+0.5F);
		}
		if (regionY + regionHeight > srcHeight) {
			regionHeight = srcHeight-regionY;
			height = (int)((regionHeight*scale)+0.5F);
		}
		// create output bitmap
		Bitmap dst;
		try {
			dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		catch (java.lang.OutOfMemoryError oom) {
			throw new ZException(R.string.zx_outofmemory, "ZImageFactory.getScaledRegion() => Bitmap.createBitmap("+width+", "+height+")");
		}
		catch (java.lang.IllegalArgumentException iarg) {
			throw new ZException(R.string.zx_invalidargument, "ZImageFactory.getScaledRegion() => Bitmap.createBitmap("+width+", "+height+")");
		}
		if (dst == null)
			throw new ZException(R.string.zx_illegalstate, "ZImageFactory.getScaledRegion() => Bitmap.createBitmap() returns NULL");
		// copy given region from source to destination
		int srcStep = src.getRowBytes();
		// Byte offset of the region's top-left pixel, assuming 4 bytes per pixel.
		int srcOffset = regionY*srcStep + (regionX*4);
		int sts;
		// downsample or upsample data
		if (scale <= 1F)
			sts = Zpp.downSample(src, srcOffset, srcStep, regionWidth, regionHeight, dst, 0, dst.getRowBytes(), width, height);
		else
			sts = Zpp.upSample(src, srcOffset, srcStep, regionWidth, regionHeight, dst, 0, dst.getRowBytes(), width, height);
		// check status
		if (ZSts.failed(sts)) {
			// The destination is recycled before throwing so a half-filled bitmap is never
			// returned.
			dst.recycle();
			throw new ZException(R.string.zx_illegalstate, sts, "ZImageFactory.getScaledRegion() =>  Zpp.downSample() or  Zpp.upSample()");
		}
		return dst;
	}

	/**
	 * Maps an EXIF orientation to a Matrix. NORMAL, UNDEFINED and unknown values return the same
	 * bitmap untouched. On success the input is recycled and a new bitmap is returned, so callers
	 * must use only the return value. If createBitmap throws, the input is left unrecycled.
	 */
	public static Bitmap autoRotate(Bitmap bitmap, int exifOrientation) throws ZException {
		Matrix matrix = new Matrix();
		boolean transform = true;
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90: 
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180: 
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270: 
			matrix.setRotate(-90);
			break;
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: 
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL: 
			// A 180° turn followed by a horizontal mirror gives a vertical flip.
			matrix.setRotate(180);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE: 
			// Transpose is built as a quarter turn followed by a horizontal mirror; transverse
			// below uses -90 instead.
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE: 
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		default:
			transform = false;
		}
		if (transform) {
			Bitmap b = null;
			try {
				bitmap.setHasAlpha(true);
				b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
			}
			catch (java.lang.OutOfMemoryError oom) {
				throw new ZException(R.string.zx_outofmemory, "ZImageFactory.autoRotate() => Bitmap.createBitmap("+bitmap.getWidth()+", "+bitmap.getHeight()+")");
			}
			catch (java.lang.IllegalArgumentException iarg) {
				throw new ZException(R.string.zx_invalidargument, "ZImageFactory.autoRotate() => Bitmap.createBitmap("+bitmap.getWidth()+", "+bitmap.getHeight()+")");
			}
			if (b == null)
				throw new ZException(R.string.zx_illegalstate, "ZImageFactory.autoRotate() => Bitmap.createBitmap() returns NULL");
			bitmap = b;
		}
		return bitmap;
	}

	/**
	 * Fits the image, in displayed orientation, into the maxWidth x maxHeight box with its aspect
	 * ratio kept, applies the EXIF orientation to the pixels and writes outputPath. Returns false
	 * without writing when enlargeOnly is set, the orientation is NORMAL or UNDEFINED, and the
	 * width already fits.
	 */
	public static boolean resample(String inputPath, String outputPath, int maxWidth, int maxHeight, int jpegQuality, boolean enlargeOnly) throws ZException {
		// get image info
		ZImageInfo inputInfo = getInfo(inputPath);
		ZExif inputExif = inputInfo.mExif;
		int inputRotation = ExifInterface.ORIENTATION_UNDEFINED;
		if (inputExif != null)
			inputRotation = inputExif.mOrientation;
		// calculate maximum output dimensions
		int inputWidth  = inputInfo.mWidth;
		int inputHeight = inputInfo.mHeight;
		float inputRatio  = (float)inputWidth/(float)inputHeight;
		// image is relatively wider than the target box?
		float maxRatio = (float)maxWidth/(float)maxHeight;
		// Example: 4000x3000 (ratio 1.333) in a 1024x1024 box gives maxRatio 1 ≤ 1.333, so
		// maxHeight becomes round(1024/1.333) = 768.
		if (maxRatio <= inputRatio) {
			maxHeight = Math.round(maxWidth/inputRatio);
		}
		// image is relatively taller than the target box?
		else {
			maxWidth = Math.round(maxHeight*inputRatio);
		}
		// small unrotated images are skipped if requested
		if (enlargeOnly && (inputRotation == ExifInterface.ORIENTATION_UNDEFINED || inputRotation == ExifInterface.ORIENTATION_NORMAL) && inputWidth <= maxWidth) {
			// no resampling needed
			return false;
		}
		// resample
		else {
			int dstWidth = 0;
			int dstHeight = 0;
			int srcWidth = 0;
			int srcHeight = 0;
			// calculate scaling factor needed to resample image to max dimensions
			int sampleSize = 1;
			// Picks the largest power of two that still keeps the decoded width at or above
			// maxWidth. For 4000 → 1024: 2000 ≥ 1024 doubles the size to 2, then 1000 stops the
			// loop, so decoding gives 2000x1500.
			srcWidth = inputWidth >> 1;
			while (srcWidth >= maxWidth) {
				srcWidth >>= 1;
				sampleSize <<= 1;
			}
			// load image
			Bitmap srcBitmap = load(inputPath, sampleSize);
			// image is loaded as stored and rotated/mirrored using matrix
			srcWidth  = srcBitmap.getWidth();
			srcHeight = srcBitmap.getHeight();
			dstWidth  = maxWidth;
			dstHeight = maxHeight;
			// The matrix scales the stored pixels before rotating them, so the target size must be
			// given in stored orientation.
			if (inputRotation == ExifInterface.ORIENTATION_ROTATE_90 ||
				inputRotation == ExifInterface.ORIENTATION_ROTATE_270 ||
				inputRotation == ExifInterface.ORIENTATION_TRANSPOSE ||
				inputRotation == ExifInterface.ORIENTATION_TRANSVERSE)
			{
				// swap dimensions
				int t;
				t = dstWidth;dstWidth = dstHeight;dstHeight = t;
			}
			// resize
			Bitmap dstBitmap = null;
			// resample if needed
			if (srcWidth > dstWidth) {
				// Scaling is set first and rotation is post-concatenated, so rotation acts on the
				// already scaled image. This branch runs only when the decoded width exceeds the
				// target; otherwise the image keeps its decoded size and is only reoriented.
				try {
					Matrix matrix = new Matrix();
					matrix.setScale((float)dstWidth/(float)srcWidth, (float)dstHeight/(float)srcHeight);
					// rotate/mirror if needed
					switch (inputRotation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.postRotate(90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.postRotate(180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.postRotate(-90);
						break;
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						matrix.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						matrix.postRotate(180);
						matrix.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_TRANSPOSE:
						matrix.postRotate(90);
						matrix.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
						matrix.postRotate(-90);
						matrix.postScale(-1, 1);
						break;
					}
					dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcWidth, srcHeight, matrix, true);
				}
				catch (java.lang.OutOfMemoryError oom) {
					throw new ZException(R.string.zx_outofmemory, "ZThumbFactory.loadScaled() => Bitmap.createBitmap(0, 0, "+srcWidth+", "+srcHeight+")");
				}
				catch (java.lang.IllegalArgumentException iarg) {
					throw new ZException(R.string.zx_invalidargument, "ZThumbFactory.loadScaled() => Bitmap.createBitmap(0, 0, "+srcWidth+", "+srcHeight+")");
				}
				finally {
					// The sampled source is recycled whether the transform succeeded or threw.
					srcBitmap.recycle();
				}
			}
			// just rotate/mirror
			else {
				dstBitmap = autoRotate(srcBitmap, inputRotation);
			}
			// get file type for output image
			Bitmap.CompressFormat outputType = Bitmap.CompressFormat.JPEG;
			// PNG and GIF inputs are written as PNG and everything else as JPEG; jpegQuality
			// matters only for JPEG.
			if (inputInfo.mMimeType.equals(MIMETYPE_PNG))
				outputType = Bitmap.CompressFormat.PNG;
			else 
			if (inputInfo.mMimeType.equals(MIMETYPE_GIF))
				outputType = Bitmap.CompressFormat.PNG;
			try {
				save(dstBitmap, outputPath, outputType, jpegQuality);
			} finally {
				// Recycled even when save throws, since the caller never receives this bitmap.
				dstBitmap.recycle();
			}
			// done
			return true;
		}
	}
}
