package com.zalnera.flyweb;

/**
 * 错误回调接口
 */
public interface ErrorCallback {
    /**
     * Reports a load state, its progress in percent, and any error thrown.
     */
    public void handleError(int state, int progress, Throwable error);
}
