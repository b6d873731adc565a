package com.zalnera.flyweb;

/**
 * 错误回调接口
 */
public interface ErrorCallback {
    /**
     * Reports a failure as an error type, an HTTP code and the thrown error.
     */
    public void handleError(int errorType, int httpCode, Throwable error);
}
