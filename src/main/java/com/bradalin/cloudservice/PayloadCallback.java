/*
 * Adds a typed success result to BaseCallback's error path.
 */
package com.bradalin.cloudservice;

/**
 * 带结果的回调，在主线程调用
 */
public interface PayloadCallback<T> extends BaseCallback {
    void success(T result);
}
