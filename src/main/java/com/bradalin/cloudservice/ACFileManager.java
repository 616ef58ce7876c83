/*
 * Uploads files and fetches download links through zc-file. uploadFile reads the whole file into
 * memory and Base64-encodes it into the JSON message. It then calls call directly on a pool thread
 * with the progress callback, so progress follows the request body as it is written.
 * getDownloadUrl is a plain single-field request.
 */
package com.bradalin.cloudservice;

import android.util.Base64;

import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACMsg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 文件存储，经云端服务 zc-file
 */
public class ACFileManager extends ACBaseManager implements ACFileMgr {
    public ACFileManager() {
        super("zc-file", 1, false);
    }

    @Override
    public void uploadFile(final ACFileInfo fileInfo, final ProgressCallback progressCallback, final VoidCallback callback) {
        if (invalid(fileInfo == null || fileInfo.getBucket().length() <= 0 || fileInfo.getName().length() <= 0
                || fileInfo.getFile() == null, callback) || notLogin(callback)) {
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = fileInfo.getFile();
                    byte[] data;
                    try {
                        data = readAll(new FileInputStream(file));
                    } catch (IOException e) {
                        // An unreadable file is reported as an invalid parameter, not as a network
                        // error.
                        throw new ACException(ACException.INVALID_PARAMETERS, "cannot read " + file);
                    }
                    ACMsg msg = msg("", "uploadFile");
                    msg.put("bucket", fileInfo.getBucket());
                    msg.put("name", fileInfo.getName());
                    msg.put("acl", fileInfo.getACL().toObject());
                    // NO_WRAP keeps the encoded data free of newline characters inside the JSON
                    // string.
                    msg.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
                    // Progress counts the whole JSON body, so it covers the Base64 text, about
                    // four thirds of the file size, plus the other fields.
                    call(msg, progressCallback);
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.success();
                        }
                    });
                } catch (ACException e) {
                    postError(callback, e);
                }
            }
        });
    }

    @Override
    public void getDownloadUrl(ACFileInfo fileInfo, long expireSeconds, PayloadCallback<String> callback) {
        if (invalid(fileInfo == null || fileInfo.getBucket().length() <= 0 || fileInfo.getName().length() <= 0
                || expireSeconds <= 0, callback) || notLogin(callback)) {
            return;
        }
        ACMsg msg = msg("", "getDownloadUrl");
        msg.put("bucket", fileInfo.getBucket());
        msg.put("name", fileInfo.getName());
        // expireSeconds is sent under the name expireTime.
        msg.put("expireTime", expireSeconds);
        sendForValue(msg, "downloadUrl", callback);
    }
}
