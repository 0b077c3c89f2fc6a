/*
 * Fixed catalog of card frame overlays for a 1748 by 1240 card. Each frame stores its image and
 * thumbnail resource ids and the rectangle left open for the photo, plus that rectangle's margins
 * as fractions of the card size.
 */
package com.galronor.android.library.photostudio.cards;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galronor.android.library.photostudio.R;

public class CardFrames {
	
	public static class CardFrame {
		public int resId;
		public int thumbId;
		public int x;
		public int y;
		public int width;
		public int height;
		public float paddingLeft;
		public float paddingRight;
		public float paddingTop;
		public float paddingBottom;
		
		/**
		 * Example for FRAME_BLACK2: x 77 and width 1594 give left 77/1748 and right
		 * (1748-77-1594)/1748, both about 0.044; y 77 and height 1086 give top and bottom 77/1240,
		 * about 0.062.
		 */
		private CardFrame(int resId, int thumb, int x, int y, int w, int h) {
			this.resId = resId;
			this.thumbId = thumb;
			this.x = x;
			this.y = y;
			this.width = w;
			this.height = h;
			paddingLeft = (float)x / 1748f;
			paddingRight = (float)(1748 - x - w) / 1748f;
			paddingTop = (float)y / 1240f;
			paddingBottom = (float)(1240 - y - h) / 1240f;
		}
		
		/**
		 * Decodes a new full-size bitmap on every call; a frame with resId 0 has no overlay image
		 * and returns null.
		 */
		public Bitmap getBitmap(Resources res) {
			if(resId == 0)
				return null;
			return BitmapFactory.decodeResource(res, resId);
		}
	}
	
	/**
	 * Full-card opening with all paddings 0 and no overlay image, only a thumbnail.
	 */
	public static final CardFrame FRAME_EMPTY = new CardFrame(
		0,
		R.drawable.filter_cardframe_empty,
		0, 0, 1748, 1240
		);
	public static final CardFrame FRAME_BLACK1 = new CardFrame(
		R.drawable.cardframe_black1,
		R.drawable.filter_cardframe_black1,
		74-2, 72, 1636-32, 1168-72
		);
	public static final CardFrame FRAME_BLACK2 = new CardFrame(
		R.drawable.cardframe_black2,
		R.drawable.filter_cardframe_black2,
		77, 77, 1594, 1163-77
	);
	public static final CardFrame FRAME_WHITE1 = new CardFrame(
		R.drawable.cardframe_white1, 
		R.drawable.filter_cardframe_white1,
		73, 73, 1602, 1167-73
		);
	public static final CardFrame FRAME_WHITE2 = new CardFrame(
		R.drawable.cardframe_white2,
		R.drawable.filter_cardframe_white2,
		78, 78, 1592, 1084);
	/**
	 * Also a full-card opening, so its paddings are 0, but it still has an overlay image.
	 */
	public static final CardFrame FRAME_DARK = new CardFrame(
		R.drawable.cardframe_dark,
		R.drawable.filter_cardframe_dark,
		0, 0, 1748, 1240
	);
	public static final CardFrame FRAME_LIGHT = new CardFrame(
		R.drawable.cardframe_light,
		R.drawable.filter_cardframe_light,
		0, 0, 1748, 1240
	);
	public static final CardFrame FRAME_ROUNDB = new CardFrame(
		R.drawable.cardframe_roundblack,
		R.drawable.filter_cardframe_roundblack,
		68-2, 65, 1650-34, 1173-65		
	);
	public static final CardFrame FRAME_ROUNDW = new CardFrame(
		R.drawable.cardframe_roundwhite,
		R.drawable.filter_cardframe_roundwhite,
		68-2, 65, 1650-34, 1173-65		
	);

	public static final CardFrame[] array = new CardFrame[]{
		FRAME_EMPTY, FRAME_LIGHT, FRAME_ROUNDW, FRAME_WHITE1,
		FRAME_WHITE2, FRAME_DARK, FRAME_ROUNDB, FRAME_BLACK1, FRAME_BLACK2 };
}
