/*
 * Maps in-app billing response codes to readable texts for error messages.
 */
package com.galronor.android.library.photostudio.cards;

/**
 * In-app billing helpers: texts of the billing response codes.
 */
class IabHelper {
    private static final String[] DESCS = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
            + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

    static String getResponseDesc(int code) {
        // Any code outside the table, such as -1 or 9, gets the generic text.
        if (code < 0 || code >= DESCS.length)
            return code + ":Unknown IAB Helper Error";
        return DESCS[code];
    }
}
