/*
 * Collects postcard prices from a GetPostcardPriceList reply. The handler reads each
 * PostcardPriceListItem's fields. At the item's end it adds the item to pricesPayPal under its
 * RecipientCountryCode, but only if its PaymentGateway is PAYPAL.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.R;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZaResponseGetPostcardPriceList extends ZaResponse {

	public PriceList pricesPayPal = new PriceList();

	ZaResponseGetPostcardPriceList() throws ZException {
		super();
	}

	public void parse(InputSource is) throws ZException {
		super.parse(is, "GetPostcardPriceListResponse",
				"GetPostcardPriceListResult", "PriceListItems",
				new GetPostcardPriceListHandler());
	}

	private class GetPostcardPriceListHandler extends ResponseHandler {

		/**
		 * These fields are not cleared between items, so an item missing a field reuses the value
		 * from the item before it.
		 */
		private String currency;
		private String symbol;
		private String method;
		private String cc;
		private String price;

		@Override
		public void startElement(String uri, String name, String elemName,
				Attributes atts) throws SAXException {
			if (super.startElement(name))
				return;
			switch (mState) {
			case 0:
				if (name.equals("PostcardPriceListItem"))
					mState = 1;
				else
					skipTag(name);
				break;
			case 1:
				if (name.equals("Currency"))
					mState = 2;
				else if (name.equals("CurrencySymbol"))
					mState = 3;
				else if (name.equals("PaymentGateway"))
					mState = 4;
				else if (name.equals("Price"))
					mState = 5;
				else if (name.equals("RecipientCountryCode"))
					mState = 6;
				else if (name.equals("Template"))
					mState = 7;
				else
					skipTag(name);
				break;
			}
		}

		@Override
		public void endElement(String uri, String name, String elemName)
				throws SAXException {
			if (super.endElement(name, "PriceListItems"))
				return;
			switch (mState) {
			case 1:
				if (name.equals("PostcardPriceListItem"))
					mState = 0;
				else
					throw new SAXException(new ZException(R.string.ze_syntax));
				// The match is exact and case-sensitive. For example, an item with PaymentGateway
				// PAYPAL, RecipientCountryCode DE and Price 1.99 adds ItemPrice("1.99", currency,
				// symbol) under DE. An item with any other gateway is read and then dropped.
				if (method.equals("PAYPAL"))
					pricesPayPal.add(cc, new PriceList.ItemPrice(price, currency, symbol));
				mState = 0;
				break;
			case 2:
				mState = 1;
				currency = data.toString();
				break;
			case 3:
				mState = 1;
				symbol = data.toString();
				break;
			case 4:
				mState = 1;
				method = data.toString();
				break;
			case 5:
				mState = 1;
				price = data.toString();
				break;
			case 6:
				mState = 1;
				cc = data.toString();
				break;
			// Template is read only to get back to state 1; its text is not kept.
			case 7:
				mState = 1;
				break;
			}
		}
	}

}
