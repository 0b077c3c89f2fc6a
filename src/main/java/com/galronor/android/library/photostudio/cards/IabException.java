/*
 * Checked exception carrying an IabResult, so callers get the response code and full message
 * through getResult() as well as the usual exception message.
 */
package com.galronor.android.library.photostudio.cards;

class IabException extends Exception {
	private static final long serialVersionUID = 1000L;
	IabResult mResult;

    public IabException(IabResult r) {
        // Chains into the main constructor with no cause.
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        // The exception text is the result's built message, so getMessage() here equals
        // r.getMessage(). A null r fails here with a NullPointerException.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB Result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
};
