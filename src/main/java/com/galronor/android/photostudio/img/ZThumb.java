/*
 * Loads an image file as a bitmap scaled to a requested box, using one of three placements: fit
 * inside, fill and crop, or fit inside after possibly turning the box to suit the image's shape.
 * Each public load first releases any previous thumbnail. loadScaled then reads the image info and
 * EXIF orientation and computes the output size. It uses the embedded EXIF thumbnail when that is
 * large enough, cropping its bars in cutBlacks, and otherwise decodes the file with a power-of-two
 * reduction; it then scales or crops with a Matrix and applies EXIF rotation. The bitmap, its
 * final size, the image info and the EXIF data stay in the public fields until unload.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.galronor.android.photostudio.R;

public class ZThumb {

	/**
	 * An embedded thumbnail is used only when its nominal size times this factor reaches the
	 * needed side of the output.
	 */
	private static float EXIT_THUMBNAIL_RESIZE = 1.25f;

	private static int ZTHUMB_FITIN = 1;
	private static int ZTHUMB_FILLIN = 2;
	private static int ZTHUMB_BESTFITIN = 3;

	/**
	 * Size of the bitmap last produced, measured after rotation.
	 */
	public int mWidth;
	public int mHeight;
	
	public Bitmap mThumb;
	public ZImageInfo mInfo;
	public ZExif mExif;

	public void loadFitIn(String imgPath, int width, int height) throws ZException {

		if (mThumb != null) unload();
		mThumb = loadScaled(imgPath, width, height, ZTHUMB_FITIN);
	}

	public void loadBestFitIn(String imgPath, int width, int height)
			throws ZException {

		if (mThumb != null) unload();
		mThumb = loadScaled(imgPath, width, height, ZTHUMB_BESTFITIN);
	}

	public void loadFillIn(String imgPath, int width, int height) throws ZException {

		if (mThumb != null) unload();
		mThumb = loadScaled(imgPath, width, height, ZTHUMB_FILLIN);
	}
	
	/**
	 * Also clears mInfo and mExif, which loadScaled sets again on the next load.
	 */
	public void unload() {
		
		mInfo = null;
		if (mThumb != null) {
			mThumb.recycle();
			mThumb = null;
		}
		mExif = null;
	}

	private Bitmap loadScaled(String imgPath, int width, int height,
			int placeMethod) throws ZException {

		// image info
		mInfo = ZImageFactory.getInfo(imgPath);
		ZSize size = new ZSize();
		size.mWidth = mInfo.mWidth;
		size.mHeight = mInfo.mHeight;

		// check exif
		mExif = mInfo.mExif;
		int orientation = 1;
		if (mExif != null) {
			orientation = mExif.mOrientation;
		}

		// set bounds
		if (size.mWidth <= width && size.mHeight <= height) { // small image
			
			Bitmap dst = ZImageFactory.load(imgPath);
			if (mExif != null) dst = ZImageFactory.autoRotate(dst, orientation);
			mWidth = dst.getWidth();
			mHeight = dst.getHeight();
			return dst;
		}

		// corrected image size for orientations rotated by 90 degrees
		if (orientation == 5 ||
			orientation == 6 ||
			orientation == 8 ||
			orientation == 7) 
		{
			int temp = size.mWidth;
			size.mWidth = size.mHeight;
			size.mHeight = temp;
		}

		// thumb_aspect
		float aspect = (float) size.mWidth / (float) (size.mHeight);

		// alter the orientation
		boolean alteration = false;
		// Best fit compares the image aspect with the box and with the box turned sideways, and
		// picks the closer one. For an image 3000×4000 (0.75) and a box 400×300, aspect1 is 0.583
		// and aspect2 is 0, so the box becomes 300×400.
		if (placeMethod == ZTHUMB_BESTFITIN) {
			float aspect1 = (float) Math.abs(((float) width / (float) height)
					- aspect);
			float aspect2 = (float) Math.abs(((float) height / (float) width)
					- aspect);
			if (aspect1 > aspect2) {
				alteration = true;
			} else {
				alteration = false;
			}
		}

		// rotated images swap the requested bounds
		if (orientation == 5 ||
			orientation == 6 ||
			orientation == 8 ||
			orientation == 7) {
			// Here the bounds are swapped and the flag inverted, so the swap below cancels it. In
			// every case the box ends up swapped only when the best-fit test chose it.
			if (alteration) {
				alteration = false;
			} else {
				alteration = true;
			}
			int temp = width;
			width = height;
			height = temp;
		}
		if (alteration) {
			int temp = width;
			width = height;
			height = temp;
		}

		// new thumb border
		float aspect1 = (float) size.mWidth / (float) width;
		float aspect2 = (float) size.mHeight / (float) height;
		int dwidth, dheight;
		if (placeMethod != ZTHUMB_FILLIN) {
			if (aspect1 >= aspect2) {
				dwidth = width;
				dheight = Math.round((float) width / aspect);
			} else {
				dwidth = Math.round((float) height * aspect);
				dheight = height;
			}
		} else { // if (placeMethod == ZTHUMB_FILLIN)
			if (aspect1 >= aspect2) {
				dwidth = Math.round((float) height * aspect);
				dheight = height;
			} else {
				dwidth = width;
				dheight = Math.round((float) width / aspect);
			}
		}
		// tw and th are the longer and shorter output sides, compared with the EXIF thumbnail size
		// below.
		int tw;
		if (dwidth > dheight) {
			tw = dwidth;
		} else {
			tw = dheight;
		}
		int th;
		if (dwidth < dheight) {
			th = dwidth;
		} else {
			th = dheight;
		}

		// load bitmap
		Bitmap src = null;

		// thumbnail
		if (mExif != null) {

			int thw = (int) ((float) ZExif.EXIF21_THUMBNAIL_WIDTH * EXIT_THUMBNAIL_RESIZE);
			int thh = (int) ((float) ZExif.EXIF21_THUMBNAIL_HEIGHT * EXIT_THUMBNAIL_RESIZE);
			
			// Fit placements need the thumbnail to cover the longer output side; fill needs it to
			// cover only the shorter one.
			if ((placeMethod != ZTHUMB_FILLIN) && (thw >= tw)) {
				src = mExif.getThumbnail();
			} else if ((placeMethod == ZTHUMB_FILLIN) && (thh >= th)) {
				src = mExif.getThumbnail();
			}

			if (src != null)
				try {
					// Embedded thumbnails can carry bars from a different aspect, and cutBlacks
					// crops them to the image aspect.
					src = cutBlacks(src, aspect);
				} catch (IllegalArgumentException e) {
					src.recycle();
					src = null;
				}
		}

		// load full image
		if (src == null) {
			
			// The factor doubles while half the width at the current factor still exceeds the
			// output width. For width 4000 and dwidth 400 it stops at 8, where 4000/8 = 500 still
			// exceeds 400.
			int bound = size.mWidth >> 1;
			int decodeFactor = 1;
			while (bound > dwidth) {
			    bound = bound >> 1;
			    decodeFactor = decodeFactor << 1;
			}
			src = ZImageFactory.load(imgPath, decodeFactor);
		}

		// create scaling matrix
		int ox = 0, oy = 0, srcw = src.getWidth(), srch = src.getHeight(), dstw = dwidth, dsth = dheight;
		// For fill, m is source pixels per output pixel. The overflowing axis is cropped evenly on
		// both sides in source pixels, and the output becomes exactly the box. A source 1066 wide
		// scaled to 533 in a 400 box gives m = 2, ox = 133 and srcw = 800.
		if (placeMethod == ZTHUMB_FILLIN) {
			float m = (float) srcw / (float) dstw;
			if (dstw > width) {
				ox = (int) ((dstw - width) * m / 2f); 
				srcw = (int) (width * m);
			} else if (dsth > height) {
				oy = (int) ((dsth - height) * m / 2f);
				srch = (int) (height * m);
			}
			dstw = width;
			dsth = height;
		}
		
		// scaling
		Bitmap dst = null;
		try {
			Matrix matrix = new Matrix();			
			// Separate x and y factors map the cropped source region onto dstw×dsth, and the final
			// true argument requests filtering.
			float sx = (float) dstw / (float) srcw;
			float sy = (float) dsth / (float) srch;
			matrix.setScale(sx, sy);
			dst = Bitmap.createBitmap(src, (int) ox, (int) oy, (int) srcw, (int) srch, matrix, true);	

		} catch (OutOfMemoryError e) {
			throw new ZException(R.string.zx_outofmemory, "ZThumb.loadScaled(" + imgPath + ") => Bitmap.createBitmap(" + ox + ", " + oy + ", " + srcw + ", " + srch + ")");
		} catch (IllegalArgumentException e) {
			throw new ZException(R.string.zx_invalidargument, "ZThumb.loadScaled() => Bitmap.createBitmap(" + ox + ", " + oy + ", " + srcw + ", " + srch + ")");
		} finally {
			// The source bitmap is recycled unless it was returned as dst; only dst leaves this method.
			if (dst != src) src.recycle();
		}
		if (dst == null) throw new ZException(R.string.zx_illegalstate, "ZThumb.loadScaled() => Bitmap.createBitmap() returns NULL");

		// rotate
		if (mExif != null) dst = ZImageFactory.autoRotate(dst, orientation);
		
		// The size is read after rotation, so it describes the bitmap as displayed.
		mWidth = dst.getWidth();
		mHeight = dst.getHeight();
		return dst;
	}

	/**
	 * Crops a bitmap to the given aspect by trimming equal margins on the long axis, with 3 extra
	 * pixels removed. A 160×120 thumbnail with aspect 1.5 gives height 106 − 3 = 103 and y = 9.
	 * Within 0.0001 of the aspect the bitmap is returned unchanged; otherwise the source is
	 * recycled whether or not the crop succeeds.
	 */
	private static Bitmap cutBlacks(Bitmap src, float aspect)
			throws ZException {

		if (src == null) throw new ZException(R.string.zx_invalidargument, "ZThumb.cutBlacks()");		

		int x, y;
		int width = src.getWidth();
		int height = src.getHeight();
		float aspect2 = (float) width / (float) (height);

		if (Math.abs(aspect2 - aspect) < 0.0001f)
			return src; // nothing to cut

		if (aspect > aspect2) { // cut top and bottom
			x = 0;
			height = (int) ((float) width / aspect) - 3;
			y = ((src.getHeight() - height) / 2) + 1;
		} else { // cut left and right
			y = 0;
			width = (int) ((float) height * aspect) - 3;
			x = ((src.getWidth() - width) / 2) + 1;
		}

		Bitmap dst = null;
		try {
			src.setHasAlpha(true);
			dst = Bitmap.createBitmap(src, x, y, width, height);
		} catch (OutOfMemoryError e) {
			throw new ZException(R.string.zx_outofmemory, "ZThumb.cutBlacks() => Bitmap.createBitmap(" + x + ", " + y + ", " + width + ", " + height + ")");
		} catch (IllegalArgumentException e) {
			throw new ZException(R.string.zx_invalidargument, "ZThumb.cutBlacks() => Bitmap.createBitmap(" + x + ", " + y + ", " + width + ", " + height + ")");
		} finally {
			src.recycle();
		}
		if (dst == null) throw new ZException(R.string.zx_illegalstate, "ZThumb.cutBlacks() => Bitmap.createBitmap() returns NULL");

		return dst;
	}

}
