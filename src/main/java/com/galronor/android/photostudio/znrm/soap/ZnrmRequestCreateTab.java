/*
 * Builds a CreateTab body for a tab with the given name, escaped by htmlEncode and always marked
 * public. It posts the body to URI_API and returns the parsed ZnrmResponseCreateTab.
 */
package com.galronor.android.photostudio.znrm.soap;

import android.text.TextUtils;

import com.galronor.android.library.common.xcpt.ZException;

public class ZnrmRequestCreateTab extends ZnrmRequest
{
	public ZnrmRequestCreateTab(String name)
	{
		XML =
			"<CreateTab xmlns=\"http://zonerama.com/services/zpsforandroid\">" +
			"<name>" + TextUtils.htmlEncode(name) + "</name><public>true</public></CreateTab>";
	}
	
	public ZnrmResponseCreateTab execute() throws ZException
	{
		ZnrmResponseCreateTab result = new ZnrmResponseCreateTab();
		result.parse(super.execute(ZnrmIO.URI_API, "CreateTab", XML, false));
		return result;
	}
	
	private String XML = null;	
}
