/*
 * Parses the reply to deleting an album. With no payload handler, a Result element is a syntax
 * error; the outcome is success, a thrown error, or authError.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZnrmResponseDeleteAlbum extends ZnrmResponse {

	///////////////////////////////////////////////////////////////////////////

	ZnrmResponseDeleteAlbum() throws ZException {
		super();
	}

	///////////////////////////////////////////////////////////////////////////

	public void parse(InputSource input) throws ZException {
		super.parse(input, "DeleteAlbumResponse", "DeleteAlbumResult", null);
	}


}
