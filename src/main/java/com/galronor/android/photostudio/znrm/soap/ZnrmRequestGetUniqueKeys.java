/*
 * Builds a GetUniqueKeys SOAP body for one album id. execute sends it to URI_DATA, unlike the
 * account requests, and parses the reply into a ZnrmResponseGetUniqueKeys, whose list holds the
 * returned key strings.
 */
package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

public class ZnrmRequestGetUniqueKeys extends ZnrmRequest
{
	private String XML = null;

	public ZnrmRequestGetUniqueKeys(final String albumId)
	{
		// escape the value so it cannot alter the XML structure
		final String safeAlbumId = albumId == null ? null : TextUtils.htmlEncode(albumId);
		// A null album id is concatenated as the text "null" inside the element.
		XML = "<GetUniqueKeys xmlns=\"http://zonerama.com/services/zpsforandroid\"><albumId>" + safeAlbumId + "</albumId></GetUniqueKeys>";
	}

	@Override
	public ZnrmResponseGetUniqueKeys execute() throws ZException
	{
		ZnrmResponseGetUniqueKeys result = new ZnrmResponseGetUniqueKeys();
		InputSource is = super.execute(ZnrmIO.URI_DATA, "GetUniqueKeys", XML, false);
		result.parse(is);

		return result;
	}
}
