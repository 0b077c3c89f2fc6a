/*
 * Pairs a numeric response code with a readable message, and treats code 0 as success.
 */
package com.galronor.android.library.photostudio.cards;

class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Blank or whitespace-only messages fall back to IabHelper's description of the code
        // alone.
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        }
        else {
            // For example, code 7 with "x" becomes "x (response: " + the description of 7 + ")".
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public int getResponse() {
        return mResponse;
    }
    public String getMessage() {
        return mMessage;
    }
    public boolean isSuccess() {
        return mResponse == 0;
    }
    
    @Override
    public String toString() {
    	return "IabResult: " + getMessage();
    }
}
