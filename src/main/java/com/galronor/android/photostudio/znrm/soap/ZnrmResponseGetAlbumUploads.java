/*
 * Parses the reply to an album-uploads query, whose Result has the same simple fields as an album
 * reply. It fills the inherited album field with the inherited handler, using different tag names.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZnrmResponseGetAlbumUploads extends ZnrmResponseGetAlbum {

	///////////////////////////////////////////////////////////////////////////

	ZnrmResponseGetAlbumUploads() throws ZException {
		super();
	}

	///////////////////////////////////////////////////////////////////////////

	@Override
	public void parse(InputSource input) throws ZException {
		// XML Tags: <GetAlbumDevicesInCloudResponse>: about same as GetAlbumResponse
		super.parse(input, "GetAlbumDevicesInCloudResponse", "GetAlbumDevicesInCloudResult", new GetAlbumHandler());
	}


}
