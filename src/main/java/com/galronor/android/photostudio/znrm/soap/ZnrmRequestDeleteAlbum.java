/*
 * Builds a DeleteAlbum body that carries the album id, escaped by htmlEncode, in the albumID
 * element. It posts the body to URI_API and returns the parsed ZnrmResponseDeleteAlbum.
 */
package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

public class ZnrmRequestDeleteAlbum extends ZnrmRequest
{
	public ZnrmRequestDeleteAlbum(String dirId)
	{
		XML =
			"<DeleteAlbum xmlns=\"http://zonerama.com/services/zpsforandroid\">" +
			"<albumID>" + TextUtils.htmlEncode(dirId) + "</albumID>" +
			"</DeleteAlbum>";
	}
	
	public ZnrmResponseDeleteAlbum execute() throws ZException
	{
		ZnrmResponseDeleteAlbum result = new ZnrmResponseDeleteAlbum();
		result.parse(super.execute(ZnrmIO.URI_API, "DeleteAlbum", XML, false));
		return result;
	}

	private String XML = null;

}
