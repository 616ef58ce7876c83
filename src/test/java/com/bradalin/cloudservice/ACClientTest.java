package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradalin.service.ACException;
import com.bradalin.service.ACHome;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;
import com.bradalin.service.ACUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.CloudStandIn;

/**
 * The cloud client's own rules: what it refuses before sending, how cloud errors and logins come
 * back, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ACClientTest {
    private CloudStandIn cloud;

    /** Remembers what reached a callback. */
    static class Result<T> implements PayloadCallback<T>, VoidCallback {
        T value;
        boolean done;
        ACException error;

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

        /** Idles the main looper until a callback came, within a bound. */
        Result<T> await() throws InterruptedException {
            for (int i = 0; i < 500 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no callback", done);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn(0);
        cloud.start();
        System.setProperty("freshair.cloud", cloud.url());
        AC.init(RuntimeEnvironment.getApplication(), "yifeini", 938L);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void badArgumentsAndMissingLoginFailAtOnceWithoutSending() {
        Result<ACHome> home = new Result<ACHome>();
        AC.groupMgr().createHome("", home);
        assertEquals(ACException.INVALID_PARAMETERS, home.error.getErrorCode());

        Result<List<ACUserDevice>> devices = new Result<List<ACUserDevice>>();
        AC.bindMgr().listDevices(devices);
        assertEquals(ACException.NO_LOGIN, devices.error.getErrorCode());

        Result<ACObject> profile = new Result<ACObject>();
        AC.accountMgr().getUserProfile(profile);
        assertEquals(ACException.NO_LOGIN, profile.error.getErrorCode());
    }

    @Test
    public void loginRoundTripAndCloudErrors() throws Exception {
        Result<Object> sent = new Result<Object>();
        AC.accountMgr().sendVerifyCode("13800000001", 0, sent);
        assertEquals(null, sent.await().error);
        Result<ACUserInfo> registered = new Result<ACUserInfo>();
        AC.accountMgr().register("", "13800000001", "secret1", "小明", cloud.lastVerifyCode("13800000001"), registered);
        assertEquals("小明", registered.await().value.getName());
        AC.init(RuntimeEnvironment.getApplication(), "yifeini", 938L);
        assertFalse(AC.accountMgr().isLogin());

        Result<ACUserInfo> wrong = new Result<ACUserInfo>();
        AC.accountMgr().login("13800000001", "secret2", wrong);
        assertEquals(3504, wrong.await().error.getErrorCode());
        assertFalse(AC.accountMgr().isLogin());

        Result<ACUserInfo> right = new Result<ACUserInfo>();
        AC.accountMgr().login("13800000001", "secret1", right);
        assertEquals(registered.value.getUserId(), right.await().value.getUserId());
        assertTrue(AC.accountMgr().isLogin());

        Result<Object> set = new Result<Object>();
        AC.accountMgr().setUserProfile(new ACObject().put("userImage", "u"), set);
        assertEquals(null, set.await().error);
        Result<ACObject> profile = new Result<ACObject>();
        AC.accountMgr().getUserProfile(profile);
        assertEquals("u", profile.await().value.getString("userImage"));
        assertNotNull(profile.value);
    }

    @Test
    public void unreachableCloudGivesNetworkError() throws Exception {
        cloud.stop();
        Result<ACUserInfo> login = new Result<ACUserInfo>();
        AC.accountMgr().login("13800000001", "secret1", login);
        assertEquals(ACException.NETWORK_ERROR, login.await().error.getErrorCode());
    }
}
