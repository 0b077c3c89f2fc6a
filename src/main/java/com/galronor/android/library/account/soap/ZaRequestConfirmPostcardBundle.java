/*
 * Builds the XML body of a ConfirmPostcardBundle call once, in the constructor, from account
 * credentials and a postcard's order data. execute sends that body through the inherited ZaRequest
 * execute and parses the reply into a fresh ZaResponseConfirmPostcardBundle. Every execute call
 * reuses the same stored XML.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.cards.Postcard;

public class ZaRequestConfirmPostcardBundle extends ZaRequest
{	
	private String XML;

	public ZaRequestConfirmPostcardBundle(String zaEmail, String zaPassword,String language,Postcard card) throws ZException
	{
		StringBuilder b = new StringBuilder();
		
		b.append("<zp:ConfirmPostcardBundle");
		b.append(" xmlns:zp=\"http://vendor.example/postcard/2014/12/v2\" xmlns:zpi=\"http://vendor.example/insight/postcard/2014/12/v2\">");
		b.append("<zp:ZAID xsi:nil=\"true\" />");
		b.append("<zp:ZAEmail>"); b.append(escape(zaEmail)); b.append("</zp:ZAEmail>");
		// A null password is sent as an empty element instead of being passed to escape.
		b.append("<zp:ZAPassword>"); b.append(escape(zaPassword == null ? "" : zaPassword)); b.append("</zp:ZAPassword>");
		b.append("<zp:Language>"); b.append(language); b.append("</zp:Language>");
		b.append("<zp:BundleId>"); b.append(card.bundleId); b.append("</zp:BundleId>");
		b.append("<zp:OrderInfo>"); 
		b.append("<zpi:ConfirmPayment>"); b.append("true"); b.append("</zpi:ConfirmPayment>"); 
		b.append("<zpi:OrderId>"); b.append(card.orderId); b.append("</zpi:OrderId>");
		b.append("<zpi:PackageName>"); b.append(Globals.ctx.getPackageName()); b.append("</zpi:PackageName>");
		// The gateway depends on the purchase token: a card with no token is reported as PAYPAL,
		// and a card with a token as GOOGLE_WALLET.
		b.append("<zpi:PaymentGateway>"); b.append(card.purchaseToken == null ? "PAYPAL" : "GOOGLE_WALLET"); b.append("</zpi:PaymentGateway>");
		b.append("<zpi:ProductId>"); b.append(card.sku); b.append("</zpi:ProductId>");
		b.append("<zpi:PurchaseToken>"); b.append(card.purchaseToken); b.append("</zpi:PurchaseToken>");
		b.append("</zp:OrderInfo>");
		b.append("</zp:ConfirmPostcardBundle>");
		
		XML = b.toString();
	}

	public ZaResponseConfirmPostcardBundle execute() throws ZException
	{
		ZaResponseConfirmPostcardBundle resp = new ZaResponseConfirmPostcardBundle();
		
		// Requests in the postcard namespace pass 1 as the first argument, and those in the
		// account namespace pass 0.
		resp.parse(super.execute(1,"ConfirmPostcardBundle",XML));
		
		return resp;
	}
}
