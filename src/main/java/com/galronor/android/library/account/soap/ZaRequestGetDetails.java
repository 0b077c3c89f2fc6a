/*
 * Builds a GetDetails XML request from credentials, a language and an optional detail code.
 * execute sends it through ZaRequest and parses the reply into a fresh ZaResponseGetDetails.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

public class ZaRequestGetDetails extends ZaRequest
{	
	private String XML;

	public ZaRequestGetDetails(String email, String password,String language,String detailCode) throws ZException
	{
		StringBuilder b = new StringBuilder();
		
		b.append("<za:GetDetails");
		b.append(" xmlns:za=\"http://vendor.example/account/2013/07/v1\" xmlns:zai=\"http://vendor.example/insight/account/2013/07/v1\">");
		// ZAID and Service are always sent as nil, so only the email and password identify the
		// account.
		b.append("<za:ZAID xsi:nil=\"true\" />");
		b.append("<za:ZAEmail>"); b.append(escape(email)); b.append("</za:ZAEmail>");
		b.append("<za:ZAPassword>"); b.append(escape(password)); b.append("</za:ZAPassword>");
		b.append("<za:Language>"); b.append(language); b.append("</za:Language>");
		b.append("<za:Service xsi:nil=\"true\" />");
		
		// A null detailCode is sent as an explicit nil element, not omitted and not appended as
		// the text null.
		if (detailCode == null)
		{
			b.append("<za:DetailCode xsi:nil=\"true\" />");
		}
		else
		{
			b.append("<za:DetailCode>"); b.append(detailCode); b.append("</za:DetailCode>");
		}
		
		b.append("</za:GetDetails>");
		
		XML = b.toString();
	}

	public ZaResponseGetDetails execute() throws ZException
	{
		ZaResponseGetDetails resp = new ZaResponseGetDetails();
		
		resp.parse(super.execute(0,"GetDetails",XML));
		
		return resp;
	}
}
