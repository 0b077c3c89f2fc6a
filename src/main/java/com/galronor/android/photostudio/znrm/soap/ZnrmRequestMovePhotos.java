package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method MovePhotos.
 *
 */
public class ZnrmRequestMovePhotos extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param photoId ID of photo to move
	 * @param albumId ID of album to move photo to
	 */
	public ZnrmRequestMovePhotos(String photoId, String albumId) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<MovePhotos");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		// photoId is list-shaped: the single ID sits in one int element, e.g.
		// <photoId><int>42</int></photoId>, like the list in DeletePhotos.
		stringBuilder.append("<photoId>");
		stringBuilder.append("<int>");
		stringBuilder.append(photoId);
		stringBuilder.append("</int>");
		stringBuilder.append("</photoId>");
		stringBuilder.append("<albumId>");
		stringBuilder.append(albumId);
		stringBuilder.append("</albumId>");
		stringBuilder.append("</MovePhotos>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return MovePhotos response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseMovePhotos execute() throws ZException {
		ZnrmResponseMovePhotos response = new ZnrmResponseMovePhotos();
		// API endpoint; the action must equal the root element MovePhotos.
		InputSource responseXML = super.execute(ZnrmIO.URI_API, "MovePhotos", XML, false);
		response.parse(responseXML);
		return response;
	}
	
}
