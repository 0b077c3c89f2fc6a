/*
 * Builds a ResetPwd SOAP body holding the escaped email. execute sends it to URI_API and parses
 * the reply into a ZnrmResponseResetPwd.
 */
package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZnrmRequestResetPwd extends ZnrmRequest
{
	private String XML = null;

	public ZnrmRequestResetPwd(final String email)
	{
		// escape the value so it cannot alter the XML structure
		final String safeEmail = email == null ? null : TextUtils.htmlEncode(email);
		// A null email is concatenated as the text "null" inside the element.
		XML = "<ResetPwd xmlns=\"http://zonerama.com/services/zpsforandroid\"><email>" + safeEmail + "</email></ResetPwd>";
	}

	@Override
	public ZnrmResponseResetPwd execute() throws ZException
	{
		ZnrmResponseResetPwd result = new ZnrmResponseResetPwd();
		InputSource is = super.execute(ZnrmIO.URI_API, "ResetPwd", XML, false);
		result.parse(is);

		return result;
	}
}
