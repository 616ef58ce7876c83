package com.normenix.freshair;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;
import com.bradalin.service.ACUserInfo;
import com.normenix.freshair.util.SharePreferenceUtil;

import standin.PurifierStandIn;

/**
 * Device jobs start from a signed-in account, as after LoginActivity, with purifiers made on the
 * stand-in.
 */
public abstract class DeviceTestBase extends CloudTestBase {

    /** Remembers what reached a callback. */
    protected static class Reply<T> implements PayloadCallback<T>, VoidCallback {
        public T value;
        public ACException error;
        private boolean done;

        @Override
        public void success(T result) {
            value = result;
            done = true;
        }

        @Override
        public void success() {
            done = true;
        }

        @Override
        public void error(ACException e) {
            error = e;
            done = true;
        }

        /** Waits for the callback; fails on an error. */
        public T get() throws InterruptedException {
            waitUntil(() -> done);
            assertNull("cloud error " + (error == null ? "" : error.getErrorCode()), error);
            return value;
        }
    }

    /** Registers the phone with the cloud, stays signed in and caches it as LoginActivity does. */
    protected ACUserInfo signUp(String phone, String nickName) throws InterruptedException {
        Reply<Void> sent = new Reply<>();
        AC.accountMgr().sendVerifyCode(phone, 0, sent);
        sent.get();
        Reply<ACUserInfo> user = new Reply<>();
        AC.accountMgr().register("", phone, "secret1", nickName, cloud.lastVerifyCode(phone), user);
        ACUserInfo info = user.get();
        SharePreferenceUtil share = new SharePreferenceUtil(app(), "normenixFresshAirLocalCache");
        share.setPasswd("secret1");
        share.setAccId(info.getUserId());
        share.setCellPhoneNo(phone);
        share.setName(info.getName());
        return info;
    }

    /** Makes a purifier with every feature, online, bound to the signed-in account. */
    protected PurifierStandIn purifier(String physicalId, String name) throws InterruptedException {
        PurifierStandIn purifier = cloud.devices().addPurifier(physicalId, true, true, true);
        purifier.join();
        Reply<ACUserDevice> bound = new Reply<>();
        AC.bindMgr().bindDevice("100", physicalId, name, bound);
        assertTrue(bound.get().getDeviceId() == purifier.deviceId());
        return purifier;
    }
}
