/*
 * Builds a GetAvatar XML request for the account's avatar at the given width and height, with
 * image data included. execute sends it through ZaRequest and parses the reply into a fresh
 * ZaResponseGetAvatar.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

public class ZaRequestGetAvatar extends ZaRequest
{	
	private String XML;

	public ZaRequestGetAvatar(String email, String password,String language,int width,int height) throws ZException
	{
		// ZAID is always sent as nil, so the email and password identify the account.
		XML = 	"<za:GetAvatar xmlns:za=\"http://vendor.example/account/2013/07/v1\" xmlns:zai=\"http://vendor.example/insight/account/2013/07/v1\">"+
				"<za:ZAID xsi:nil=\"true\" />"+
				"<za:ZAEmail>"+escape(email)+"</za:ZAEmail>"+
				"<za:ZAPassword>"+escape(password)+"</za:ZAPassword>"+
				"<za:Language>"+language+"</za:Language>"+
				"<za:Width>"+Integer.toString(width)+"</za:Width>"+
				"<za:Height>"+Integer.toString(height)+"</za:Height>"+
				"<za:GetImageData>true</za:GetImageData>"+
				"</za:GetAvatar>";
	}

	public ZaResponseGetAvatar execute() throws ZException
	{
		ZaResponseGetAvatar resp = new ZaResponseGetAvatar();
		
		resp.parse(super.execute(0,"GetAvatar",XML));
		
		return resp;
	}
}
