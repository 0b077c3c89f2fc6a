package com.galronor.android.library.photostudio.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.galronor.android.library.photostudio.R;

import java.io.InputStream;

/**
 * Ready-made card fronts to start a postcard from. The order in array is the order shown.
 */
public class Templates {

	public static class Template {
		public String templateId;
		public CardFonts.CardFont font;
		private int imageResId;
		private int thumbResId;

		private Template(String id, CardFonts.CardFont font, int imageResId, int thumbResId) {
			this.templateId = id;
			this.font = font;
			this.imageResId = imageResId;
			this.thumbResId = thumbResId;
		}

		/** The card front as an image stream, copied to the card's file. */
		public InputStream getStream(Resources res) {
			return res.openRawResource(imageResId);
		}

		public Drawable getThumbnail(Resources res) {
			return res.getDrawable(thumbResId);
		}

		public Drawable getImageDrawable(Resources res) {
			return res.getDrawable(imageResId);
		}
	}

	private static final Template[] array = new Template[] {
		new Template("xmas", CardFonts.FONT_FLOW, R.drawable.xmas_bg, R.drawable.xmas_tree) };

	public static Template[] getArray(Context ctx) {
		return array;
	}
}
