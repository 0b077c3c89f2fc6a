/*
 * Parses the reply to an album query and fills the album field from the simple child elements of
 * Result. The envelope handler passes control to GetAlbumHandler at Result. That handler sets one
 * field for each known child and gives control back at the end of Result. GetAlbumUploads uses the
 * same handler with other tag names.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.znrm.Zonerama;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZnrmResponseGetAlbum extends ZnrmResponse {

	/**
	 * Protected so the uploads subclass can create it to fill the same album field.
	 */
	protected class GetAlbumHandler extends ResponseHandler {

		/**
		 * 0 between fields, 2 to 13 for the field whose text is being read, and -1 for a syntax
		 * error.
		 */
		private int mState = 0;

		@Override
		public void startElement(String nsUri, String name, String rawName, Attributes attrs) throws SAXException {

			super.startElement(nsUri, name, rawName, attrs);

			// A start while inside a field means a nested element, which is rejected. Unknown
			// names leave the state at 0, so those elements are skipped.
			if (mState!=0) {
				mState = -1;
			} else {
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
				} else if (name.equals("TabID")) {
					mState = 13;
				} 
			}

			if (mState == -1) {
				throw new SAXException(new ZException(R.string.ze_syntax));
			}
		}

		@Override
		public void endElement(String nsUri, String name, String rawName) throws SAXException {
			if (name.equals("Result")) {
				mReader.setContentHandler(parentHandler);
			} 
			else {
				switch (mState) {
					case 2:	album.id = data.toString(); break;
					case 3:	album.name = data.toString(); break;
					case 4:	album.desc = data.toString(); break;
					case 5: album.url = data.toString(); break;
					case 6: album.urlPattern = data.toString(); break;
					case 7: album.timestamp = Zonerama.getTimestamp(data.toString()); break;
					case 8: album.photos= Integer.parseInt(data.toString()); break;
					case 13: album.tabId = data.toString(); break;
					// Only lower-case "true" counts: IsPasswordProtected gives type 2 and IsSecret
					// gives 1. If both are true, the one later in the document wins; if neither
					// is, type is not touched.
					case 9: if (data.toString().equals("true")) album.type=2; break;
					case 10: if (data.toString().equals("true")) album.type=1; break;
				}
				// Goes back to 0 after every field end, including that of a skipped element, so
				// the next field can start.
				mState = 0;
			}

		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////

	public Zonerama.Album album = new Zonerama.Album();

	///////////////////////////////////////////////////////////////////////////

	ZnrmResponseGetAlbum() throws ZException {
		super();
	}

	///////////////////////////////////////////////////////////////////////////

	public void parse(InputSource input) throws ZException {
		// XML Tags: <GetAlbumResponse><GetAlbumResult>...<Result><ID>..</ID><Name>..</Name><Text>..</Text><PageUrl>..</PageUrl><ImagePatternUrl>..</ImagePatternUrl><Photos>..</Photos><Changed>...</Changed></Result></GetAlbumResult></GetAlbumResponse>
		super.parse(input, "GetAlbumResponse", "GetAlbumResult", new GetAlbumHandler());
	}

}
