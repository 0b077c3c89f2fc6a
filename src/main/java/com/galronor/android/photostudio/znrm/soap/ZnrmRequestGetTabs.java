/*
 * Lists the tabs belonging to an account. The constructor puts the account ID into a GetTabs body,
 * and execute sends it to the data endpoint and parses the returned XML into a new response.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method GetTabs.
 *
 */
public class ZnrmRequestGetTabs extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param accountId ID of account to get tabs for
	 */
	public ZnrmRequestGetTabs(String accountId) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<GetTabs");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<accountId>");
		// Unescaped, so 12 gives <accountId>12</accountId>; a null account ID is sent as the
		// literal text null.
		stringBuilder.append(accountId);
		stringBuilder.append("</accountId>");
		stringBuilder.append("</GetTabs>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return GetTabs response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseGetTabs execute() throws ZException {
		ZnrmResponseGetTabs response = new ZnrmResponseGetTabs();
		InputSource responseXML = super.execute(ZnrmIO.URI_DATA, "GetTabs", XML, false);
		response.parse(responseXML);
		return response;
	}

}
