/*
 * Common failure half of every callback; error receives an ACException holding the cloud error
 * code.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * 回调的共同部分：失败时在主线程收到异常
 */
public interface BaseCallback {
    void error(ACException e);
}
