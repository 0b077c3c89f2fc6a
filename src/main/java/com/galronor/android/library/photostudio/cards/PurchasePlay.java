package com.galronor.android.library.photostudio.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.billing.Billing;

/**
 * Postcard payment through Google Play in-app billing. A postcard sent to n recipients is the
 * product "postcard_n".
 */
public class PurchasePlay {
	public interface OnInitDoneListener {
		void onSuccess();
		void onException(ZException e);
	}

	public interface OnPricesLoadedListener {
		void onSuccess();
		void onException(Exception e);
	}

	public interface OnPurchaseDoneListener {
		void onSuccess(Purchase info);
		void onException(ZException e);
	}

	private static final int MAX_RECIPIENTS = 10;
	private Map<String, String> mPrices = new HashMap<String, String>();
	private String mAccountName;

	public void init(Context ctx, String accountName, OnInitDoneListener listener) {
		mAccountName = accountName;
		listener.onSuccess();
	}

	public void loadPrices(OnPricesLoadedListener listener) {
		List<String> skus = new ArrayList<String>();
		for (int i = 1; i <= MAX_RECIPIENTS; i++)
			skus.add("postcard_" + i);
		mPrices = Billing.getPlayPrices(skus);
		listener.onSuccess();
	}

	/** The Play price for these recipients, or null when Play has none. */
	public String getPrice(Address[] addresses) {
		return mPrices.get(getSKU(addresses));
	}

	public static String getSKU(Address[] addresses) {
		return "postcard_" + addresses.length;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void purchase(Address[] addresses, Activity act, OnPurchaseDoneListener listener) {
		String sku = getSKU(addresses);
		String orderId = Billing.buyOnPlay(sku);
		if (orderId == null) {
			// 6 is the billing API's "Error" response: the purchase was not made.
			listener.onException(new ZException(R.string.de_play, new IabException(6, null)));
			return;
		}
		listener.onSuccess(new Purchase(orderId, sku, mAccountName + ":" + orderId));
	}
}
