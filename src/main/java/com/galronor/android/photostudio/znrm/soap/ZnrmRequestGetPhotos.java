/*
 * Lists the photos of one album. The constructor puts the album ID into a GetPhotos body held in a
 * field, and execute posts that body to the data endpoint and parses the reply into a new
 * response.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method GetPhotos.
 *
 */
public class ZnrmRequestGetPhotos extends ZnrmRequest {
	
	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param albumId ID of album to get photos for
	 */
	public ZnrmRequestGetPhotos(String albumId) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<GetPhotos");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<albumId>");
		stringBuilder.append(albumId);
		stringBuilder.append("</albumId>");
		stringBuilder.append("</GetPhotos>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return GetPhotos response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseGetPhotos execute() throws ZException {
		ZnrmResponseGetPhotos response = new ZnrmResponseGetPhotos();
		// The same XML is sent on every execute call, since the body is fixed at construction and
		// never changed afterwards.
		InputSource responseXML = super.execute(ZnrmIO.URI_DATA, "GetPhotos", XML, false);
		response.parse(responseXML);
		return response;
	}

}
