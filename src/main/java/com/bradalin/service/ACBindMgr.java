/*
 * Device binding, sharing, profile and control calls. A device is named by its sub-domain together
 * with either the numeric deviceId or the physicalDeviceId string. Results arrive through
 * PayloadCallback, or through VoidCallback when there is nothing to return.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * 设备的绑定、分享、属性和控制
 */
public interface ACBindMgr {
    void listDevices(PayloadCallback<List<ACUserDevice>> callback);

    /**
     * Binds by physical id under the given name and returns the resulting ACUserDevice.
     */
    void bindDevice(String subDomain, String physicalDeviceId, String name, PayloadCallback<ACUserDevice> callback);

    /**
     * Binds from a share code instead of a sub-domain and physical id.
     */
    void bindDeviceWithShareCode(String shareCode, PayloadCallback<ACUserDevice> callback);

    /** 把设备分享给帐号 account（手机号） */
    void bindDeviceWithUser(String subDomain, long deviceId, String account, VoidCallback callback);

    void unbindDevice(String subDomain, long deviceId, VoidCallback callback);

    /** 管理员解除用户 userId 与设备的绑定 */
    void unbindDeviceWithUser(String subDomain, long userId, long deviceId, VoidCallback callback);

    void changeName(String subDomain, long deviceId, String name, VoidCallback callback);

    /**
     * The profile comes back as a free-form ACObject, the same type setDeviceProfile takes.
     */
    void getDeviceProfile(String subDomain, long deviceId, PayloadCallback<ACObject> callback);

    /** 合并 profile 的键到设备属性 */
    void setDeviceProfile(String subDomain, long deviceId, ACObject profile, VoidCallback callback);

    void getShareCode(String subDomain, long deviceId, PayloadCallback<String> callback);

    void isDeviceBound(String subDomain, String physicalDeviceId, PayloadCallback<Boolean> callback);

    /**
     * Takes both the numeric and the physical id of the device.
     */
    void isDeviceOnline(String subDomain, long deviceId, String physicalDeviceId, PayloadCallback<Boolean> callback);

    /**
     * Each ACDeviceUser returned carries getUserType, where 1 marks an administrator.
     */
    void listUsers(String subDomain, long deviceId, PayloadCallback<List<ACDeviceUser>> callback);

    /** 经云端发一帧给设备，回调设备的应答帧 */
    void sendToDeviceWithOption(String subDomain, String physicalDeviceId, ACDeviceMsg msg, int option, PayloadCallback<ACDeviceMsg> callback);
}
