/*
 * Holds one postcard order: image path, message text, font, recipient addresses and purchase and
 * sending state. getTextImageBase64 renders the message text with the chosen font asset into a
 * fixed-size PNG and returns it Base64-encoded. Parcelable support lets an instance be passed
 * between Android components: writeToParcel and CREATOR.createFromParcel must read and write the
 * same fields in the same order.
 */
package com.galronor.android.library.photostudio.cards;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.galronor.android.library.photostudio.Globals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Postcard implements Parcelable {
	/**
	 * Creates a card with only its id set; all other fields stay null or 0.
	 */
	Postcard(int ID) {
		id = ID;
	}

	/**
	 * Parameter order matches the read order in createFromParcel, which passes the parcel reads
	 * straight in as arguments.
	 */
	Postcard(int ID, String imagePath, String text, String font, Address[] addresses, String orderId, String sku, String purchaseToken, long sent, String error, String paid, String imageTemplateId, String bundleId) {
		id = ID;
		this.imagePath = imagePath;
		this.text = text;
		this.font = font;
		this.addresses = addresses;
		this.orderId = orderId;
		this.sku = sku;
		this.purchaseToken = purchaseToken; 
		this.sent = sent;
		this.error = error;
		this.paid = paid;
		this.imageTemplateId = imageTemplateId;
		this.bundleId = bundleId;
	}
	
	public String imagePath;
	public String text;
	public Address addresses[];

	/**
	 * Used both as an asset path for Typeface.createFromAsset and as the key for CardFonts.get.
	 */
	public String font;
	
	public String orderId;
	public String sku;
	public String purchaseToken;
	public long sent;
	public String error;
	public String paid;
	public String imageTemplateId;
	public String bundleId;

	/**
	 * Package-private identifier, and the one field not passed in by public code.
	 */
	int id;
	
	/**
	 * Returns ASCII Base64 bytes of a PNG, with line breaks inserted by Base64.DEFAULT.
	 */
	public byte[] getTextImageBase64() {
		ByteArrayOutputStream os = new ByteArrayOutputStream(65536);
		Base64OutputStream b64os = new Base64OutputStream(os, Base64.DEFAULT);
		
		// A new ARGB_8888 bitmap starts fully transparent, so only the drawn text is opaque in the
		// PNG.
		Bitmap bmp = Bitmap.createBitmap(944, 1259, Config.ARGB_8888);
		
		bmp.setDensity(400);
		
		Canvas c = new Canvas(bmp);
		c.setDensity(400);
		
		TextPaint pnt = new TextPaint();
		pnt.setTypeface(Typeface.createFromAsset(Globals.ctx.getAssets(), font));
		pnt.setColor(Color.BLACK);
		// The font's size from CardFonts is scaled by the constant factor into pixels for this
		// canvas.
		pnt.setTextSize(CardFonts.get(font).size * 15.74804f);
		pnt.setAntiAlias(true);
		
		// Lines wrap at the bitmap's full 944-pixel width. With a spacing multiplier of 0, each
		// line's height comes from the 100.00005 added pixels, not from the font metrics.
		StaticLayout l = new StaticLayout(text, pnt, 944, Alignment.ALIGN_NORMAL, 0.0f, 100.00005f, false);
		
		l.draw(c);
		
		// PNG is lossless, so the quality argument 0 is ignored. The encoded bytes go straight
		// through the Base64 stream into os.
		bmp.compress(CompressFormat.PNG, 0, b64os);
		try {
			// Closing is required before toByteArray, because it flushes the final Base64 group
			// and padding. An IOException here is ignored.
			b64os.close();
		} catch (IOException e) {
		}

		// Frees the large pixel buffer right away, since the bitmap is not needed after encoding.
		bmp.recycle();
		
		return os.toByteArray();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The address count goes first so the reader knows the array size. Null and empty arrays
		// are both written as 0, and both read back as null.
		if (addresses == null)
			dest.writeInt(0);
		else {
			dest.writeInt(addresses.length);
			dest.writeTypedArray(addresses, flags);
		}
	
		// From here the order must match the constructor arguments in createFromParcel: id, three
		// strings, then after addresses three strings, the long, and four strings.
		dest.writeInt(id);

		dest.writeString(imagePath);
		dest.writeString(text);
		dest.writeString(font);
		
		dest.writeString(orderId);
		dest.writeString(sku);
		dest.writeString(purchaseToken);
		dest.writeLong(sent);
		dest.writeString(error);
		dest.writeString(paid);
		dest.writeString(imageTemplateId);
		dest.writeString(bundleId);
	}
	
	public static final Parcelable.Creator<Postcard> CREATOR = new Parcelable.Creator<Postcard>() {
		
		@Override
		public Postcard[] newArray(int size) {
			return new Postcard[size];
		}
		
		@Override
		public Postcard createFromParcel(Parcel p) {
			Postcard o = null;
			Address[] addr = null;
			// A count of 0 means no typed array follows, so addr stays null.
			int c = p.readInt();
			
			if (c != 0 ) {
				addr = new Address[c];
				p.readTypedArray(addr, Address.CREATOR);
			}
			
			// Java evaluates arguments left to right, so each read here lines up with the matching
			// write in writeToParcel.
			o = new Postcard(p.readInt(), p.readString(), p.readString(), p.readString(), addr, p.readString(), p.readString(), p.readString(), p.readLong(), p.readString(), p.readString(), p.readString(), p.readString());
			
			return o;
		}
	};
}
