package com.galronor.android.library.photostudio.cards;

import android.app.Activity;
import android.content.Intent;

import com.galronor.android.library.account.soap.PriceList;
import com.galronor.android.library.account.soap.ZaRequestGetPostcardPriceList;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;

import java.math.BigDecimal;
import java.util.Locale;

import standin.billing.Billing;

/**
 * Postcard payment through PayPal, at the prices of the postcard service's price list: each
 * recipient costs the price of its country.
 */
public class PurchasePayPal {
	public interface OnPurchaseDoneListener {
		void onSuccess(String orderId);
		void onException(ZException e);
		void onCancel();
	}

	private PriceList mPrices;

	/** Loads the price list; runs on a background thread. */
	public void init() throws ZException {
		String lang = Globals.res.getConfiguration().locale.getLanguage();
		String country = Globals.res.getConfiguration().locale.getCountry();
		mPrices = new ZaRequestGetPostcardPriceList(lang, country).execute().pricesPayPal;
	}

	public void destroy() {
		mPrices = null;
	}

	/** The total for these recipients, or null when a country has no price. */
	public String getPrice(Address[] addresses) {
		PriceList.ItemPrice first = null;
		BigDecimal sum = BigDecimal.ZERO;
		for (Address a : addresses) {
			PriceList.ItemPrice p = mPrices == null ? null : mPrices.get(a.cc);
			if (p == null) return null;
			if (first == null) first = p;
			sum = sum.add(new BigDecimal(p.price));
		}
		return first == null ? null : String.format(Locale.US, "%s%s", first.symbol, sum.toPlainString());
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void purchase(Address[] addresses, Activity act, OnPurchaseDoneListener listener) {
		String price = getPrice(addresses);
		if (price == null) {
			listener.onException(new ZException(R.string.de_paypal));
			return;
		}
		String orderId = Billing.payWithPayPal(price, mPrices.get(addresses[0].cc).currency);
		if (orderId == null)
			listener.onException(new ZException(R.string.de_paypal));
		else
			listener.onSuccess(orderId);
	}
}
