/*
 * Parses the reply to creating an album in a tab. It builds an album with the Result text as its
 * id and the Message text as its name; album stays null when the reply has no Result.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.znrm.Zonerama;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZnrmResponseCreateAlbum extends ZnrmResponse {

	/**
	 * Result must hold text only; any child element is a syntax error.
	 */
	private class CreateAlbumHandler extends ResponseHandler {

		@Override
		public void startElement(String nsUri, String name, String rawName, Attributes attrs) throws SAXException {
			super.startElement(nsUri, name, rawName, attrs);
			throw new SAXException(new ZException(R.string.ze_syntax));
		}

		@Override
		public void endElement(String nsUri, String name, String rawName) throws SAXException {
			// Only the end of Result can get here, since any start inside it throws. The name is
			// message as read so far, so it is null unless a Message element came before Result.
			if (name.equals("Result")) {
				album = new Zonerama.Album();
				album.id = data.toString();
				album.name = message;
				// Giving the reader back lets the envelope handler see the end of the inner tag
				// and run its final checks.
				mReader.setContentHandler(parentHandler);
			} else {
				throw new SAXException(new ZException(R.string.ze_syntax));
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////

	public Zonerama.Album album;

	///////////////////////////////////////////////////////////////////////////

	ZnrmResponseCreateAlbum() throws ZException {
		super();
	}

	///////////////////////////////////////////////////////////////////////////

	public void parse(InputSource input) throws ZException {
		// XML Tags: <CreateAlbumInTabAndroidResponse><CreateAlbumInTabAndroidResult>...<Result>ALBUMID</Result>...</CreateAlbumInTabAndroidResult></CreateAlbumInTabAndroidResponse>
		super.parse(input, "CreateAlbumInTabAndroidResponse", "CreateAlbumInTabAndroidResult", new CreateAlbumHandler());
	}

	
}
