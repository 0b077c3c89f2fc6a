/*
 * Logs in with email and password through a LoginZA SOAP call. The constructor escapes both values
 * into the body, and execute sends it to the API endpoint and parses the reply into a new
 * response.
 */
package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method LoginZA.
 *
 */
public class ZnrmRequestLoginZA extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param email Email string
	 * @param pwd Password string
	 */
	public ZnrmRequestLoginZA(String email, String pwd) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<LoginZA");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<email>");
		// A null email or password is not encoded and is written as the text null.
		stringBuilder.append(email == null ? null : TextUtils.htmlEncode(email));
		stringBuilder.append("</email>");
		stringBuilder.append("<pwd>");
		stringBuilder.append(pwd == null ? null : TextUtils.htmlEncode(pwd));
		stringBuilder.append("</pwd>");
		stringBuilder.append("</LoginZA>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return LoginZA response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseLoginZA execute() throws ZException {
		ZnrmResponseLoginZA response = new ZnrmResponseLoginZA();
		// Passes true as the last argument where the other request classes here pass false; the
		// rest of the call matches them.
		InputSource responseXML = super.execute(ZnrmIO.URI_API, "LoginZA", XML, true);
		response.parse(responseXML);
		return response;
	}
}
