/*
 * Builds a GetServiceUsageState XML request from credentials and a language. execute sends it
 * through ZaRequest and parses the reply into a fresh ZaResponseGetServiceUsageState.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

public class ZaRequestGetServiceUsageState extends ZaRequest
{
	private String XML;
	
	public ZaRequestGetServiceUsageState(String email, String password,String language) throws ZException
	{
		// The email goes in a ZAEmailZAID element, not the ZAEmail element that the other account
		// requests use, and Service is sent as nil.
		XML = 	"<za:GetServiceUsageState xmlns:za=\"http://vendor.example/account/2013/07/v1\" xmlns:zai=\"http://vendor.example/insight/account/2013/07/v1\">"+
				"<za:ZAID xsi:nil=\"true\" />"+
				"<za:ZAEmailZAID>"+escape(email)+"</za:ZAEmailZAID>"+
				"<za:ZAPassword>"+escape(password)+"</za:ZAPassword>"+
				"<za:Language>"+language+"</za:Language>"+
				"<za:Service xsi:nil=\"true\" />"+
				"</za:GetServiceUsageState>";
	}

	public ZaResponseGetServiceUsageState execute() throws ZException
	{
		ZaResponseGetServiceUsageState resp = new ZaResponseGetServiceUsageState();
		
		resp.parse(super.execute(0,"GetServiceUsageState",XML));
		
		return resp;
	}
}
