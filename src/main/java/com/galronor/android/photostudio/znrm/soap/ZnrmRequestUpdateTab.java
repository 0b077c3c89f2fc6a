/*
 * Renames a tab. The constructor places the tab ID as-is and the new name escaped into an
 * UpdateTab body, and execute sends that body to the API endpoint and parses the reply into a new
 * response.
 */
package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

import org.xml.sax.InputSource;

/**
 * Call method UpdateTab.
 *
 */
public class ZnrmRequestUpdateTab extends ZnrmRequest {

	private String XML = null;
	
	/**
	 * Constructor.
	 *
	 * @param id Tab ID
	 * @param name New name for the tab
	 */
	public ZnrmRequestUpdateTab(String id, String name) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<UpdateTab");
		stringBuilder.append(" xmlns=\"");
		stringBuilder.append("http://zonerama.com/services/zpsforandroid");
		stringBuilder.append("\">");
		stringBuilder.append("<id>");
		stringBuilder.append(id);
		stringBuilder.append("</id>");
		stringBuilder.append("<name>");
		// htmlEncode escapes quotes too, so a name like say "hi" goes out as say &quot;hi&quot;; a
		// null name is appended as null.
		stringBuilder.append(name == null ? null : TextUtils.htmlEncode(name));
		stringBuilder.append("</name>");
		stringBuilder.append("</UpdateTab>");
		XML = stringBuilder.toString();
	}
	
	/**
	 * Start request execution.
	 *
	 * @return UpdateTab response
	 * @throws ZException 
	 */
	@Override
	public ZnrmResponseUpdateTab execute() throws ZException {
		ZnrmResponseUpdateTab response = new ZnrmResponseUpdateTab();
		InputSource responseXML = super.execute(ZnrmIO.URI_API, "UpdateTab", XML, false);
		response.parse(responseXML);
		return response;
	}

}
