/*
 * Cloud file storage. uploadFile reports progress and completion through separate callbacks, and
 * getDownloadUrl returns a URL string for the file named by its bucket and name.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.ProgressCallback;
import com.bradalin.cloudservice.VoidCallback;

/**
 * 云端文件存储
 */
public interface ACFileMgr {
    void uploadFile(ACFileInfo fileInfo, ProgressCallback progressCallback, VoidCallback callback);

    /** 得到在 expireSeconds 秒内有效的下载地址 */
    void getDownloadUrl(ACFileInfo fileInfo, long expireSeconds, PayloadCallback<String> callback);
}
