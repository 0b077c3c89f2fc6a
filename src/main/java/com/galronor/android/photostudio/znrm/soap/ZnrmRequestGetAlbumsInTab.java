/*
 * Lists the albums inside one tab. The constructor wraps the tab ID in a GetAlbumsInTab element
 * and keeps the XML in a field, and execute posts it to the data endpoint and parses the reply
 * into a new response.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method GetAlbumsInTab.
 *
 */
public class ZnrmRequestGetAlbumsInTab extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param tabId ID of tab to get albums for
	 */
	public ZnrmRequestGetAlbumsInTab(String tabId) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<GetAlbumsInTab");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<tabId>");
		// Written raw between tabId tags, e.g. 7 gives <tabId>7</tabId>, and null gives
		// <tabId>null</tabId>.
		stringBuilder.append(tabId);
		stringBuilder.append("</tabId>");
		stringBuilder.append("</GetAlbumsInTab>");
		XML = stringBuilder.toString();
	}

	/**
	 * Start request execution.
	 * @return GetAlbumsInTab response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseGetAlbumsInTab execute() throws ZException {
		ZnrmResponseGetAlbumsInTab response = new ZnrmResponseGetAlbumsInTab();
		InputSource responseXML = super.execute(ZnrmIO.URI_DATA, "GetAlbumsInTab", XML, false);
		response.parse(responseXML);
		return response;
	}
	
}
