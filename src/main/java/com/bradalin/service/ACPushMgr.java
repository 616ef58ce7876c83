/*
 * Real-time push of table changes. The tables are described by ACPushTable, and the changes arrive
 * as ACPushReceive.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

/**
 * 数据表变化的实时推送
 */
public interface ACPushMgr {
    void connect(VoidCallback callback);

    void watch(ACPushTable table, VoidCallback callback);

    void unwatch(ACPushTable table, VoidCallback callback);

    /** 之后的每条推送都交给 callback（替换之前设的） */
    void onReceive(PayloadCallback<ACPushReceive> callback);
}
