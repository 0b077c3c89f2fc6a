/*
 * Builds the CreateAlbumInTabAndroid body for an album named name inside tab tabId, with both
 * values escaped by htmlEncode. It posts the body to URI_API and returns the parsed
 * ZnrmResponseCreateAlbum.
 */
package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

public class ZnrmRequestCreateAlbum extends ZnrmRequest
{
	public ZnrmRequestCreateAlbum(String tabId, String name)
	{
		XML =
			"<CreateAlbumInTabAndroid xmlns=\"http://zonerama.com/services/zpsforandroid\">" +
			"<tabId>" + TextUtils.htmlEncode(tabId) + "</tabId>" +
			"<name>" + TextUtils.htmlEncode(name) + "</name>" +
			"</CreateAlbumInTabAndroid>";
	}
	
	public ZnrmResponseCreateAlbum execute() throws ZException
	{
		ZnrmResponseCreateAlbum result = new ZnrmResponseCreateAlbum();
		result.parse(super.execute(ZnrmIO.URI_API, "CreateAlbumInTabAndroid", XML, false));
		return result;
	}
	
	private String XML = null;	
}
