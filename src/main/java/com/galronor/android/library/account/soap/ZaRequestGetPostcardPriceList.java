/*
 * Builds a GetPostcardPriceList XML request for a sender country and a language, with no account
 * credentials at all. execute passes it through ZaRequest and parses the reply into a fresh
 * ZaResponseGetPostcardPriceList.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;

public class ZaRequestGetPostcardPriceList extends ZaRequest
{	
	private String XML;

	public ZaRequestGetPostcardPriceList(String language,String senderCountry) throws ZException
	{
		XML =	"<zp:GetPostcardPriceList xmlns:zp=\"http://vendor.example/postcard/2014/12/v2\" xmlns:zpi=\"http://vendor.example/insight/postcard/2014/12/v2\">"+
				"<zp:Language>"+language+"</zp:Language>"+
				"<zp:SenderCountry>"+senderCountry+"</zp:SenderCountry>"+
				"</zp:GetPostcardPriceList>";
	}

	public ZaResponseGetPostcardPriceList execute() throws ZException
	{
		ZaResponseGetPostcardPriceList resp = new ZaResponseGetPostcardPriceList();
		
		resp.parse(super.execute(1,"GetPostcardPriceList",XML));
		
		return resp;
	}
}
