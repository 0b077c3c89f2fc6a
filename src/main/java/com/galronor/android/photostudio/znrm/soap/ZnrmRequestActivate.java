/*
 * Builds the Activate SOAP body from email, password, domain and full name, each escaped with
 * htmlEncode so markup characters stay text inside the XML. It posts the body to the registration
 * endpoint URI_REGIST and parses the reply into a ZnrmResponseActivate.
 */
package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

public class ZnrmRequestActivate extends ZnrmRequest
{
	public ZnrmRequestActivate(String username, String password, String domain, String fullname)
	{
		XML =
			"<Activate xmlns=\"http://zonerama.com/services/zpsforandroid\">" +
			"<email>" + TextUtils.htmlEncode(username) + "</email>" +
			"<pwdHash>" + TextUtils.htmlEncode(password) + "</pwdHash>" +
			"<domain>" + TextUtils.htmlEncode(domain) + "</domain>" +
			"<fullname>" + TextUtils.htmlEncode(fullname) + "</fullname>" +
			"</Activate>";
	}
	
	public ZnrmResponseActivate execute() throws ZException
	{
		ZnrmResponseActivate result = new ZnrmResponseActivate();
		// URI_REGIST is read when execute runs, not at construction.
		result.parse(super.execute(ZnrmIO.URI_REGIST, "Activate", XML, false));
		return result;
	}
	
	private String XML = null;
}
