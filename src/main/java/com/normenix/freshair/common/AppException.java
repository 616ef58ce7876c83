/*
 * Exception built only through network, because the constructor is private. It prefixes the
 * cause's message and keeps the cause for its stack trace; a cause with a null message yields the
 * literal "null" after the prefix.
 */
package com.normenix.freshair.common;

/**
 * 访问服务端出错时抛出的异常
 */
public class AppException extends Exception {

    private AppException(String message, Throwable cause) {
        super(message, cause);
    }

    /** 网络异常 */
    public static AppException network(Exception e) {
        return new AppException("网络异常：" + e.getMessage(), e);
    }
}
