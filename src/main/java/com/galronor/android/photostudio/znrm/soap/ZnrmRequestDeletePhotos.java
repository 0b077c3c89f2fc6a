/*
 * Deletes several photos in one SOAP call. The constructor turns the ID list into a single XML
 * body stored in a field, and execute posts it to the API endpoint as DeletePhotos and parses the
 * reply into a new response.
 */
package com.galronor.android.photostudio.znrm.soap;

import com.galronor.android.library.common.xcpt.ZException;

import java.util.List;

import org.xml.sax.InputSource;

/**
 * Call method DeletePhotos.
 *
 */
public class ZnrmRequestDeletePhotos extends ZnrmRequest {
	
	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param photoids List with IDs of photos to delete
	 */
	public ZnrmRequestDeletePhotos(List<String> photoids) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<DeletePhotos");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<photoID>");
		// Each ID becomes its own int child of photoID, e.g. 5 and 9 give
		// <photoID><int>5</int><int>9</int></photoID>; an empty list leaves photoID empty, and a
		// null list throws on iteration.
		for (String photoid : photoids) {
			stringBuilder.append("<int>");
			stringBuilder.append(photoid);
			stringBuilder.append("</int>");
		}
		stringBuilder.append("</photoID>");
		stringBuilder.append("</DeletePhotos>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return DeletePhotos response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseDeletePhotos execute() throws ZException {
		ZnrmResponseDeletePhotos response = new ZnrmResponseDeletePhotos();
		InputSource responseXML = super.execute(ZnrmIO.URI_API, "DeletePhotos", XML, false);
		response.parse(responseXML);
		return response;
	}
}
