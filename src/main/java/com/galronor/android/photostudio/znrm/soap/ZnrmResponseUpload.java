/*
 * Reads the reply to a photo upload and keeps the photo id from its Result element in photoId.
 * That field stays null until the Result element has closed.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZnrmResponseUpload extends ZnrmResponse {

	private class UploadHandler extends ResponseHandler {

		@Override
		public void startElement(String nsUri, String name, String rawName, Attributes attrs) throws SAXException {
			super.startElement(nsUri, name, rawName, attrs);
			// Any element that starts while this handler is active is a syntax error, though the
			// base class still sees it first.
			throw new SAXException(new ZException(R.string.ze_syntax));
		}

		@Override
		public void endElement(String nsUri, String name, String rawName) throws SAXException {
			if (name.equals("Result")) {
				// When Result closes, the text gathered in data becomes the id and the reader is
				// handed back to parentHandler, so parsing goes on with the base handler.
				photoId = data.toString();
				mReader.setContentHandler(parentHandler);
			} else {
				throw new SAXException(new ZException(R.string.ze_syntax));
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	public String photoId;

	///////////////////////////////////////////////////////////////////////////

	ZnrmResponseUpload() throws ZException {
		super();
	}

	///////////////////////////////////////////////////////////////////////////

	public void parse(InputSource input) throws ZException {
		// The upload is a plain POST, not SOAP, so the reply has no envelope:
		// <UploadResult>...<Result>ID</Result>...</UploadResult>
		super.parse(input, null, "UploadResult", new UploadHandler());
	}


}
