/*
 * Asks the server to check a candidate full name. The constructor builds a GetValidFullName body
 * with the value escaped, and execute posts it to the registration endpoint and parses the reply
 * into a new response.
 */
package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method GetValidFullName.
 *
 */
public class ZnrmRequestGetValidFullName extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param value String to check
	 */
	public ZnrmRequestGetValidFullName(String value) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<GetValidFullName");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<value>");
		// Escaping keeps a name such as A<B from breaking the XML, since it is sent as A&lt;B; a
		// null value is appended as the text null.
		stringBuilder.append(value == null ? null : TextUtils.htmlEncode(value));
		stringBuilder.append("</value>");
		stringBuilder.append("</GetValidFullName>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return GetValidFullName response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseGetValidFullName execute() throws ZException {
		ZnrmResponseGetValidFullName response = new ZnrmResponseGetValidFullName();
		InputSource responseXML = super.execute(ZnrmIO.URI_REGIST, "GetValidFullName", XML, false);
		response.parse(responseXML);
		return response;
	}

}
