/*
 * Asks the server to check a candidate domain string. The constructor escapes the value into a
 * GetValidDomain body, and execute sends it to the registration endpoint and parses the reply into
 * a new response.
 */
package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method GetValidDomain.
 *
 */
public class ZnrmRequestGetValidDomain extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param value String to check
	 */
	public ZnrmRequestGetValidDomain(String value) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<GetValidDomain");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<value>");
		// The value is user text, so htmlEncode turns & < > and quotes into entities, e.g. a&b
		// becomes a&amp;b; the null check skips encoding, and append then writes the text null.
		stringBuilder.append(value == null ? null : TextUtils.htmlEncode(value));
		stringBuilder.append("</value>");
		stringBuilder.append("</GetValidDomain>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return GetValidDomain response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseGetValidDomain execute() throws ZException {
		ZnrmResponseGetValidDomain response = new ZnrmResponseGetValidDomain();
		InputSource responseXML = super.execute(ZnrmIO.URI_REGIST, "GetValidDomain", XML, false);
		response.parse(responseXML);
		return response;
	}
}
