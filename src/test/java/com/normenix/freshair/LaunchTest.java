/*
 * Caches a phone number and password under the local-cache preference name, starts the splash, and
 * after three seconds of main-looper time expects the login screen with both fields filled from
 * that cache.
 */
package com.normenix.freshair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.normenix.freshair.activity.SplanshActivity;
import com.normenix.freshair.activity.login.LoginActivity;
import com.normenix.freshair.util.SharePreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The launcher shows the splash, then the login screen with the cached phone and password. */
public class LaunchTest extends CloudTestBase {
    @Test
    public void splashLeadsToPrefilledLogin() {
        SharePreferenceUtil share = new SharePreferenceUtil(app(), "normenixFresshAirLocalCache");
        share.setCellPhoneNo("13800000001");
        share.setPasswd("secret1");
        SplanshActivity splash = Robolectric.buildActivity(SplanshActivity.class).setup().get();
        // The splash moves on only after this idle, since its step to the login screen is delayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LoginActivity login = next(splash, LoginActivity.class);
        assertEquals("13800000001", ((EditText) login.findViewById(R.id.loginUserName)).getText().toString());
        assertEquals("secret1", ((EditText) login.findViewById(R.id.loginPassWord)).getText().toString());
    }
}
