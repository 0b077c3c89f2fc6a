/*
 * Parses the reply listing the albums of a tab. The Result element holds a sequence of Album
 * elements, and each becomes an album appended to list. The envelope handler gives control to
 * GetAlbumsInTabHandler at Result. That handler tracks whether it is between albums, inside one or
 * inside a field, and gives control back at the end of Result.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.znrm.Zonerama;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZnrmResponseGetAlbumsInTab extends ZnrmResponse {

	private class GetAlbumsInTabHandler extends ResponseHandler {

		/**
		 * 0 between albums, 1 inside an Album, 2 to 10 inside one of its fields, and -1 after a
		 * syntax error.
		 */
		private int mState = 0;
		private Zonerama.Album currentAlbum = null;
		/**
		 * Counts albums from 0 in document order, so on a freshly built response each album's pos
		 * equals its index in list.
		 */
		private int pos = 0;

		@Override
		public void startElement(String nsUri, String name, String rawName, Attributes attrs) throws SAXException {

			super.startElement(nsUri, name, rawName, attrs);

			switch (mState) {
				// Only Album may appear directly in Result; anything else is a syntax error.
				case 0:
					if (name.equals("Album")) {
						currentAlbum = new Zonerama.Album();
						currentAlbum.pos = pos++;
						mState = 1;
					} else  
						mState = -1;
					break;

				// Unknown children of Album leave the state at 1, so they are skipped. Their end
				// then falls through the switch and stays at 1.
				case 1:
					if (name.equals("ID")) {
						mState = 2;
					} else if (name.equals("Name")) {
						mState = 3;
					} else if (name.equals("Text")) { 
						mState = 4;
					} else if (name.equals("PageUrl")) { 
						mState = 5; 
					} else if (name.equals("ImagePatternUrl")) { 
						mState = 6; 
					} else if (name.equals("Changed")) { 
						mState = 7; 
					} else if (name.equals("Photos")) { 
						mState = 8; 
					} else if (name.equals("IsPasswordProtected")) {
						mState = 9;
					} else if (name.equals("IsSecret")) {
						mState = 10;
					}

					break;

				// Rejects any element nested inside a field.
				default:
					mState = -1;
					break;
			}

			if (mState == -1) {
				throw new SAXException(new ZException(R.string.ze_syntax));
			}
		}

		@Override
		public void endElement(String nsUri, String name, String rawName) throws SAXException {
			// The name is checked before the state, so an album is appended when its element
			// closes. An empty Result leaves list empty.
			if (name.equals("Album")) {
				mState = 0;
				list.add(currentAlbum);
			} else if (name.equals("Result")) {
				mReader.setContentHandler(parentHandler);
			} else {
				switch (mState) {
					case 2:	currentAlbum.id = data.toString(); break;
					case 3:	currentAlbum.name = data.toString(); break;
					case 4:	currentAlbum.desc = data.toString(); break;
					case 5: currentAlbum.url = data.toString(); break;
					case 6: currentAlbum.urlPattern = data.toString(); break;
					case 7: currentAlbum.timestamp = Zonerama.getTimestamp(data.toString()); break;
					case 8: currentAlbum.photos = Integer.parseInt(data.toString()); break;
					// Only lower-case "true" sets a type: 2 for password protection and 1 for
					// secret. When both are true, the later element wins.
					case 9: if (data.toString().equals("true")) currentAlbum.type=2; break;
					case 10: if (data.toString().equals("true")) currentAlbum.type=1; break;
						
				}
				// After any field end, the handler is back inside the current Album.
				if (mState!=1) mState = 1;
			}
			
		}
		
	}

	///////////////////////////////////////////////////////////////////////////

	public List<Zonerama.Album> list = new ArrayList<Zonerama.Album>();

	///////////////////////////////////////////////////////////////////////////

	ZnrmResponseGetAlbumsInTab() throws ZException {
		super();
	}

	///////////////////////////////////////////////////////////////////////////

	public void parse(InputSource input) throws ZException {
		// XML Tags: <GetAlbumsInTabResponse><GetAlbumsInTabResult>...<Result><Album><ID>..</ID><Name>..</Name>...<Photos>..</Photos></Album>...</Result></GetAlbumsInTabResult></GetAlbumsInTabResponse>
		super.parse(input, "GetAlbumsInTabResponse", "GetAlbumsInTabResult", new GetAlbumsInTabHandler());
	}



}
