/*
 * Loads an image file as a bitmap scaled to fit inside a requested box (best fit) or to cover it
 * and be center-cropped to it (fill in), with EXIF orientation applied. loadScaled reads the image
 * size and EXIF first, works out the target size, and uses the embedded EXIF thumbnail when the
 * target is small enough and the thumbnail's shape agrees with the image. Otherwise it decodes the
 * file with a power-of-two sample size, then crops and scales with a Matrix and rotates. Each time
 * a step returns a new bitmap, the bitmap it replaced is released through BitmapMemory.free.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ThumbFactory {
	/**
	 * Factor applied to the EXIF 2.1 thumbnail dimensions: the embedded thumbnail is used while
	 * the needed size is at most 1.25 times its size.
	 */
	static float EXIT_THUMBNAIL_RESIZE = 1.25F;
	
	/**
	 * Method selectors compared inside loadScaled; any value other than METHOD_FILLIN takes the
	 * best-fit branches.
	 */
	static int METHOD_FILLIN = 2;
    static int METHOD_BESTFITIN = 3;
    
    public static Bitmap loadBestFitIn(String path, int width, int height) throws ZImgException {
    	return loadScaled(path, width, height, METHOD_BESTFITIN, -1);
    }

    public static Bitmap loadFillIn(String path, int width, int height) throws ZImgException {
    	return loadScaled(path, width, height, METHOD_FILLIN, -1);
    }

    /**
     * A rotationAngle of -1 means the orientation comes from EXIF; 90, 180 and 270 map to EXIF
     * codes, and any other value maps to 1.
     */
    private static Bitmap loadScaled(String path, int width, int height, int method, int rotationAngle) throws ZImgException {
		ImageInfo info = ImageFactory.getInfo(path);
		TSize size = new TSize();
		size.mWidth = info.mWidth;
		size.mHeight = info.mHeight;

        // EXIF orientation codes: 1 = normal, 6 = 90, 3 = 180, 8 = 270 degrees
        int orientation = 1;
		ExifEx exif = info.mExif;
        // With no EXIF and rotationAngle -1, the orientation stays 1 and no rotation is applied
        // later.
        if(exif != null && rotationAngle == -1)
            orientation = exif.mOrientation;
        else if (rotationAngle != -1)
            switch(rotationAngle) {
                case 90: orientation = 6; break;
                case 180: orientation = 3; break;
                case 270: orientation = 8; break;
                default: orientation = 1; break;
            }

		// The stored, unrotated size already fits the box, so the file is decoded at full size and
		// only rotated, never enlarged.
		if(size.mWidth <= width && size.mHeight <= height) {
			Bitmap bmp = ImageFactory.load(path);
			if(exif != null) {
				Bitmap tmp = bmp;
				try {
					bmp = ImageFactory.autoRotate(tmp, orientation);
				} finally {
					// Only free the input if autoRotate returned a different bitmap; freeing it
					// when it was returned unchanged would free the result.
					if(tmp != bmp) BitmapMemory.free(tmp, "ThumbFactory.loadScaled() - tmp after autoRotate()");
				}
			}
			return bmp;
		}

		/* BestFitIn: calculate aspect ratio of source image and used requested aspect ratio */
        // EXIF orientations 5..8 swap width and height
        if (orientation == 8 ||
            orientation == 6 ||
            orientation == 5 ||
            orientation == 7) {
            // The size is swapped only when the orientation came from EXIF; with an explicit
            // rotationAngle the stored dimensions are kept.
            if(rotationAngle==-1) {
                int tmp = size.mWidth;
                size.mWidth = size.mHeight;
                size.mHeight = tmp;

            }
        }

		float aspectRatio = (float)size.mWidth / (float)size.mHeight;
		boolean flipRequired = false;

		if(method == METHOD_BESTFITIN) {
			float ratio = (float)width / (float)height;
			float ratioFlipped = (float)height / (float)width;
			// Flip the box when its 90-degree-turned shape is closer to the image's. For example,
			// image 4000x3000 (1.333) and box 200x300: |0.667-1.333| = 0.667 > |1.5-1.333| =
			// 0.167, so the box becomes 300x200.
			if(Math.abs(ratio - aspectRatio) > Math.abs(ratioFlipped - aspectRatio)) {
				flipRequired = true;
			}
		}

        if (orientation == 8 ||
            orientation == 6 ||
            orientation == 5 ||
            orientation == 7) {
            if(rotationAngle==-1) {
                // Together with the swap at the flipRequired check, these two swaps cancel when
                // flipRequired was false and leave one swap when it was true, so the box ends as
                // the best-fit test alone chose.
                flipRequired = flipRequired != true;
                int tmp = width;
                width = height;
                height = tmp;
            }
        }

		if(flipRequired) {
			int tmp = width;
			width = height;
			height = tmp;
		}

		// The box after any flip, kept for the fill-in crop after width and height are recomputed.
		int reqWidth = width;
		int reqHeight = height;

		// Source pixels per box pixel along each axis; the larger value marks the axis that limits
		// the fit.
		float desRatio = (float)size.mWidth / (float)reqWidth;
		float desRatioV = (float)size.mHeight / (float)reqHeight;

		// Fill in keeps the box size on the axis that needs less shrinking and stretches the other
		// one, so the result covers the box. For a 4000x3000 image and a 300x300 box: 13.33 >= 10,
		// so width = round(300*1.333) = 400. Best fit instead gives height = round(300/1.333) =
		// 225.
		if(method == METHOD_FILLIN) {
			if(desRatio >= desRatioV) {
				width = Math.round(height * aspectRatio);
			} else {
				height = (int) Math.round((double) (width / aspectRatio));
			}
		} else {
			if(desRatio >= desRatioV) {
				height = (int) Math.round((double) (width / aspectRatio));
			} else {			
				width = Math.round(height * aspectRatio);
			}
		}

		int biggerResize = 0;
		int smallerResize = 0;

		// The longer and shorter sides of the computed size, compared against the EXIF thumbnail
		// limits.
		if(width > height) {
			biggerResize = width;
			smallerResize = height;
		} else {
			biggerResize = height;
			smallerResize = width;
		}

		Bitmap bmp = null;
		if(exif != null) {
			int exif21_wlimit = (int)(ExifEx.EXIF21_THUMBNAIL_WIDTH * EXIT_THUMBNAIL_RESIZE);
			int exif21_hlimit = (int)(ExifEx.EXIF21_THUMBNAIL_HEIGHT * EXIT_THUMBNAIL_RESIZE);

			// Best fit tests the longer side against the width limit, while fill in tests the
			// shorter side against the height limit.
			if(method != METHOD_FILLIN && (exif21_wlimit >= biggerResize)) {
				bmp = exif.getThumbnail();
			} else if(method == METHOD_FILLIN && (exif21_hlimit >= smallerResize)) {
				bmp = exif.getThumbnail();
			}

			if(bmp != null) {
				// The thumbnail is dropped if one of it and the image is landscape and the other
				// portrait. Otherwise its bars are trimmed to the image's aspect ratio.
				if(!checkThumbnail(bmp, aspectRatio)) {
					BitmapMemory.free(bmp, "ThumbFactory.loadScaled() - src thumbnail");
					bmp = null;
				} else {
					Bitmap tmp = bmp;
					try {
						bmp = cutBlacks(tmp, aspectRatio);
					} finally {
						if(tmp != bmp) BitmapMemory.free(tmp, "ThumbFactory.loadScaled() - tmp after cutBlacks()");
					}
				}
			}
		}

		// The sample size doubles while half the remaining width still exceeds the target width.
		// For a 4000 width and target 400: 2000, then 1000 (2), then 500 (4), then 250, which
		// stops, so the sample size is 4.
		if(bmp == null) {
			int maxResize = size.mWidth;
			int samplesize = 1;
			maxResize = maxResize >> 1;
			while(maxResize > width) {
				maxResize = maxResize >> 1;
				samplesize = samplesize << 1;
			}
			bmp = ImageFactory.load(path, samplesize);
		}

		int ix = 0;
		int iy = 0;
		int iw = bmp.getWidth();
		int ih = bmp.getHeight();
		float scale = 1.0F;

		// scale is bitmap pixels per target pixel; the overflow past the requested box is
		// converted to bitmap pixels and cut evenly from both sides. For a 1000x750 bitmap and a
		// 400x300 target: scale 2.5, diff 100, ix = 125, iw = 750.
		if(method == METHOD_FILLIN) {
			scale = (float)iw / (float)width;

			if(width > reqWidth) {
				int diff = width - reqWidth;
				ix += (int)(diff * scale / 2.0F);
				iw = (int)(reqWidth * scale);
			} else if(height > reqHeight) {
				int diff = height - reqHeight;
				iy += (int)(diff * scale / 2.0F);
				ih = (int)(reqHeight * scale);
			}

			width = reqWidth;
			height = reqHeight;
		}

		// This crops and rescales whenever either side differs from the target or a crop offset
		// is set. Otherwise the bitmap keeps its current size.
		if(width != iw || ih != height || ix != 0 || iy != 0) {
			// Independent X and Y scales map the crop rectangle exactly onto the target size.
			float scaleX = (float)width / (float)iw;

			float scaleY = (float)height / (float)ih;

			Matrix matrix = new Matrix();
			matrix.setScale(scaleX, scaleY);
			Bitmap tmp = bmp;
			try {
				bmp = BitmapMemory.alloc(tmp, ix, iy, iw, ih, matrix, true, "ThumbFactory.loadScaled() - dst");
			} finally {
				if(tmp != bmp) BitmapMemory.free(tmp, "ThumbFactory.loadScaled() - src");
			}
		}
		
		// Rotation runs last, on the already scaled bitmap.
		if(exif != null) {
			Bitmap tmp = bmp;
			try {
				bmp = ImageFactory.autoRotate(tmp, orientation);
			} finally {
				if(tmp != bmp) BitmapMemory.free(tmp, "ThumbFactory.loadScaled() - tmp after autoRotate()");
			}
		}

		return bmp;
	}

    /**
     * Center-crops a bitmap to aspectRatio and returns the same bitmap when it is already within
     * 0.0001. For 160x120 and a ratio of 2.0: reqHeight = 80-3 = 77 and y = (120-77)/2+1 = 22,
     * giving a 160x77 crop.
     */
    public static Bitmap cutBlacks(Bitmap bmp, float aspectRatio) throws ZImgException {
		if(bmp == null)
			throw new IllegalArgumentException();
			
		int width = bmp.getWidth();
		int height = bmp.getHeight();

		final float acceptableEPS = 0.0001F;

		if(Math.abs((float)width / (float)height - aspectRatio) < acceptableEPS)
			return bmp;

		int reqWidth = 0;
		int reqHeight = 0;
		int x = 0;
        int y = 0;

		float epsPixelCompensation = 3.0F;

		if(aspectRatio > (float)width / (float)height) {
			reqHeight = (int)((float)width / aspectRatio) - (int) epsPixelCompensation;			
			y = ((height - reqHeight) / 2) + 1;
			reqWidth = width;
			x = 0;
		} else {
			reqWidth = (int)((float)height * aspectRatio) - (int) epsPixelCompensation;						
			x = ((width - reqWidth) / 2) + 1;
			reqHeight = height;
			y = 0;
		}

		// Clamps keep the crop rectangle inside the bitmap.
		x = Math.max(x, 0);													
		y = Math.max(y, 0);
		reqWidth = Math.min(reqWidth, width);
		reqHeight = Math.min(reqHeight, height);
		// This changes the passed-in bitmap, not only the copy.
		bmp.setHasAlpha(true);		
		return BitmapMemory.alloc(bmp, x, y, reqWidth, reqHeight, "ThumbFactory.cutBlacks()");
	}
	
	/**
	 * Returns false only when one ratio is below 1 and the other above 1, and an exact 1 on either
	 * side passes. For example, an image at 1.333 with a thumbnail at 0.75 fails.
	 */
	public static boolean checkThumbnail(Bitmap bmp, float aspectRatio) throws ZImgException {
		if(bmp == null)
			throw new IllegalArgumentException();
			
		float acceptableEPS = 1.0F;

		float thumbRatio = (float)bmp.getWidth() / (float)bmp.getHeight();

		if(aspectRatio < acceptableEPS && thumbRatio > acceptableEPS)
			return false;

		if(aspectRatio > acceptableEPS && thumbRatio < acceptableEPS)
			return false;

		return true;
	}	
}
