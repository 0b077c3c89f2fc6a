/*
 * Builds a ResetPassword XML request that identifies the account by email only. execute sends it
 * through ZaRequest and parses the reply into a fresh ZaResponseResetPassword.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

public class ZaRequestResetPassword extends ZaRequest
{	
	private String XML;

	public ZaRequestResetPassword(String email,String language) throws ZException
	{
		// The current and new passwords are both sent as nil, so the caller does not supply a
		// password.
		XML = 	"<za:ResetPassword xmlns:za=\"http://vendor.example/account/2013/07/v1\" xmlns:zai=\"http://vendor.example/insight/account/2013/07/v1\">"+
				"<za:ZAID xsi:nil=\"true\" />"+
				"<za:ZAEmail>"+escape(email)+"</za:ZAEmail>"+
				"<za:ZAPassword xsi:nil=\"true\" />"+
				"<za:Language>"+language+"</za:Language>"+
				"<za:NewPassword xsi:nil=\"true\" />"+
				"</za:ResetPassword>";
	}

	public ZaResponseResetPassword execute() throws ZException
	{
		ZaResponseResetPassword resp = new ZaResponseResetPassword();
		
		resp.parse(super.execute(0,"ResetPassword",XML));
		
		return resp;
	}
}
