/*
 * Decodes the avatar image from a GetAvatar reply. GetAvatarHandler receives the Avatar element
 * and keeps only the Image text. DateChanged, ImageUri and Size, with their children, get states
 * only so that their end tags return to the right level.
 */
package com.galronor.android.library.account.soap;

import android.util.Base64;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZaResponseGetAvatar extends ZaResponse {
	
	/**
	 * Stays null when the reply holds no Image element.
	 */
	public byte[] imageBytes;

	ZaResponseGetAvatar() throws ZException {
		super();
	}

	public void parse(InputSource is) throws ZException {
		super.parse(is, "GetAvatarResponse", "GetAvatarResult", "Avatar", new GetAvatarHandler());
	}
	
	private class GetAvatarHandler extends ResponseHandler {
		
		@Override
		public void startElement(String uri, String name, String elemName, Attributes atts) throws SAXException {
			if (super.startElement(name)) return;
			switch (mState) {
			case 0:
				if (name.equals("DateChanged")) mState = 1;
				else if (name.equals("Image")) mState = 2;
				else if (name.equals("ImageUri")) mState = 3;
				else if (name.equals("Size")) mState = 4;
				else skipTag(name);
				break;
			case 1:
				if (name.equals("DateTime")) mState = 5;
				else if (name.equals("OffsetMinutes")) mState = 6;
				else skipTag(name);
				break;
			case 4:
				if (name.equals("width")) mState = 7;
				else if (name.equals("height")) mState = 8;
				else skipTag(name);
				break;
			}
		}

		@Override
		public void endElement(String uri, String name, String elemName) throws SAXException {
			if (super.endElement(name, "Avatar")) return;
			switch (mState) {
			case 1:
				mState = 0;
				break;
			case 2:
				String imageString=data.toString();
				// Flag 0 is Base64.DEFAULT. Malformed text makes decode throw
				// IllegalArgumentException, which parse does not convert to a ZException.
				imageBytes= Base64.decode(imageString, 0);
				mState = 0;
				break;
			case 3:
				mState = 0;
				break;
			case 4:
				mState = 0;
				break;
			case 5:
				mState = 1;
				break;
			case 6:
				mState = 1;
				break;
			case 7:
				mState = 4;
				break;
			case 8:
				mState = 4;
				break;
			}
		}
		
	}


}
