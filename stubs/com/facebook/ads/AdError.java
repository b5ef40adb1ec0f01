// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): an error the SDK reports to an ad's listener.
package com.facebook.ads;

public class AdError {
    public static final int INVALID_PLACEMENT = 1100;
    public static final int NOT_INITIALIZED = 1101;
    public static final int INVALID_BID = 1102;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() { return errorCode; }

    public String getErrorMessage() { return errorMessage; }

    @Override
    public String toString() { return "AdError(" + errorCode + ", " + errorMessage + ")"; }
}
