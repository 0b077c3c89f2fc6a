/*
 * Builds a SaveLogin SOAP body with no parameters, an empty element in the service namespace.
 * execute posts it to URI_API and parses the reply into a ZnrmResponseSaveLogin, whose guid field
 * receives the returned text.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZnrmRequestSaveLogin extends ZnrmRequest
{
	private String XML = null;

	public ZnrmRequestSaveLogin()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("<SaveLogin").append(" xmlns=\"http://zonerama.com/services/zpsforandroid\">");
		sb.append("</SaveLogin>");

		XML = sb.toString();
	}

	@Override
	public ZnrmResponseSaveLogin execute() throws ZException
	{
		ZnrmResponseSaveLogin result = new ZnrmResponseSaveLogin();
		InputSource is = super.execute(ZnrmIO.URI_API, "SaveLogin", XML, false);
		result.parse(is);

		return result;
	}
}
