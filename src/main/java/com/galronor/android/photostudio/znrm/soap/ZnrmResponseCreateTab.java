/*
 * Parses the reply to creating a tab. It builds a tab whose id is the Result text and whose name
 * is the Message text read before it; tab stays null when the reply has no Result.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.znrm.Zonerama;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZnrmResponseCreateTab extends ZnrmResponse {

	/**
	 * Result must be text only; any child element is rejected as a syntax error.
	 */
	private class CreateTabHandler extends ResponseHandler {

		@Override
		public void startElement(String nsUri, String name, String rawName, Attributes attrs) throws SAXException {
			super.startElement(nsUri, name, rawName, attrs);
			throw new SAXException(new ZException(R.string.ze_syntax));
		}

		@Override
		public void endElement(String nsUri, String name, String rawName) throws SAXException {
			if (name.equals("Result")) {
				tab = new Zonerama.Tab();
				tab.id = data.toString();
				// message is null here unless a Message element ended before Result started.
				tab.name = message;
				// Returns control to the envelope handler so the remaining tags and the error code
				// are still checked.
				mReader.setContentHandler(parentHandler);
			} else {
				throw new SAXException(new ZException(R.string.ze_syntax));
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////

	public Zonerama.Tab tab;

	///////////////////////////////////////////////////////////////////////////

	ZnrmResponseCreateTab() throws ZException {
		super();
	}

	///////////////////////////////////////////////////////////////////////////

	public void parse(InputSource input) throws ZException {
		// XML Tags: <CreateTabResponse><CreateTabResult>...<Result>ID</Result>...</CreateTabResult></CreateTabResponse>
		super.parse(input, "CreateTabResponse", "CreateTabResult", new CreateTabHandler());
	}

	
}
