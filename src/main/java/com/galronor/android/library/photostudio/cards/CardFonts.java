/*
 * Fixed catalog of card fonts, each with a display name, asset file name and size; get looks one
 * up by file name in array.
 */
package com.galronor.android.library.photostudio.cards;

public class CardFonts {

	public static class CardFont {
		public String name;
		public String fileName;
		public float size;
		
		/**
		 * Private, so the constants below are the only instances.
		 */
		private CardFont(String name, String fname, float size) {
			this.name = name;
			this.fileName = fname;
			this.size = size;
		}
	}

	/**
	 * Linear, case-sensitive match on fileName; null when nothing matches.
	 */
	public static CardFont get(String fileName) {
		for(CardFont cf : array)
			if(cf.fileName.equals(fileName)) return cf;
		return null;
	}
	
	/**
	 * Not in array, so get never returns it: get("flow.otf") yields FONT_FLOW, which shares the
	 * file but has a smaller size.
	 */
	public static final CardFont PROMO_FONT = new CardFont("FlowExt", "flow.otf", 6.8792f);

	public static final CardFont FONT_ANNIE = new CardFont("Annie Use Your Telescope", "annie.ttf", 5.6444f);
	public static final CardFont FONT_FLOW = new CardFont("FlowExt", "flow.otf", 4.5861f);
	public static final CardFont FONT_FROSTING = new CardFont("FrostingforBreakfast", "frosting.otf", 6.35f);
	public static final CardFont FONT_MARCK = new CardFont("Marck Script", "marck_script.ttf", 4.9389f);
	public static final CardFont FONT_OPENSANS = new CardFont("Open Sans", "opensans_regular.ttf", 3.8806f);
	public static final CardFont FONT_RUJIS = new CardFont("Ruji's Handwriting Font v.2.0", "rujis_handwriting.ttf", 4.2333f);
	public static final CardFont FONT_GUNNY = new CardFont("Gunny Handwriting", "scrgunny.ttf", 6.7028f);
	public static final CardFont FONT_SKOLACEK = new CardFont("skolacekCE", "skolacek_ce.otf", 7.4083f);
	public static final CardFont FONT_HAUNT = new CardFont("Haunt AOE", "haunt.ttf", 5.2916f);

	/**
	 * Callers iterating array see the fonts in this order.
	 */
	public static final CardFont[] array = new CardFont[]{
		FONT_OPENSANS, FONT_FLOW, FONT_ANNIE, FONT_RUJIS,
		FONT_GUNNY, FONT_MARCK, FONT_SKOLACEK, FONT_FROSTING, FONT_HAUNT };
}
