/*
 * Checks the cloud client through AC's account and bind managers, using the `cloud` object from
 * CloudTestBase. Every call takes a Reply callback. Where the client refuses before sending, the
 * test reads the error field straight away. Where the answer comes from the cloud, the test uses
 * get() or failure(), which can throw InterruptedException.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;
import com.bradalin.service.ACUserInfo;
import com.normenix.freshair.CloudTestBase;
import com.normenix.freshair.common.AppConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The cloud client's own rules: what it refuses before sending, how cloud errors and logins come
 * back, against the cloud stand-in.
 */
public class ACClientTest extends CloudTestBase {
    @Test
    public void missingLoginFailsAtOnceWithoutSending() {
        Reply<List<ACUserDevice>> devices = new Reply<List<ACUserDevice>>();
        AC.bindMgr().listDevices(devices);
        // The error is read without waiting, so the missing-login refusal has to be delivered
        // before listDevices returns.
        assertEquals(ACException.NO_LOGIN, devices.error.getErrorCode());

        Reply<ACObject> profile = new Reply<ACObject>();
        AC.accountMgr().getUserProfile(profile);
        assertEquals(ACException.NO_LOGIN, profile.error.getErrorCode());
    }

    @Test
    public void loginRoundTripAndCloudErrors() throws Exception {
        Reply<Object> sent = new Reply<Object>();
        AC.accountMgr().sendVerifyCode("13800000001", 0, sent);
        // Waits until the send finishes so the code is recorded before lastVerifyCode reads it.
        sent.get();
        Reply<ACUserInfo> registered = new Reply<ACUserInfo>();
        AC.accountMgr().register("", "13800000001", "secret1", "小明", cloud.lastVerifyCode("13800000001"), registered);
        assertEquals("小明", registered.get().getName());
        // Initialising AC again leaves the client signed out, as the next assertion shows, so the
        // logins below start from no session.
        AC.init(RuntimeEnvironment.getApplication(), AppConfig.MAJOR_DOMAIN, AppConfig.MAJOR_DOMAIN_ID);
        assertFalse(AC.accountMgr().isLogin());

        Reply<ACUserInfo> wrong = new Reply<ACUserInfo>();
        AC.accountMgr().login("13800000001", "secret2", wrong);
        // A wrong password fails with cloud error 3504 and does not sign the client in.
        assertEquals(3504, wrong.failure().getErrorCode());
        assertFalse(AC.accountMgr().isLogin());

        Reply<ACUserInfo> right = new Reply<ACUserInfo>();
        AC.accountMgr().login("13800000001", "secret1", right);
        // Getting the same user id as at registration shows that the login matched the registered
        // account.
        assertEquals(registered.value.getUserId(), right.get().getUserId());
        assertTrue(AC.accountMgr().isLogin());

        Reply<Object> set = new Reply<Object>();
        // The test waits for the profile write before reading, so the read sees userImage as "u".
        AC.accountMgr().setUserProfile(new ACObject().put("userImage", "u"), set);
        set.get();
        Reply<ACObject> profile = new Reply<ACObject>();
        AC.accountMgr().getUserProfile(profile);
        assertEquals("u", profile.get().getString("userImage"));
    }

    @Test
    public void unreachableCloudGivesNetworkError() throws Exception {
        // With the cloud stopped, the failure is the client's NETWORK_ERROR rather than an error
        // code from the cloud.
        cloud.stop();
        Reply<ACUserInfo> login = new Reply<ACUserInfo>();
        AC.accountMgr().login("13800000001", "secret1", login);
        assertEquals(ACException.NETWORK_ERROR, login.failure().getErrorCode());
    }
}
