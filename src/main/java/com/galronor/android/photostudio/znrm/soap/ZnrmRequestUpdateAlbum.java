/*
 * Renames an album. The constructor builds an UpdateAlbum body with the raw album ID and the
 * escaped new name, and execute posts it to the API endpoint and parses the reply into a new
 * response.
 */
package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method UpdateAlbum.
 *
 */
public class ZnrmRequestUpdateAlbum extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param albumId Album ID
	 * @param name New name for the album
	 */
	public ZnrmRequestUpdateAlbum(String albumId, String name) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<UpdateAlbum");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<albumID>");
		stringBuilder.append(albumId);
		stringBuilder.append("</albumID>");
		stringBuilder.append("<name>");
		// Only the name is escaped, since it is free text; e.g. Rock & Roll is sent as Rock &amp;
		// Roll, and a null name becomes null.
		stringBuilder.append(name == null ? null : TextUtils.htmlEncode(name));
		stringBuilder.append("</name>");
		stringBuilder.append("</UpdateAlbum>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return UpdateAlbum response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseUpdateAlbum execute() throws ZException {
		ZnrmResponseUpdateAlbum response = new ZnrmResponseUpdateAlbum();
		InputSource responseXML = super.execute(ZnrmIO.URI_API, "UpdateAlbum", XML, false);
		response.parse(responseXML);
		return response;
	}
	
}
