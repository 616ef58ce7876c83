/*
 * Callback for calls with no result: success takes no argument, and failures use the inherited
 * error.
 */
package com.bradalin.cloudservice;

/**
 * 不带结果的回调，在主线程调用
 */
public interface VoidCallback extends BaseCallback {
    void success();
}
