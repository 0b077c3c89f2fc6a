// Stand-in for the Facebook SDK 4 FacebookException: the error that a failed sign-in or Graph
// request reports.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }

}
