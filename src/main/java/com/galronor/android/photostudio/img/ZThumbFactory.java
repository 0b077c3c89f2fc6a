/*
 * Builds a bitmap of an image file scaled into a target box, using one of the three ZTHUMB_
 * placements; every public loader delegates to loadScaled. loadScaled reads the size and EXIF data
 * through ZImageFactory.getInfo and plans the output size. It then takes pixels either from the
 * embedded EXIF thumbnail, when that is large enough and passes checkThumbnail and cutBlacks, or
 * from a subsampled load of the file. The source is scaled with a Matrix, and center-cropped for
 * FILLIN, then passed to ZImageFactory.autoRotate when EXIF data exists.
 */
package com.galronor.android.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.galronor.android.photostudio.R;

public class ZThumbFactory {
	static int EXIF21_THUMBNAIL_WIDTH = 160;
	static int EXIF21_THUMBNAIL_HEIGHT = 120;
	static float EXIT_THUMBNAIL_RESIZE = 1.25f;
	
	/**
	 * Placement codes: FITIN keeps the whole image inside the box, FILLIN covers the box and crops
	 * the overflow, and BESTFITIN fits inside the box or its transposed form, whichever aspect is
	 * closer to the image's.
	 */
	static int ZTHUMB_FITIN = 1; 
	static int ZTHUMB_FILLIN = 2;
	static int ZTHUMB_BESTFITIN = 3; 
	
	/**
	 * A rotation of -1 means the EXIF orientation is used; only 90, 180 and 270 are mapped, so any
	 * other rotation leaves orientation 1.
	 */
	public static Bitmap loadFitIn(String filePath, int width, int height) throws ZException {
		return loadScaled(filePath, width, height, ZTHUMB_FITIN, -1);
	}
	public static Bitmap loadFitIn(String filePath, int width, int height, int rotation) throws ZException {
		return loadScaled(filePath, width, height, ZTHUMB_FITIN, rotation);
	}

	public static Bitmap loadBestFitIn(String filePath, int width, int height) throws ZException {
		return loadScaled(filePath, width, height, ZTHUMB_BESTFITIN, -1);
	}
	public static Bitmap loadBestFitIn(String filePath, int width, int height, int rotation) throws ZException {
		return loadScaled(filePath, width, height, ZTHUMB_BESTFITIN, rotation);
	}

	public static Bitmap loadFillIn(String filePath, int width, int height) throws ZException {
		return loadScaled(filePath, width, height, ZTHUMB_FILLIN, -1);
	}
	public static Bitmap loadFillIn(String filePath, int width, int height, int rotation) throws ZException {
		return loadScaled(filePath, width, height, ZTHUMB_FILLIN, rotation);
	}

