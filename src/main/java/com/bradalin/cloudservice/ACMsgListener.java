/*
 * Receives a successful cloud reply on the main thread from ACBaseManager.sendReq.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACMsg;

/**
 * 在主线程收到云端成功的回复
 */
public interface ACMsgListener {
    void finish(ACMsg retMsg);
}
