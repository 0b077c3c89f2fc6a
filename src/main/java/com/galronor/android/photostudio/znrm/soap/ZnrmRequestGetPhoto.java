/*
 * Fetches one photo by ID: the constructor prepares the GetPhoto SOAP body once, and execute sends
 * it to the data endpoint, then lets a new response object parse the returned XML.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method GetPhoto.
 *
 */
public class ZnrmRequestGetPhoto extends ZnrmRequest {
	
	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param id Identity of photo
	 */
	public ZnrmRequestGetPhoto(String id) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<GetPhoto");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<id>");
		// No escaping is applied here, unlike the name fields of the update requests, so any < or
		// & in the ID would go into the XML unchanged.
		stringBuilder.append(id);
		stringBuilder.append("</id>");
		stringBuilder.append("</GetPhoto>");
		XML = stringBuilder.toString();
	}

	/**
	 * Start request execution.
	 * @return GetPhoto response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseGetPhoto execute() throws ZException {
		ZnrmResponseGetPhoto response = new ZnrmResponseGetPhoto();
		InputSource responseXML = super.execute(ZnrmIO.URI_DATA, "GetPhoto", XML, false);
		response.parse(responseXML);
		return response;
	}
}
