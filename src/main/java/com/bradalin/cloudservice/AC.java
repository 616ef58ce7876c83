/*
 * Holds the process-wide client state. init replaces the context, account manager and push
 * manager. The bind, group, file and weather managers are created once and shared. Every request
 * reads login state from the account manager that init installed last.
 */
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
    private static final ACBindManager bindMgr = new ACBindManager();
    private static final ACGroupManager groupMgr = new ACGroupManager();
    private static final ACFileManager fileMgr = new ACFileManager();
    private static final ACWeatherManager weatherMgr = new ACWeatherManager();
    private static volatile Context context;
    private static volatile ACAccountManager accountMgr;
    private static volatile ACPushManager pushMgr;

    /**
     * 在 Application.onCreate 中调用一次；重新初始化会丢掉登录状态和推送连接。
     * 本机云端只有一个主域，domain 和 domainId 不用发送
     */
    public static synchronized void init(Context ctx, String domain, long domainId) {
        // Stores the application context rather than ctx, so this static field does not keep a
        // passed-in Activity alive.
        context = ctx.getApplicationContext();
        // Clearing the old session here ends the old manager's polling loop before the replacement
        // is installed.
        if (pushMgr != null) {
            pushMgr.disconnect();
        }
        accountMgr = new ACAccountManager();
        pushMgr = new ACPushManager();
    }

    public static ACAccountManager accountMgr() {
        return accountMgr;
    }

    public static ACBindMgr bindMgr() {
        return bindMgr;
    }

    public static ACGroupManager groupMgr() {
        return groupMgr;
    }

    public static ACPushMgr pushMgr() {
        return pushMgr;
    }

    public static ACFileMgr fileMgr() {
        return fileMgr;
    }

    public static ACWeatherManager weatherMgr() {
        return weatherMgr;
    }

    /**
     * Each call returns a new activator with its own stopped flag, built on the context that init
     * saved.
     */
    public static ACDeviceActivator deviceActivator(int type) {
        return new ACDeviceActivator(context, type);
    }

    /**
     * 把 req 发给自定义服务 serviceName 的第 version 版，回调云端的回复
     */
    public static void sendToService(String subDomain, String serviceName, int version, ACMsg req,
                                     final PayloadCallback<ACMsg> callback) {
        // Short-circuiting means a bad argument reports only the parameter error; the login check
        // runs only when the arguments pass.
        if (ACBaseManager.invalid(serviceName.length() <= 0 || req == null || req.getName() == null
                || req.getName().length() <= 0, callback) || ACBaseManager.notLogin(callback)) {
            return;
        }
        req.setSubDomain(subDomain);
        // The manager is built for this call only and targets serviceName at version; it is not
        // anonymous, so login headers go out when a token is present.
        new ACBaseManager(serviceName, version, false).sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                callback.success(retMsg);
            }
        });
    }
}
