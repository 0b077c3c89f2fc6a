/*
 * Deletes one tab through a SOAP call: the constructor stores the request XML with the tab ID, and
 * execute sends it to the API endpoint as DeleteTab and parses the server's reply into a new
 * response object.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method DeleteTab.
 *
 */
public class ZnrmRequestDeleteTab extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param id Id of tab to delete 
	 */
	public ZnrmRequestDeleteTab(String id) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<DeleteTab");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<id>");
		// The ID is inserted as-is, not escaped, so it must hold no XML markup; a null ID is
		// written as the text null.
		stringBuilder.append(id);
		stringBuilder.append("</id>");
		stringBuilder.append("</DeleteTab>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return DeleteTab response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseDeleteTab execute() throws ZException {
		ZnrmResponseDeleteTab response = new ZnrmResponseDeleteTab();
		InputSource responseXML = super.execute(ZnrmIO.URI_API, "DeleteTab", XML, false);
		response.parse(responseXML);
		return response;
	}

}
