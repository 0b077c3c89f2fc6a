/*
 * Deletes a single photo on the server through a SOAP call. The constructor writes the request
 * body once into a field, and execute sends it to the API endpoint as DeletePhoto, then hands the
 * returned XML to a new response object to parse.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method DeletePhoto.
 *
 */
public class ZnrmRequestDeletePhoto extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param photoid ID of photo to delete
	 */
	public ZnrmRequestDeletePhoto(String photoid) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<DeletePhoto");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<photoID>");
		// Appended without escaping, so 42 gives <photoID>42</photoID>; a null ID is written as
		// the text null.
		stringBuilder.append(photoid);
		stringBuilder.append("</photoID>");
		stringBuilder.append("</DeletePhoto>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return DeletePhoto response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseDeletePhoto execute() throws ZException {
		ZnrmResponseDeletePhoto response = new ZnrmResponseDeletePhoto();
		InputSource responseXML = super.execute(ZnrmIO.URI_API, "DeletePhoto", XML, false);
		response.parse(responseXML);
		return response;
	}
}
