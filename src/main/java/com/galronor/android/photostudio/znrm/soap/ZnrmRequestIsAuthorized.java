/*
 * Sends an IsAuthorized SOAP call whose body is an empty element carrying only the namespace. The
 * constructor builds that body once, and execute posts it to the API endpoint, then parses the
 * returned XML into a new response object.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import java.util.Locale;

import org.xml.sax.InputSource;

/**
 * Call method IsAuthorized.
 *
 */
public class ZnrmRequestIsAuthorized extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 */
	public ZnrmRequestIsAuthorized() {
		//current locale
		String culture = Locale.getDefault().getLanguage();
		if (culture == null || culture.length() == 0)
			culture = "en";
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<IsAuthorized");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("</IsAuthorized>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return IsAuthorized response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseIsAuthorized execute() throws ZException {
		ZnrmResponseIsAuthorized response = new ZnrmResponseIsAuthorized();
		InputSource responseXML = super.execute(ZnrmIO.URI_API, "IsAuthorized", XML, false);
		// A ZException from the call leaves the response unparsed and unreturned, so callers see
		// only the exception.
		response.parse(responseXML);
		return response;
	}

}
