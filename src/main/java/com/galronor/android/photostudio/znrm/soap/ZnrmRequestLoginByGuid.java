/*
 * Builds a LoginByGuid SOAP body holding the escaped GUID. execute sends it to URI_API and parses
 * the reply into a ZnrmResponseLoginByGuid, which rebuilds the session cookie.
 */
package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZnrmRequestLoginByGuid extends ZnrmRequest
{
	private String XML = null;

	public ZnrmRequestLoginByGuid(final String GUID)
	{
		// escape the value so it cannot alter the XML structure
		final String safeGuid = GUID == null ? null : TextUtils.htmlEncode(GUID);
		XML = "<LoginByGuid xmlns=\"http://zonerama.com/services/zpsforandroid\"><guid>" + safeGuid + "</guid></LoginByGuid>";
	}

	@Override
	public ZnrmResponseLoginByGuid execute() throws ZException
	{
		ZnrmResponseLoginByGuid result = new ZnrmResponseLoginByGuid();
		// The only request here that passes true as the last argument to the base execute.
		InputSource is = super.execute(ZnrmIO.URI_API, "LoginByGuid", XML, true);
		result.parse(is);

		return result;
	}
}
