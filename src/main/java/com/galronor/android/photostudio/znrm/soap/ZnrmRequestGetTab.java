/*
 * Fetches one tab by ID. The constructor fixes the GetTab SOAP body in a field, and execute posts
 * it to the data endpoint and returns a new response filled by parsing the reply.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method GetTab.
 *
 */
public class ZnrmRequestGetTab extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param id Id of tab
	 */
	public ZnrmRequestGetTab(String id) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<GetTab");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<id>");
		// The ID is inserted raw; e.g. 3 yields <id>3</id>, and a null ID yields <id>null</id>.
		stringBuilder.append(id);
		stringBuilder.append("</id>");
		stringBuilder.append("</GetTab>");
		XML = stringBuilder.toString();
	}

	/**
	 * Start request execution.
	 * @return GetTab response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseGetTab execute() throws ZException {
		ZnrmResponseGetTab response = new ZnrmResponseGetTab();
		InputSource responseXML = super.execute(ZnrmIO.URI_DATA, "GetTab", XML, false);
		response.parse(responseXML);
		return response;
	}

}
