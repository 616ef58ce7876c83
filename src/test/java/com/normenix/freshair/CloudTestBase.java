/*
 * Base class for Robolectric tests that run the app against a local CloudStandIn server. A fresh
 * server is started before each test on a port the system chooses and stopped after it, and the
 * freshair.cloud system property carries its URL to the app. Cloud calls answer asynchronously, so
 * the helpers wait by idling the main looper in 10 ms steps until a condition holds. Reply turns a
 * callback into something a test can wait for; signUp, login and hold prepare accounts and slowed
 * answers; the screen helpers tap, read texts and start the next activity as the system would.
 */
package com.normenix.freshair;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserInfo;
import com.normenix.freshair.util.SharePreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import standin.CloudStandIn;

/**
 * Starts the cloud stand-in on a free port for each test and points the app's setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {
    protected CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        // Port 0 lets the system pick a free port, so tests never fight over one.
        cloud = new CloudStandIn(0);
        cloud.start();
        // Set after start, so the URL carries the port actually chosen.
        System.setProperty("freshair.cloud", cloud.url());
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /**
     * From now on the cloud answers service/name with answer, each only once the returned latch is
     * counted down, as over a slow network.
     */
    protected CountDownLatch hold(String service, String name, JSONObject answer) {
        CountDownLatch release = new CountDownLatch(1);
        // The handler blocks the server thread serving this request until the latch is released,
        // then returns the fixed answer.
        cloud.handle(service, name, c -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag for the server thread; the answer is still returned.
                Thread.currentThread().interrupt();
            }
            return answer;
        });
        return release;
    }

    /** Idles the main looper until the condition holds, for at most about ten seconds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds; the condition is checked before each
        // round, so one that already holds costs no idling.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more, so success on the last round still passes; otherwise the message
        // states the timeout.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Idles the main looper n times, 10 ms apart, for answers that show nothing. */
    protected static void idle(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Also fails when nothing was started at all.
        assertTrue("started " + intent, intent != null && type.getName().equals(intent.getComponent().getClassName()));
        // setup takes the activity through create, start and resume, with the started intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Remembers what reached a callback. */
    public static class Reply<T> implements PayloadCallback<T>, VoidCallback {
        public T value;
        public ACException error;
        /**
         * Set by any of the three callbacks; value stays null after a void success.
         */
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

        /** Waits for the callback and returns the error it brought, null on success. */
        public ACException failure() throws InterruptedException {
            waitUntil(() -> done);
            return error;
        }

        /** Waits for the callback; fails on an error. */
        public T get() throws InterruptedException {
            waitUntil(() -> done);
            // The message carries the error code of a failed call.
            assertNull("cloud error " + (error == null ? "" : error.getErrorCode()), error);
            return value;
        }
    }

    /** Registers the phone with the cloud, stays signed in and caches it as LoginActivity does. */
    protected ACUserInfo signUp(String phone, String nickName) throws InterruptedException {
        // A code must be sent first, so the cloud has one that lastVerifyCode can return.
        Reply<Void> sent = new Reply<>();
        AC.accountMgr().sendVerifyCode(phone, 0, sent);
        sent.get();
        Reply<ACUserInfo> user = new Reply<>();
        // Every account gets the password "secret1", which login relies on.
        AC.accountMgr().register("", phone, "secret1", nickName, cloud.lastVerifyCode(phone), user);
        ACUserInfo info = user.get();
        // The cache holds the same password, id, phone and name, so screens that read it see this
        // account.
        SharePreferenceUtil share = new SharePreferenceUtil(app(), "normenixFresshAirLocalCache");
        share.setPasswd("secret1");
        share.setAccId(info.getUserId());
        share.setCellPhoneNo(phone);
        share.setName(info.getName());
        return info;
    }

    /** Signs the client in again as an account that signUp made. */
    protected static void login(String phone) throws InterruptedException {
        // Uses the password signUp gave every account.
        Reply<ACUserInfo> user = new Reply<>();
        AC.accountMgr().login(phone, "secret1", user);
        user.get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the view and runs what the tap posted. */
    protected static void click(Activity activity, int id) {
        // performClick returns true only when a click listener is set, so a tap on a view that
        // ignores taps fails here.
        assertTrue(activity.findViewById(id).performClick());
        // Runs what the tap posted to the main looper before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