	private static Bitmap loadScaled(String filePath, int width, int height, int placeMethod, int rotation) throws ZException {
		Bitmap dst = null;
		Bitmap src = null;
		ZImageInfo info = ZImageFactory.getInfo(filePath);
		ZExif exif;
		ZSize imgSize = new ZSize();
		int orientation = 1;
		
		imgSize.mWidth = info.mWidth;
		imgSize.mHeight = info.mHeight;
		exif = info.mExif;
		if((exif != null) && (rotation == -1)) {
			orientation = exif.mOrientation;
		}else{
			if(rotation != -1) {
				// map the rotation in degrees to an EXIF orientation value
				if(rotation == 90) {
					orientation = 6;
				}else if(rotation == 180) {
					orientation = 3;
				}else if(rotation == 270) {
					orientation = 8;
				}
			}
		}
		
		if((imgSize.mWidth <= width) && (imgSize.mHeight <= height)) {
			dst = ZImageFactory.load(filePath);
			if(exif != null) {
				dst = ZImageFactory.autoRotate(dst, orientation);
			}
		} else {
			float ratio;
			float dH;
			float dW;
			int dllWidth;
			int dllHeight;
			boolean swap = false;
			
			// EXIF orientations 5 to 8 swap width and height
			if((orientation == 8) || (orientation == 6)
			|| (orientation == 5) || (orientation == 7)) {
				// Only an EXIF-derived orientation swaps the size, so ratio is then the displayed
				// aspect; an explicit rotation keeps file order.
				if(rotation == -1) {
					int temp = imgSize.mWidth;
					imgSize.mWidth = imgSize.mHeight;
					imgSize.mHeight = temp;
				}
			}
			
			
			ratio = (float)imgSize.mWidth / (float)imgSize.mHeight;

			// Example: a 300x200 box (1.5) and a 3000x4000 image (0.75) give d1 = 0.75 and d2 ≈
			// 0.083, so the box is transposed to 200x300.
			if(placeMethod == ZTHUMB_BESTFITIN) {
				float d1 = Math.abs(((float)width / (float)height) - ratio);
				float d2 = Math.abs(((float)height / (float)width) - ratio);
				if(d1 > d2) {
					swap = true;
				}
			}

			if((orientation == 8) || (orientation == 6)
			|| (orientation == 5) || (orientation == 7)) {
				// The toggle plus this transpose nets out to one transpose when BESTFITIN asked
				// for it and none otherwise, putting the box in the same frame as the swapped
				// image size.
				if(rotation == -1) {
					if(swap) {
						swap = false;
					}else{
						swap = true;
					}

					int temp = width;
					width = height;
					height = temp;
				}
			}
			if(swap) {
				int temp = width;
				width = height;
				height = temp;
			}
			// dW and dH are the shrink factors per side; FITIN follows the larger so both sides
			// fit, FILLIN the smaller so the box is covered. Example: 4000x3000 into 200x200 gives
			// dW 20 and dH 15, so FITIN plans 200x150 and FILLIN 267x200.
			dH = ((float)imgSize.mHeight / (float)height);
			dW = ((float)imgSize.mWidth  / (float)width);
			if(placeMethod == ZTHUMB_FILLIN) {
				if(dW >= dH) {
					dllHeight = height;
					dllWidth = Math.round((float)height * ratio);
				} else {
					dllWidth = width;
					dllHeight = Math.round((float)width / ratio);
				}
			} else {
				if(dW >= dH) {
					dllWidth = width;
					dllHeight = Math.round((float)width / ratio);
				} else {
					dllHeight = height;
					dllWidth = Math.round((float)height * ratio);
				}
			}
			// The enlarged EXIF thumbnail is tried only if it covers the plan: FILLIN compares its
			// height with the short planned side, the other modes compare its width with the long
			// side.
			int max = (dllWidth > dllHeight) ? dllWidth : dllHeight;
			int min = (dllWidth < dllHeight) ? dllWidth : dllHeight;
			if(exif != null) {
				boolean tryEXIF = false;
				int eWidth = (int)((float)ZExif.EXIF21_THUMBNAIL_WIDTH * EXIT_THUMBNAIL_RESIZE);
				int eHeight = (int)((float)ZExif.EXIF21_THUMBNAIL_HEIGHT * EXIT_THUMBNAIL_RESIZE);

				if((placeMethod == ZTHUMB_FILLIN) && (eHeight >= min)) {
					tryEXIF = true;
				} else if((placeMethod != ZTHUMB_FILLIN) && (eWidth >= max)) {
					tryEXIF = true;
				}
				if(tryEXIF) {
					src = exif.getThumbnail();
				}

				if(src != null) {
					if(!checkThumbnail(src, ratio)){
						src.recycle();
						src = null;
					}
				}
				if(src != null) {
					try {
						src = cutBlacks(src, ratio);
					}catch (IllegalArgumentException ex) {
						src.recycle();
						src = null;
					}
				}
			}
			if(src == null) {
				int sample;
				// Doubles sample while half the current width still exceeds dllWidth, giving the
				// largest power of two that keeps the load wider than planned: 4000 wide with
				// dllWidth 200 ends at sample 16 (4000/16 = 250).
				int w = (imgSize.mWidth >> 1);

				for(sample = 1; w > dllWidth; sample = (sample << 1),w = (w >> 1));

				src = ZImageFactory.load(filePath, sample);
			}
			int rd1;
			int rd2;
			int rw = src.getWidth();
			int rh = src.getHeight();

			int dx=0;
			int dy=0;
			// q converts planned pixels into source pixels, and the overflow is cut equally from
			// both ends. Example: src 250 wide, dllWidth 267, box 200: q ≈ 0.936, dx = 31, rw =
			// 187, and that strip is scaled to 200x200.
			if(placeMethod == ZTHUMB_FILLIN) {
				float q = (float)rw/(float)dllWidth;
				
				if(dllWidth > width) {
					dx = (int)((float)(dllWidth-width)*q/2.0f);
					rw = (int)((float)width * q);
				}else if(dllHeight > height){
					dy = (int)((float)(dllHeight-height)*q/2.0f);
					rh = (int)((float)height * q);
				}
				dllWidth = width;
				dllHeight = height;
			}
			rd1 = dllWidth;
			rd2 = rw;
			// Scaling and the FILLIN crop happen when either side differs from the target or a
			// crop is needed; otherwise src is returned as it is.
			if((rd1 != rd2) || (rh != dllHeight) || (rw != src.getWidth()) || (rh != src.getHeight())) {
				try{
					Matrix matrix = new Matrix();
					matrix.setScale((float)dllWidth / (float)rw, (float)dllHeight / (float)rh);
					dst = Bitmap.createBitmap(src, dx, dy, rw, rh, matrix, true); 
				} catch (OutOfMemoryError ex) {
					throw new ZException(R.string.zx_outofmemory,
							"ZThumbFactory.loadScaled()" +
							" => Bitmap.createBitmap(" + dx + ", " + dy + ", " + rw + ", " + rh + ")");
				} catch (IllegalArgumentException ex) {
					throw new ZException(R.string.zx_invalidargument,
							"ZThumbFactory.loadScaled()" +
							" => Bitmap.createBitmap(" + dx + ", " + dy + ", " + rw + ", " + rh + ")");
				}
				if(dst == null) {
					throw new ZException(R.string.zx_illegalstate,
							"ZThumbFactory.loadScaled()" +
							" => Bitmap.createBitmap() returns NULL");
				}
				// createBitmap may hand back the source itself when nothing changes, so src is
				// recycled only when a new bitmap was made.
				if(dst != src) {
					src.recycle();
				}
			}else{
				dst=src;
			}
			if(exif != null) {
				dst = ZImageFactory.autoRotate(dst, orientation);
			}
		}
		return dst;
	}
	
