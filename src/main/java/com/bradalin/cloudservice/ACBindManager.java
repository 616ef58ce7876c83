/*
 * Wraps the device operations of the zc-bind service. Most device calls go through deviceMsg,
 * which checks subDomain, a positive deviceId and one method-specific condition, then checks
 * login. It returns a message that already carries deviceId, or null after reporting the error.
 * Replies come back in three shapes: plain success through sendReq, one reply field through
 * sendForValue, or objects decoded from the reply's device and user data.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceUser;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备的绑定、分享、属性和控制，经云端服务 zc-bind
 */
public class ACBindManager extends ACBaseManager implements ACBindMgr {
    public ACBindManager() {
        super("zc-bind", 1, false);
    }

    /** 回复里的一个 device 对象 */
    private static ACUserDevice toDevice(ACObject dev) {
        // Maps a reply device object to ACUserDevice field by field; status is not set here, so
        // only listDevices fills it in.
        return new ACUserDevice(dev.getLong("deviceId"), dev.getLong("owner"), dev.getString("name"),
                dev.getLong("subDomainId"), dev.getString("subDomainName"), dev.getString("aesKey"),
                dev.getString("physicalDeviceId"), dev.getLong("gatewayDeviceId"), dev.getLong("rootId"));
    }

    /**
     * 参数合法（bad 为 false，子域不空，deviceId 为正）且已登录时，建一条带 deviceId 的消息；
     * 否则把错误交给 callback，返回 null
     */
    private static ACMsg deviceMsg(String subDomain, String name, long deviceId, boolean bad, BaseCallback callback) {
        // bad carries the caller's own check, such as an empty account or a non-positive userId,
        // so every parameter error is one INVALID_PARAMETERS report.
        if (invalid(bad || subDomain.length() <= 0 || deviceId <= 0, callback) || notLogin(callback)) {
            // Callers treat null as already reported and send nothing.
            return null;
        }
        ACMsg msg = msg(subDomain, name);
        msg.put("deviceId", deviceId);
        return msg;
    }

