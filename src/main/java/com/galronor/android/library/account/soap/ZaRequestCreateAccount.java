/*
 * Builds the CreateAccount XML from an email and a language in the constructor. execute sends it
 * through ZaRequest and parses the reply into a fresh ZaResponseCreateAccount.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

public class ZaRequestCreateAccount extends ZaRequest
{
	private String XML;
	
	public ZaRequestCreateAccount(String email, String language) throws ZException
	{
		// Unlike the other account requests, this one sends no ZAID or password element.
		XML =	"<za:CreateAccount xmlns:za=\"http://vendor.example/account/2013/07/v1\" xmlns:zai=\"http://vendor.example/insight/account/2013/07/v1\">"+
				"<za:ZAEmail>"+escape(email)+"</za:ZAEmail>"+
				"<za:Language>"+language+"</za:Language>"+
				"</za:CreateAccount>";
	}

	public ZaResponseCreateAccount execute() throws ZException
	{
		ZaResponseCreateAccount resp = new ZaResponseCreateAccount();
		
		resp.parse(super.execute(0,"CreateAccount",XML));
		
		return resp;
	}
}
