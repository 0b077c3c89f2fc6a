/*
 * Fetches one album by ID. The constructor builds the SOAP body once, and execute posts it to the
 * data endpoint, not the API one, as GetAlbum, then parses the result into a new response.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method GetAlbum.
 *
 */
public class ZnrmRequestGetAlbum extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param id Identity of album
	 */
	public ZnrmRequestGetAlbum(String id) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<GetAlbum");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<id>");
		stringBuilder.append(id);
		stringBuilder.append("</id>");
		stringBuilder.append("</GetAlbum>");
		XML = stringBuilder.toString();
	}

	/**
	 * Start request execution.
	 * @return GetAlbum response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseGetAlbum execute() throws ZException {
		ZnrmResponseGetAlbum response = new ZnrmResponseGetAlbum();
		InputSource responseXML = super.execute(ZnrmIO.URI_DATA, "GetAlbum", XML, false);
		// If the call throws ZException, parse is never reached and no response is returned;
		// otherwise the reply is parsed before the response is handed back.
		response.parse(responseXML);
		return response;
	}

}
