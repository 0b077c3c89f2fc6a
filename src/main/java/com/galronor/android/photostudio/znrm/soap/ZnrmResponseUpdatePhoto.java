/*
 * Reads the reply to an UpdatePhoto request. The base parser is given the UpdatePhotoResponse and
 * UpdatePhotoResult element names, and null in place of a handler for the result's contents.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZnrmResponseUpdatePhoto extends ZnrmResponse {

	///////////////////////////////////////////////////////////////////////////

	ZnrmResponseUpdatePhoto() throws ZException {
		super();
	}

	///////////////////////////////////////////////////////////////////////////

	public void parse(InputSource input) throws ZException {
		super.parse(input, "UpdatePhotoResponse", "UpdatePhotoResult", null);
	}


}
