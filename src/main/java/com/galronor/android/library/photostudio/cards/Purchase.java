/*
 * An immutable record of one completed purchase: order id, product and token.
 */
package com.galronor.android.library.photostudio.cards;

/**
 * A completed Google Play purchase.
 */
public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final String mToken;

    /**
     * Package-private, so only this package's code, such as PurchasePlay, creates purchases.
     */
    Purchase(String orderId, String sku, String token) {
        mOrderId = orderId;
        mSku = sku;
        mToken = token;
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
}
