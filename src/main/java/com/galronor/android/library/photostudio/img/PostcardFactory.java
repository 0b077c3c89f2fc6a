/*
 * Composes a postcard on a fixed 1748x1240 bitmap. The photo's centre is cropped to the aspect
 * ratio of the frame's target rectangle. The crop is resampled or copied into that rectangle
 * through the Zpp routines, which take raw byte offsets and row strides. The frame's mask bitmap
 * is then drawn over the whole card, and the caller owns and must free the returned bitmap.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.CardFrames;


public class PostcardFactory {
	

	/**
	 * The card size is the same for every frame, so the frame rectangle must lie inside 1748x1240.
	 */
	private static int mWidth = 1748;
	private static int mHeight =  1240;
	
	public static Bitmap createPostcard(Bitmap src_bitmap, CardFrames.CardFrame frame) throws ZImgException {
		Bitmap mask = frame.getBitmap(Globals.res);
		return createPostcard(src_bitmap, mask, frame.x, frame.y, frame.width, frame.height);
	}
	
	public static Bitmap createPostcard(Bitmap src_bitmap, Bitmap src_mask, int dst_x, int dst_y, int dst_width, int dst_height) throws ZImgException {

		Bitmap dst_bitmap = null;
		// The card reuses the source's config, and the byte offsets below rely on that.
		dst_bitmap = BitmapMemory.alloc(mWidth, mHeight, src_bitmap.getConfig(), "PostcardFactory.createPostcard()");
		int 	sourceWidth = src_bitmap.getWidth(),
			    sourceHeight = src_bitmap.getHeight();
		
		 
		
        float 	sourceAspect = (float) sourceWidth / sourceHeight,
        		destinationAspect = (float) dst_width / (float) dst_height;
        
        int 	sourceCropWidth = 0,
        		sourceCropHeight = 0;
                
        // Centre crop. A 4000x3000 source (1.333) for a 1000x500 rectangle (2.0) gives a crop of
        // 4000x2000 at sourceY = (3000-2000)>>1 = 500.
        if (sourceAspect > destinationAspect) {
            sourceCropHeight = sourceHeight;
            sourceCropWidth = Math.round(sourceHeight * destinationAspect);
        } else if (sourceAspect < destinationAspect) {
        	sourceCropWidth = sourceWidth;
        	sourceCropHeight = Math.round((float) sourceWidth / destinationAspect);
        } else {
        	sourceCropWidth = sourceWidth;
        	sourceCropHeight = sourceHeight;
        }

        int sourceX = (sourceWidth - sourceCropWidth) >> 1;
        int sourceY = (sourceHeight - sourceCropHeight) >> 1;

    	// Offsets are in bytes, rows times row stride plus x times 4, which assumes 4 bytes per
    	// pixel as in the ARGB_8888 bitmaps ImageFactory.load decodes.
    	int 
    		s_RBuffer = src_bitmap.getRowBytes(),
    		d_RBuffer = dst_bitmap.getRowBytes(),
    		s_Offset = sourceY * s_RBuffer + sourceX * 4,
    		d_Offset = dst_y * d_RBuffer + dst_x * 4;
    	
    	int result;
    	
		// The routine is chosen by width alone; a 2000-wide crop into a 1000-wide rectangle goes
		// to downSample.
		if (dst_width < sourceCropWidth) {
			result = Zpp.downSample(src_bitmap, s_Offset, s_RBuffer, sourceCropWidth, sourceCropHeight, dst_bitmap, d_Offset, d_RBuffer, dst_width, dst_height); 
		}
		else if (dst_width > sourceCropWidth) {
			result = Zpp.upSample(src_bitmap, s_Offset, s_RBuffer, sourceCropWidth, sourceCropHeight, dst_bitmap, d_Offset, d_RBuffer, dst_width, dst_height);
		}
		else {
			result = Zpp.copy(src_bitmap, s_Offset, s_RBuffer, dst_bitmap, d_Offset, d_RBuffer, sourceCropWidth, sourceCropHeight);
		}
        
        // Frees the card before throwing, so on failure the caller has nothing to release.
        if (TSts.failed(result)) {
        	
			BitmapMemory.free(dst_bitmap, "PostcardFactory.process() - Zpp.downSample() OR Zpp.upSample() failed");
			throw new ZImgException(R.string.zx_illegalstate, result, "PostcardFactory.process() => Zpp.downSample() or Zpp.upSample() or Zpp.copy()");
		
        }

        
		
		// Drawn at 0,0 after the photo so the mask overlays it across the full card; a null mask
		// leaves the photo unframed.
		if (src_mask != null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			Canvas c = new Canvas(dst_bitmap);
			c.drawBitmap(src_mask, 0, 0, paint);
		}

        return dst_bitmap;
	}
}
