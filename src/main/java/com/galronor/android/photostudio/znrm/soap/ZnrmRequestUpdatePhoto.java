package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method UpdatePhoto.
 *
 */
public class ZnrmRequestUpdatePhoto extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param photoId Photo ID
	 * @param name New name for the photo
	 */
	public ZnrmRequestUpdatePhoto(String photoId, String name) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<UpdatePhoto");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<photoID>");
		stringBuilder.append(photoId);
		stringBuilder.append("</photoID>");
		stringBuilder.append("<name>");
		// The new name is user text, so htmlEncode turns & < > and quotes into entities; e.g. Tom
		// & Jerry is sent as Tom &amp; Jerry.
		stringBuilder.append(name == null ? null : TextUtils.htmlEncode(name));
		stringBuilder.append("</name>");
		stringBuilder.append("</UpdatePhoto>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return UpdatePhoto response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseUpdatePhoto execute() throws ZException {
		ZnrmResponseUpdatePhoto response = new ZnrmResponseUpdatePhoto();
		// API endpoint; the action must match the root element UpdatePhoto.
		InputSource responseXML = super.execute(ZnrmIO.URI_API, "UpdatePhoto", XML, false);
		response.parse(responseXML);
		return response;
	}

}
