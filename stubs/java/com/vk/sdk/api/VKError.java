/* Stand-in for the VK SDK's VKError: an error code (the SDK's negative constants) and its text. */
package com.vk.sdk.api;

public class VKError {
    public static final int VK_API_ERROR = -101;
    public static final int VK_CANCELED = -102;
    public static final int VK_REQUEST_NOT_PREPARED = -103;
    public static final int VK_JSON_FAILED = -104;
    public static final int VK_REQUEST_HTTP_FAILED = -105;

    public int errorCode;
    public String errorMessage;
    public String errorReason;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "VKError{errorCode=" + errorCode + ", errorMessage=" + errorMessage + ", errorReason=" + errorReason + "}";
    }
}
