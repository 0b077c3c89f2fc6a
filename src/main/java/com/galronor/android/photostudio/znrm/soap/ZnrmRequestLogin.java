/*
 * Logs in with email and password through a LoginAndroid SOAP call. The constructor escapes both
 * credentials, adds the device's language code and a fixed version, and stores the XML; execute
 * posts it to the API endpoint and parses the reply into a new response.
 */
package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

import java.util.Locale;

import org.xml.sax.InputSource;

/**
 * Call method LoginAndroid.
 *
 */
public class ZnrmRequestLogin extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param email Email string
	 * @param pwd Password string
	 */
	public ZnrmRequestLogin(String email, String pwd) {
		//current locale
		String culture = Locale.getDefault().getLanguage();
		// Falls back to en when the default locale has no language, so the culture element is
		// never empty; e.g. a Czech locale sends cs.
		if (culture == null || culture.length() == 0)
			culture = "en";
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<LoginAndroid");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<email>");
		// Both credentials are escaped, so a password like p<w is sent as p&lt;w and the body
		// still parses as XML.
		stringBuilder.append(email == null ? null : TextUtils.htmlEncode(email));
		stringBuilder.append("</email>");
		stringBuilder.append("<pwd>");
		stringBuilder.append(pwd == null ? null : TextUtils.htmlEncode(pwd));
		stringBuilder.append("</pwd>");
		stringBuilder.append("<culture>");
		stringBuilder.append(culture);
		stringBuilder.append("</culture>");
		stringBuilder.append("<version>1.0</version>");
		stringBuilder.append("</LoginAndroid>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return LoginAndroid response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseLogin execute() throws ZException {
		ZnrmResponseLogin response = new ZnrmResponseLogin();
		InputSource responseXML = super.execute(ZnrmIO.URI_API, "LoginAndroid", XML, false);
		response.parse(responseXML);
		return response;
	}
	
}