	/**
	 * Center-crops src to ratio, trimming 3 extra pixels from the cut side and starting 1 pixel
	 * in; within 0.0001 src is returned as is, otherwise src is recycled and only the result may
	 * be used. Example: 160x120 at ratio 1.5 crops x 0, y 9, 160x103; at ratio 1.0 it crops x 22,
	 * y 0, 117x120.
	 */
	public static Bitmap cutBlacks(Bitmap src, float ratio) throws ZException {
		int x2,y2;
		int xx2=0;
		int yy2=0;
		Bitmap dst;
		
		if(src == null) {
			throw new IllegalArgumentException();
		}
		
		x2 = src.getWidth();
		y2 = src.getHeight();
		
		float srcRatio = (float)x2/(float)y2;

		if(Math.abs(srcRatio-ratio) < 0.0001f){
			return(src);
		}
		if(ratio > srcRatio){
			xx2=x2;
			yy2 = (int)((float)x2/ratio)-3;
			y2 = (((y2-yy2)/2))+1;
			x2 = 0;
		}else{
    	    xx2 = (((int)((float)y2*ratio)-3));
    	    yy2=y2;
    	    x2 = ((x2-xx2)/2)+1;
    	    y2 = 0;
		}
		try{
			x2 = Math.max(x2, 0);
			y2 = Math.max(y2, 0);
			xx2 = Math.min(xx2, src.getWidth());
			yy2 = Math.min(yy2, src.getHeight());

			src.setHasAlpha(true);
			dst = Bitmap.createBitmap(src, x2, y2, xx2, yy2);
			src.recycle();
		} catch (OutOfMemoryError ex) {
			throw new ZException(R.string.zx_outofmemory,
					"ZThumbFactory.cutBlacks()" +
					" => Bitmap.createBitmap(" + x2 + ", " + y2 + ", " + xx2 + ", " + yy2 + ")");
		} catch (IllegalArgumentException ex) {
			throw new ZException(R.string.zx_invalidargument,
					"ZThumbFactory.cutBlacks()" +
					" => Bitmap.createBitmap(" + x2 + ", " + y2 + ", " + xx2 + ", " + yy2 + ")");
		}
		if(dst == null) {
			throw new ZException(R.string.zx_illegalstate,
					"ZThumbFactory.cutBlacks()" +
					" => Bitmap.createBitmap() returns NULL");
		}
		src = dst;
		return(src);
	}

	/**
	 * Rejects only when one aspect is landscape and the other portrait; a square passes, while
	 * ratio 1.33 with a 120x160 thumbnail (0.75) fails.
	 */
	public static boolean checkThumbnail(Bitmap src, float ratio) throws ZException {
		int x2,y2;
		
		if(src == null) {
			throw new IllegalArgumentException();
		}
		
		x2 = src.getWidth();
		y2 = src.getHeight();
		
		float srcRatio = (float)x2/(float)y2;

		if((ratio < 1.0f) && (srcRatio > 1.0f)){
			return(false);
		}
		if((ratio > 1.0f) && (srcRatio < 1.0f)){
			return(false);
		}
		return(true);
	}
	
	
}
