/*
 * Rotates a photo on the server by calling UpdatePhotoRotateFlip. The constructor writes the photo
 * ID and rotation value into the SOAP body, and execute posts it to the API endpoint and parses
 * the reply into a new response.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method UpdatePhotoRotateFlip.
 *
 */
public class ZnrmRequestRotatePhoto extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param photoId ID of photo to rotate
	 * @param rotate Rotation value
	 */
	public ZnrmRequestRotatePhoto(String photoId, String rotate) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<UpdatePhotoRotateFlip");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<photoID>");
		stringBuilder.append(photoId);
		stringBuilder.append("</photoID>");
		stringBuilder.append("<rotate>");
		// The rotation is passed through as text without checks or escaping, so its format is
		// whatever the caller supplies; e.g. 90 gives <rotate>90</rotate>.
		stringBuilder.append(rotate);
		stringBuilder.append("</rotate>");
		stringBuilder.append("</UpdatePhotoRotateFlip>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return UpdatePhotoRotateFlip response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseRotatePhoto execute() throws ZException {
		ZnrmResponseRotatePhoto response = new ZnrmResponseRotatePhoto();
		InputSource responseXML = super.execute(ZnrmIO.URI_API, "UpdatePhotoRotateFlip", XML, false);
		response.parse(responseXML);
		return response;
	}
	
}
