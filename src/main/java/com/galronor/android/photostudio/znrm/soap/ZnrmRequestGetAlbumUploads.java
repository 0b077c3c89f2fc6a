/*
 * Asks the server for the album devices in the cloud, using an empty GetAlbumDevicesInCloud
 * element as the SOAP body because the constructor takes no parameters; execute posts it to the
 * data endpoint and parses the reply into a new response.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method GetAlbumDevicesInCloud.
 *
 */
public class ZnrmRequestGetAlbumUploads extends ZnrmRequest {

	private String XML = null;

	/**
	 * Constructor.
	 *
	 */
	public ZnrmRequestGetAlbumUploads() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<GetAlbumDevicesInCloud");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("</GetAlbumDevicesInCloud>");
		XML = stringBuilder.toString();
	}

	/**
	 * Start request execution.
	 *
	 * @return GetAlbumDevicesInCloud response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseGetAlbumUploads execute() throws ZException {
		ZnrmResponseGetAlbumUploads response = new ZnrmResponseGetAlbumUploads();
		// The method name sent is GetAlbumDevicesInCloud, matching the root element of the body
		// rather than the class name.
		InputSource responseXML = super.execute(ZnrmIO.URI_DATA, "GetAlbumDevicesInCloud", XML, false);
		response.parse(responseXML);
		return response;
	}
}
