/*
 * Reads a bundle id from the CreateOrUpdatePostcardBundle reply. The envelope handler hands the
 * Bundles element to GetBundleIdHandler, which takes each PostcardBundle's Id and skips every
 * other child of the bundle.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.R;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZaResponseCreateOrUpdatePostcardBundle extends ZaResponse {

	public int bundleId;

	ZaResponseCreateOrUpdatePostcardBundle() throws ZException {
		super();
	}

	public void parse(InputSource is) throws ZException {
		super.parse(is, "CreateOrUpdatePostcardBundleResponse",
				"CreateOrUpdatePostcardBundleResult", "Bundles", new GetBundleIdHandler());
	}

	private class GetBundleIdHandler extends ResponseHandler {
		
		private int id;
		
		@Override
		public void startElement(String uri, String name, String elemName, Attributes atts) throws SAXException {
			if (super.startElement(name)) return;
			switch (mState) {
			case 0:
				if (name.equals("PostcardBundle")) mState = 1;
				else skipTag(name);
				break;
			case 1:
				if (name.equals("Confirmed")) skipTag(name);
				else if (name.equals("Created")) skipTag(name);
				else if (name.equals("Id")) mState = 2;
				else if (name.equals("Postcards")) skipTag(name);
				else if (name.equals("Sealed")) skipTag(name);
				else skipTag(name);
				break;
			}
		}

		@Override
		public void endElement(String uri, String name, String elemName) throws SAXException {
			if (super.endElement(name, "Bundles")) return;
			switch (mState) {
			case 1:
				if (name.equals("PostcardBundle")) {
					// Each closing PostcardBundle overwrites bundleId, so the last bundle wins. id
					// is not reset, so a bundle without an Id repeats the previous bundle's value,
					// or 0 if there was none.
					bundleId = id;
					mState = 0;
				} else throw new SAXException(new ZException(R.string.ze_syntax));
				break;
			case 2:
				// An empty or non-numeric Id throws NumberFormatException, which is not a
				// SAXException and so passes out of parse without being converted.
				id = Integer.parseInt(data.toString());
				mState = 1;
				break;
			}
		}
		
	}

}
