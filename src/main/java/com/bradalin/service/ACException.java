/*
 * Exception that carries the cloud error code next to its message. Callers compare getErrorCode
 * with the constants to tell requests that were never sent (INVALID_PARAMETERS, NO_LOGIN) from
 * network failures.
 */
package com.bradalin.service;

/**
 * 云端调用失败时交给回调的异常，带云端错误码
 */
public class ACException extends Exception {
    /** 参数不合法，请求未发出 */
    public static final int INVALID_PARAMETERS = 3002;
    /** 未登录，请求未发出 */
    public static final int NO_LOGIN = 3005;
    /** 网络异常：连不上云端、超时或回复无法解析 */
    public static final int NETWORK_ERROR = 3013;

    private final int errorCode;

    public ACException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
