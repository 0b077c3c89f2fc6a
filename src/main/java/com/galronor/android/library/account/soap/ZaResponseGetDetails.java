/*
 * Builds a map from each AccountDetail's Code to its Value text. A Value may be plain text or may
 * hold a DateTime, in which case the DateTime text is stored instead. Service, Unique and
 * OffsetMinutes are walked but not kept.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.account.R;
import com.galronor.android.library.common.xcpt.ZException;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZaResponseGetDetails extends ZaResponse {
	
	/**
	 * A later detail with the same Code replaces the earlier one.
	 */
	public HashMap<String, String> details = new HashMap<String, String>(); 

	ZaResponseGetDetails() throws ZException {
		super();
	}

	public void parse(InputSource is) throws ZException {
		super.parse(is, "GetDetailsResponse", "GetDetailsResult", "Details", new GetDetailsHandler());
	}
	
	private class GetDetailsHandler extends ResponseHandler {
		
		/**
		 * Code of the detail being read. It must close before its Value, because a plain Value
		 * seen with no Code is dropped.
		 */
		private String currDetail = null;
		
		@Override
		public void startElement(String uri, String name, String elemName, Attributes atts) throws SAXException {
			if (super.startElement(name)) return;
			switch (mState) {
			case 0:
				if (name.equals("AccountDetail")) mState = 1;
				else skipTag(name);
				break;
			case 1:
				if (name.equals("Code")) mState = 2;
				else if (name.equals("Service")) mState = 3;
				else if (name.equals("Unique")) mState = 4;
				else if (name.equals("Value")) mState = 5;
				else skipTag(name);
				break;
			case 5:
				if (name.equals("DateTime")) mState = 6;
				else if (name.equals("OffsetMinutes")) mState = 7;
				else skipTag(name);
				break;
			}
		}

		@Override
		public void endElement(String uri, String name, String elemName) throws SAXException {
			if (super.endElement(name, "Details")) return;
			switch (mState) {
			case 1:
				if (name.equals("AccountDetail")) mState = 0;
				else throw new SAXException(new ZException(R.string.za_syntax));
				break;
			case 2:
				currDetail = data.toString();
				mState = 1;
				break;
			case 3:
				mState = 1;
				break;
			case 4:
				mState = 1;
				break;
			case 5:
				if (!name.equals("Value")) break;
				// When a DateTime child has already stored the value, currDetail is null here, so
				// the text after the date cannot overwrite it.
				if (currDetail != null) {
					details.put(currDetail, data.toString());
					currDetail = null;
				}
				mState = 1;
				break;
			case 6:
				// A DateTime with no preceding Code is a syntax error, unlike a plain Value, which
				// is dropped without an error.
				if (currDetail == null)
					throw new SAXException(new ZException(R.string.za_syntax));
				details.put(currDetail, data.toString());
				currDetail = null;
				mState = 5;
				break;
			case 7:
				mState = 5;
				break;
			}
		}
		
	}

}
