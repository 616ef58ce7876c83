/*
 * Drives the account service: each public method checks its arguments, and some also check login,
 * then sends one message and reports through the callback. login, register and resetPassword all
 * finish in sendLogin, which records userId and token. Those two fields are what isLogin and
 * ACBaseManager.call read to attach login headers to every later request.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserInfo;

/**
 * 帐号：注册、登录、验证码、密码、昵称和用户属性。登录状态（userId、token）保存在内存里。
 */
public class ACAccountManager extends ACBaseManager {
    /**
     * Assigned only in sendLogin; read by ACBaseManager.call when building the user-id header.
     */
    volatile long userId;
    volatile String token;

    public ACAccountManager() {
        super("zc-account", 1, false);
    }

    public boolean isLogin() {
        // Login state depends on token alone; userId keeps its value.
        return token != null;
    }

    public void login(String account, String password, PayloadCallback<ACUserInfo> callback) {
        // Only empty strings are rejected; there is no login check, because a successful reply is
        // what sets the login state.
        if (invalid(account.length() <= 0 || password.length() <= 0, callback)) {
            return;
        }
        ACMsg msg = msg("", "login");
        msg.put("account", account);
        msg.put("password", password);
        sendLogin(msg, callback);
    }

    /**
     * email 和 phone 至少一个不为空
     */
    public void register(String email, String phone, String password, String nickName, String verifyCode,
                         PayloadCallback<ACUserInfo> callback) {
        // Rejects the call when email and phone are both empty, or when password or verifyCode is
        // empty; nickName may be empty and is sent as given.
        if (invalid((email.length() <= 0 && phone.length() <= 0) || password.length() <= 0
                || verifyCode.length() <= 0, callback)) {
            return;
        }
        ACMsg msg = msg("", "register");
        msg.put("email", email);
        msg.put("phone", phone);
        msg.put("password", password);
        msg.put("nickName", nickName);
        msg.put("verifyCode", verifyCode);
        sendLogin(msg, callback);
    }

    public void resetPassword(String account, String password, String verifyCode,
                              PayloadCallback<ACUserInfo> callback) {
        if (invalid(account.length() <= 0 || password.length() <= 0 || verifyCode.length() <= 0, callback)) {
            return;
        }
        ACMsg msg = msg("", "resetPassword");
        msg.put("account", account);
        msg.put("password", password);
        msg.put("verifyCode", verifyCode);
        // A successful reset also logs the user in, because its reply goes through sendLogin.
        sendLogin(msg, callback);
    }

    /** 回复里有 userId、name、token；记下登录状态后再回调 */
    private void sendLogin(ACMsg msg, final PayloadCallback<ACUserInfo> callback) {
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                // State is stored before the callback runs, so code inside success can immediately
                // call methods guarded by notLogin.
                userId = retMsg.getLong("userId");
                token = retMsg.getString("token");
                callback.success(new ACUserInfo(userId, retMsg.getString("name")));
            }
        });
    }

    public void checkExist(String account, PayloadCallback<Boolean> callback) {
        if (invalid(account.length() <= 0, callback)) {
            return;
        }
        ACMsg msg = msg("", "checkExist");
        msg.put("account", account);
        // The reply's exist field becomes the Boolean result.
        sendForValue(msg, "exist", callback);
    }

    /**
     * 给 account 发验证码；template 选短信模板
     */
    public void sendVerifyCode(String account, int template, VoidCallback callback) {
        if (invalid(account.length() <= 0, callback)) {
            return;
        }
        ACMsg msg = msg("", "sendVerifyCode");
        msg.put("account", account);
        // template is forwarded as given, with no range check.
        msg.put("template", template);
        sendReq(msg, callback);
    }

    public void checkVerifyCode(String account, String verifyCode, PayloadCallback<Boolean> callback) {
        if (invalid(account.length() <= 0 || verifyCode.length() <= 0, callback)) {
            return;
        }
        ACMsg msg = msg("", "checkVerifyCode");
        msg.put("account", account);
        msg.put("verifyCode", verifyCode);
        sendForValue(msg, "valid", callback);
    }

    public void changePassword(String oldPassword, String newPassword, VoidCallback callback) {
        // The argument check comes first, and notLogin runs only if it passes, so at most one
        // error reaches the callback.
        if (invalid(oldPassword.length() <= 0 || newPassword.length() <= 0, callback) || notLogin(callback)) {
            return;
        }
        ACMsg msg = msg("", "changePassword");
        msg.put("oldPassword", oldPassword);
        msg.put("newPassword", newPassword);
        sendReq(msg, callback);
    }

    public void changeNickName(String nickName, VoidCallback callback) {
        if (invalid(nickName.length() <= 0, callback) || notLogin(callback)) {
            return;
        }
        ACMsg msg = msg("", "changeNickName");
        msg.put("nickName", nickName);
        sendReq(msg, callback);
    }

    public void getUserProfile(PayloadCallback<ACObject> callback) {
        if (notLogin(callback)) {
            return;
        }
        // The profile object is taken from the reply's profile key.
        sendForValue(msg("", "getUserProfile"), "profile", callback);
    }

    /**
     * 把 profile 的键合并到用户属性
     */
    public void setUserProfile(ACObject profile, VoidCallback callback) {
        if (invalid(profile == null, callback) || notLogin(callback)) {
            return;
        }
        ACMsg msg = msg("", "setUserProfile");
        msg.put("profile", profile);
        sendReq(msg, callback);
    }
}
