package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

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
                        data = Files.readAllBytes(file.toPath());
                    } catch (IOException e) {
                        throw new ACException(ACException.INVALID_PARAMETERS, "cannot read " + file);
                    }
                    ACMsg msg = ACMsg.getACMsg("");
                    msg.setName("uploadFile");
                    msg.put("bucket", fileInfo.getBucket());
                    msg.put("name", fileInfo.getName());
                    msg.put("acl", fileInfo.getACL() != null ? fileInfo.getACL().toObject() : new ACObject());
                    msg.put("data", Base64.getEncoder().encodeToString(data));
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
    public void getDownloadUrl(ACFileInfo fileInfo, long expireSeconds, final PayloadCallback<String> callback) {
        if (invalid(fileInfo == null || fileInfo.getBucket().length() <= 0 || fileInfo.getName().length() <= 0
                || expireSeconds <= 0, callback) || notLogin(callback)) {
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("getDownloadUrl");
        msg.put("bucket", fileInfo.getBucket());
        msg.put("name", fileInfo.getName());
        msg.put("expireTime", expireSeconds);
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                callback.success(retMsg.getString("downloadUrl"));
            }
        });
    }
}
