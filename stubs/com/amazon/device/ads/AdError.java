// A stand-in for the Amazon Publisher Services (DTB) SDK's AdError (the SDK is not available
// here): why a bid request failed.
package com.amazon.device.ads;

public class AdError {
    /** The kinds of failure. */
    public enum ErrorCode {
        NO_FILL,
        NETWORK_ERROR,
        NETWORK_TIMEOUT,
        INTERNAL_ERROR,
        REQUEST_ERROR
    }

    private final ErrorCode code;
    private final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
