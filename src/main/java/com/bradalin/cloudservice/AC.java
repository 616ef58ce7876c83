package com.bradalin.cloudservice;

import android.content.Context;

import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACPushMgr;

/**
 * 云端客户端的入口：初始化，并交出各个管理器
 */
public class AC {
    static Context context;
    static String majorDomain;
    static long majorDomainId;

    private static ACAccountManager accountMgr;
    private static ACBindManager bindMgr;
    private static ACGroupManager groupMgr;
    private static ACPushManager pushMgr;
    private static ACFileManager fileMgr;
    private static ACWeatherManager weatherMgr;

    /**
     * 在 Application.onCreate 中调用一次；重新初始化会丢掉登录状态和推送连接
     */
    public static synchronized void init(Context ctx, String domain, long domainId) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        majorDomain = domain;
        majorDomainId = domainId;
        if (pushMgr != null) {
            pushMgr.disconnect();
        }
        accountMgr = null;
        bindMgr = null;
        groupMgr = null;
        pushMgr = null;
        fileMgr = null;
        weatherMgr = null;
    }

    public static synchronized ACAccountManager accountMgr() {
        if (accountMgr == null) {
            accountMgr = new ACAccountManager();
        }
        return accountMgr;
    }

    public static synchronized ACBindMgr bindMgr() {
        if (bindMgr == null) {
            bindMgr = new ACBindManager();
        }
        return bindMgr;
    }

    public static synchronized ACGroupManager groupMgr() {
        if (groupMgr == null) {
            groupMgr = new ACGroupManager();
        }
        return groupMgr;
    }

    public static synchronized ACPushMgr pushMgr() {
        if (pushMgr == null) {
            pushMgr = new ACPushManager();
        }
        return pushMgr;
    }

    public static synchronized ACFileMgr fileMgr() {
        if (fileMgr == null) {
            fileMgr = new ACFileManager();
        }
        return fileMgr;
    }

    public static synchronized ACWeatherManager weatherMgr() {
        if (weatherMgr == null) {
            weatherMgr = new ACWeatherManager();
        }
        return weatherMgr;
    }

    /**
     * 配网器；type 为配网方式，这里都经同一条本机链路
     */
    public static ACDeviceActivator deviceActivator(int type) {
        return new ACDeviceActivator(context, type);
    }

    /**
     * 把 req 发给自定义服务 serviceName 的第 version 版，回调云端的回复
     */
    public static void sendToService(String subDomain, String serviceName, int version, ACMsg req,
                                     final PayloadCallback<ACMsg> callback) {
        if (ACBaseManager.invalid(serviceName.length() <= 0 || req == null || req.getName() == null
                || req.getName().length() <= 0, callback)) {
            return;
        }
        if (ACBaseManager.notLogin(callback)) {
            return;
        }
        req.setSubDomain(subDomain);
        new ACBaseManager(serviceName, version, false).sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                callback.success(retMsg);
            }
        });
    }
}
