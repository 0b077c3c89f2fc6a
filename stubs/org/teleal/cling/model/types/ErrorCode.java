// Stands in for Cling's error codes: the UPnP errors any action may end with.
package org.teleal.cling.model.types;

public enum ErrorCode {
    INVALID_ACTION(401),
    INVALID_ARGS(402),
    ACTION_FAILED(501);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
