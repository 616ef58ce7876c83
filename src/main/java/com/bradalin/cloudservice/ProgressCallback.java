/*
 * Handed to ACFileMgr.uploadFile alongside the VoidCallback that reports completion.
 */
package com.bradalin.cloudservice;

/**
 * 上传进度，0 到 100，在主线程调用
 */
public interface ProgressCallback {
    void progress(double progress);
}