    @Override
    public void listDevices(final PayloadCallback<List<ACUserDevice>> callback) {
        if (notLogin(callback)) {
            return;
        }
        sendReq(msg("", "listDevices"), callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                List<ACUserDevice> result = new ArrayList<ACUserDevice>();
                // Each element becomes one ACUserDevice in reply order, with its status copied
                // from the same object.
                List<ACObject> devices = retMsg.getList("devices");
                for (ACObject dev : devices) {
                    ACUserDevice device = toDevice(dev);
                    device.setStatus(dev.getInt("status"));
                    result.add(device);
                }
                callback.success(result);
            }
        });
    }

    private void sendForDevice(ACMsg msg, final PayloadCallback<ACUserDevice> callback) {
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                // The reply holds the bound device under device; both bindDevice and
                // bindDeviceWithShareCode return it.
                callback.success(toDevice(retMsg.getACObject("device")));
            }
        });
    }

    @Override
    public void bindDevice(String subDomain, String physicalDeviceId, String name,
                           PayloadCallback<ACUserDevice> callback) {
        // subDomain and physicalDeviceId must be non-empty; name is sent as given, even when
        // empty.
        if (invalid(subDomain.length() <= 0 || physicalDeviceId.length() <= 0, callback) || notLogin(callback)) {
            return;
        }
        ACMsg msg = msg(subDomain, "bindDevice");
        msg.put("physicalDeviceId", physicalDeviceId);
        msg.put("name", name);
        sendForDevice(msg, callback);
    }

    @Override
    public void bindDeviceWithShareCode(String shareCode, PayloadCallback<ACUserDevice> callback) {
        if (invalid(shareCode.length() <= 0, callback) || notLogin(callback)) {
            return;
        }
        // The message carries an empty sub-domain and only the share code.
        ACMsg msg = msg("", "bindDeviceWithShareCode");
        msg.put("shareCode", shareCode);
        sendForDevice(msg, callback);
    }

    @Override
    public void bindDeviceWithUser(String subDomain, long deviceId, String account, VoidCallback callback) {
        // An empty account is passed as the bad flag, so deviceMsg reports it.
        ACMsg msg = deviceMsg(subDomain, "bindDeviceWithUser", deviceId, account.length() <= 0, callback);
        if (msg != null) {
            msg.put("account", account);
            sendReq(msg, callback);
        }
    }

    @Override
    public void unbindDevice(String subDomain, long deviceId, VoidCallback callback) {
        ACMsg msg = deviceMsg(subDomain, "unbindDevice", deviceId, false, callback);
        if (msg != null) {
            sendReq(msg, callback);
        }
    }

    @Override
    public void unbindDeviceWithUser(String subDomain, long userId, long deviceId, VoidCallback callback) {
        // Both deviceId and userId must be positive.
        ACMsg msg = deviceMsg(subDomain, "unbindDeviceWithUser", deviceId, userId <= 0, callback);
        if (msg != null) {
            msg.put("userId", userId);
            sendReq(msg, callback);
        }
    }

    @Override
    public void changeName(String subDomain, long deviceId, String name, VoidCallback callback) {
        ACMsg msg = deviceMsg(subDomain, "changeName", deviceId, name.length() <= 0, callback);
        if (msg != null) {
            msg.put("name", name);
            sendReq(msg, callback);
        }
    }

    @Override
    public void getDeviceProfile(String subDomain, long deviceId, PayloadCallback<ACObject> callback) {
        ACMsg msg = deviceMsg(subDomain, "getDeviceProfile", deviceId, false, callback);
        if (msg != null) {
            sendForValue(msg, "profile", callback);
        }
    }

    @Override
    public void setDeviceProfile(String subDomain, long deviceId, ACObject profile, VoidCallback callback) {
        // A null profile is rejected; otherwise it is sent whole.
        ACMsg msg = deviceMsg(subDomain, "setDeviceProfile", deviceId, profile == null, callback);
        if (msg != null) {
            msg.put("profile", profile);
            sendReq(msg, callback);
        }
    }

    @Override
    public void getShareCode(String subDomain, long deviceId, PayloadCallback<String> callback) {
        // The result is the reply's shareCode string.
        ACMsg msg = deviceMsg(subDomain, "getShareCode", deviceId, false, callback);
        if (msg != null) {
            sendForValue(msg, "shareCode", callback);
        }
    }

    @Override
    public void isDeviceBound(String subDomain, String physicalDeviceId, PayloadCallback<Boolean> callback) {
        if (invalid(subDomain.length() <= 0 || physicalDeviceId.length() <= 0, callback) || notLogin(callback)) {
            return;
        }
        ACMsg msg = msg(subDomain, "isDeviceBound");
        msg.put("physicalDeviceId", physicalDeviceId);
        // The device is addressed by physicalDeviceId rather than deviceId, so the arguments are
        // checked here instead of through deviceMsg.
        sendForValue(msg, "isBound", callback);
    }

    @Override
    public void isDeviceOnline(String subDomain, long deviceId, String physicalDeviceId,
                               PayloadCallback<Boolean> callback) {
        ACMsg msg = deviceMsg(subDomain, "isDeviceOnline", deviceId, false, callback);
        if (msg != null) {
            // physicalDeviceId goes alongside deviceId and has no check of its own.
            msg.put("physicalDeviceId", physicalDeviceId);
            sendForValue(msg, "isOnline", callback);
        }
    }

    @Override
    public void listUsers(String subDomain, long deviceId, final PayloadCallback<List<ACDeviceUser>> callback) {
        ACMsg msg = deviceMsg(subDomain, "listUsers", deviceId, false, callback);
        if (msg != null) {
            sendReq(msg, callback, new ACMsgListener() {
                @Override
                public void finish(ACMsg retMsg) {
                    List<ACDeviceUser> result = new ArrayList<ACDeviceUser>();
                    List<ACObject> users = retMsg.getList("users");
                    for (ACObject u : users) {
                        // userType is passed through as the raw integer from the reply.
                        result.add(new ACDeviceUser(u.getLong("userId"), u.getString("name"), u.getInt("userType")));
                    }
                    callback.success(result);
                }
            });
        }
    }

    @Override
    public void sendToDeviceWithOption(String subDomain, String physicalDeviceId, ACDeviceMsg deviceMsg, int option,
                                       final PayloadCallback<ACDeviceMsg> callback) {
        // Checked directly because the target device is addressed by physicalDeviceId.
        if (invalid(subDomain.length() <= 0 || physicalDeviceId.length() <= 0 || deviceMsg == null, callback)
                || notLogin(callback)) {
            return;
        }
        ACMsg msg = msg(subDomain, "sendToDevice");
        msg.put("physicalDeviceId", physicalDeviceId);
        msg.put("msgCode", deviceMsg.getCode());
        msg.put("payload", deviceMsg.getContent());
        msg.put("description", deviceMsg.getDescription());
        // option is forwarded unchanged.
        msg.put("option", option);
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                // The reply payload is a list of numbers, one per byte.
                List<Long> bytes = retMsg.getList("payload");
                byte[] content = new byte[bytes.size()];
                for (int i = 0; i < content.length; i++) {
                    // Each element is unboxed as a Long and narrowed to a byte, keeping the low 8
                    // bits: 200 becomes -56 and 255 becomes -1.
                    content[i] = (byte) (long) bytes.get(i);
                }
                // The returned message gets an empty description, since none is read from the
                // reply.
                callback.success(new ACDeviceMsg(retMsg.getInt("msgCode"), content, ""));
            }
        });
    }
}
