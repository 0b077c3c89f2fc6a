/*
 * Builds a CreateAccount SOAP body holding the escaped email. execute sends it as action
 * CreateAccount to URI_API through the base request and parses the returned stream into a
 * ZnrmResponseCreateAccount.
 */
package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZnrmRequestCreateAccount extends ZnrmRequest
{
	private String XML = null;

	public ZnrmRequestCreateAccount(final String email)
	{
		// escape the value so it cannot alter the XML structure
		final String safeEmail = email == null ? null : TextUtils.htmlEncode(email);
		// A null email is concatenated as the text "null" inside the element.
		XML = "<CreateAccount xmlns=\"http://zonerama.com/services/zpsforandroid\"><email>" + safeEmail + "</email></CreateAccount>";
	}

	@Override
	public ZnrmResponseCreateAccount execute() throws ZException
	{
		ZnrmResponseCreateAccount result = new ZnrmResponseCreateAccount();
		InputSource is = super.execute(ZnrmIO.URI_API, "CreateAccount", XML, false);
		result.parse(is);

		return result;
	}
}
