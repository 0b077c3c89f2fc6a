/*
 * Parses the reply to deleting one photo. No payload handler is given, so the reply must not
 * contain Result; only the envelope's error code decides between success, an exception and
 * authError.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZnrmResponseDeletePhoto extends ZnrmResponse {

	///////////////////////////////////////////////////////////////////////////

	ZnrmResponseDeletePhoto() throws ZException {
		super();
	}

	///////////////////////////////////////////////////////////////////////////

	public void parse(InputSource input) throws ZException {
		// XML Tags: <DeletePhotoResponse><DeletePhotoResult></DeletePhotoResult></DeletePhotoResponse>
		super.parse(input, "DeletePhotoResponse", "DeletePhotoResult", null);
	}


}
