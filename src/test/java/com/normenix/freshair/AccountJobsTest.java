/*
 * Drives the app's account screens end to end with Robolectric. Each test builds a real activity,
 * types into its fields and clicks its buttons. Because cloud answers arrive later, each test then
 * waits on a toast, dialog, started activity or the `cloud` object before asserting. next(...)
 * moves on to the screen that a click started. share() opens the preferences file where the
 * screens cache the account, so tests can check what was saved.
 */
package com.normenix.freshair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACUserInfo;
import com.normenix.freshair.activity.AboutMeActivity;
import com.normenix.freshair.activity.DeviceManageActivity;
import com.normenix.freshair.activity.HelpIntroduceActivity;
import com.normenix.freshair.activity.MainActivity;
import com.normenix.freshair.activity.UserSettingsActivity;
import com.normenix.freshair.activity.WaringListActivity;
import com.normenix.freshair.activity.login.FindPswActivity;
import com.normenix.freshair.activity.login.LoginActivity;
import com.normenix.freshair.activity.login.RegisterActivity;
import com.normenix.freshair.activity.login.UpdateNickNameActivity;
import com.normenix.freshair.activity.login.UpdatePswActivity;
import com.normenix.freshair.util.SharePreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Log in, register, find password, tabs and exit, the settings tab, nickname and password, through the real screens against the cloud stand-in. */
public class AccountJobsTest extends CloudTestBase {
    private static final String PHONE = "13800000001";

    // ---- log in ----

    @Test
    public void loginOpensDeviceListTab() throws Exception {
        signUp(PHONE, "Alice");
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are ready before typing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.loginUserName, PHONE);
        type(login, R.id.loginPassWord, "secret1");
        click(login, R.id.loginBtn);
        // The cloud answers the login later, so the test waits for an activity start instead of
        // checking at once.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = next(login, MainActivity.class);
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_DEVICE_LIST").isHidden());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_SETTINGS").isHidden());
    }

    @Test
    public void loginRefusesEmptyShortAndWrongPassword() throws Exception {
        signUp(PHONE, "Alice");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.loginUserName, PHONE);
        type(login, R.id.loginPassWord, "");
        click(login, R.id.loginBtn);
        // An empty password is refused at once with a dialog, before any cloud call.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("帐号或密码不能为空", shadowOf(dialog).getMessage().toString());

        // A five-character password is refused locally with a toast.
        type(login, R.id.loginPassWord, "12345");
        click(login, R.id.loginBtn);
        assertEquals(login.getString(R.string.find_pwd_byphone_ruleremi), ShadowToast.getTextOfLatestToast());

        type(login, R.id.loginPassWord, "secret2");
        click(login, R.id.loginBtn);
        // Only this attempt reaches the cloud. Its error code appears in the toast, and no screen
        // is started.
        waitUntil(() -> ShadowToast.showedToast("密码错误 - 错误代码：3504"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // ---- register ----

    @Test
    public void registerMakesAccountAndOpensMain() throws Exception {
        // Signing in another account first means the main screen must show the new account's name
        // and number, not the earlier account's.
        signUp("13300001111", "旧用户"); // an earlier account logged in on this phone
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.et_reg_phoneno, PHONE);
        // Clicking resend asks the cloud for a code. The test reads the code back from `cloud`
        // rather than from a message.
        click(reg, R.id.resend);
        waitUntil(() -> cloud.lastVerifyCode(PHONE) != null);
        type(reg, R.id.identifying_code, cloud.lastVerifyCode(PHONE));
        type(reg, R.id.et_reg_inputpwd, "secret1");
        type(reg, R.id.nick_name_input, "Alice");
        click(reg, R.id.finishBtn);
        waitUntil(() -> shadowOf(reg).peekNextStartedActivity() != null);
        MainActivity main = next(reg, MainActivity.class);
        // The nickname typed at registration is stored on the cloud and shown on the settings tab.
        assertEquals("Alice", cloud.nameOf(cloud.userIdOf(PHONE)));
        assertEquals("昵称：Alice", text(main, R.id.tv_nick_name));
        assertEquals("账号：" + PHONE, text(main, R.id.tv_mobi));
        assertEquals(reg.getString(R.string.reg_suss), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerRefusesTakenPhoneAndWrongCode() throws Exception {
        signUp(PHONE, "Alice");
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.et_reg_phoneno, PHONE);
        click(reg, R.id.resend);
        // A phone that already has an account is refused when a code is requested, and no code is
        // sent.
        waitUntil(() -> ShadowToast.showedToast(reg.getString(R.string.register_phone_exist)));
        assertNull(cloud.lastVerifyCode(PHONE));

        String other = "13800000002";
        type(reg, R.id.et_reg_phoneno, other);
        click(reg, R.id.resend);
        waitUntil(() -> cloud.lastVerifyCode(other) != null);
        // Appending a digit makes the code wrong, so no account is created and userIdOf returns 0.
        type(reg, R.id.identifying_code, cloud.lastVerifyCode(other) + "0");
        type(reg, R.id.et_reg_inputpwd, "secret1");
        click(reg, R.id.finishBtn);
        waitUntil(() -> ShadowToast.showedToast(reg.getString(R.string.verify_code_error)));
        assertEquals(0, cloud.userIdOf(other));
    }

    // ---- find password ----

    @Test
    public void findPasswordResetsAndNewPasswordLogsIn() throws Exception {
        signUp(PHONE, "Alice");
        FindPswActivity find = Robolectric.buildActivity(FindPswActivity.class).setup().get();
        type(find, R.id.et_reg_phoneno, PHONE);
        click(find, R.id.resend);
        waitUntil(() -> ShadowToast.showedToast("验证码已发送"));
        // the sent code keeps the button counting down
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(find.findViewById(R.id.resend).isClickable());
        assertTrue(text(find, R.id.resend).startsWith("已发送("));
        // The reset uses the code the cloud actually sent, with matching new and confirm
        // passwords.
        type(find, R.id.identifying_code, cloud.lastVerifyCode(PHONE));
        type(find, R.id.new_pwd_input, "secret2");
        type(find, R.id.sure_pwd_input, "secret2");
        click(find, R.id.finishBtn);
        // On success the screen closes itself.
        waitUntil(find::isFinishing);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.loginUserName, PHONE);
        // Only the user name is typed, yet the login succeeds. So the screen must supply the reset
        // password itself.
        click(login, R.id.loginBtn);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
    }

    @Test
    public void findPasswordRefusesUnknownPhoneAndWrongCode() throws Exception {
        signUp(PHONE, "Alice");
        FindPswActivity find = Robolectric.buildActivity(FindPswActivity.class).setup().get();
        String unknown = "13800000002";
        type(find, R.id.et_reg_phoneno, unknown);
        click(find, R.id.resend);
        // An unknown phone is refused before any code is sent.
        waitUntil(() -> ShadowToast.showedToast(find.getString(R.string.register_phone_not_exist)));
        assertNull(cloud.lastVerifyCode(unknown));

        type(find, R.id.et_reg_phoneno, PHONE);
        click(find, R.id.resend);
        waitUntil(() -> cloud.lastVerifyCode(PHONE) != null);
        type(find, R.id.identifying_code, cloud.lastVerifyCode(PHONE) + "0");
        type(find, R.id.new_pwd_input, "secret2");
        type(find, R.id.sure_pwd_input, "secret2");
        click(find, R.id.finishBtn);
        // A wrong code reaches the cloud and fails with 3505, which is shown in the toast. The
        // screen stays open.
        waitUntil(() -> ShadowToast.showedToast("验证码错误 - 错误代码：3505"));
        assertFalse(find.isFinishing());
    }

    // ---- tabs and exit ----

    @Test
    public void tabsSwitchAndBackTwiceExits() throws Exception {
        MainActivity main = signedIn();
        click(main, R.id.tab_rb_settings);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_DEVICE_LIST").isHidden());
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_SETTINGS").isHidden());
        click(main, R.id.tab_rb_device_list);
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_DEVICE_LIST").isHidden());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_SETTINGS").isHidden());

        // The first back press only shows a warning toast. A second press right after it finishes
        // the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.exit_label), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    // ---- settings tab ----

    @Test
    public void settingsTabShowsAccountAndOpensEntries() throws Exception {
        MainActivity main = signedIn();
        click(main, R.id.tab_rb_settings);
        assertEquals("昵称：Alice", text(main, R.id.tv_nick_name));
        assertEquals("账号：" + PHONE, text(main, R.id.tv_mobi));
        // Each entry is clicked in turn and must start the screen at the same index in screens.
        int[] entries = {R.id.settings_edit_btn, R.id.device_manage_btn, R.id.warn_list_btn, R.id.help_item, R.id.about_btn};
        Class<?>[] screens = {UserSettingsActivity.class, DeviceManageActivity.class, WaringListActivity.class,
                HelpIntroduceActivity.class, AboutMeActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(main, entries[i]);
            // getNextStartedActivity consumes the Intent, so each pass of the loop sees only the
            // start caused by its own click.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    // ---- nickname ----

    @Test
    public void nickNameReachesCloudCacheAndScreens() throws Exception {
        MainActivity main = signedIn();
        click(main, R.id.tab_rb_settings);
        click(main, R.id.settings_edit_btn);
        UserSettingsActivity settings = next(main, UserSettingsActivity.class);
        click(settings, R.id.nick_name_btn);
        UpdateNickNameActivity nick = next(settings, UpdateNickNameActivity.class);
        // The edit screen opens with the current nickname already filled in.
        assertEquals("Alice", text(nick, R.id.nick_name_input));
        type(nick, R.id.nick_name_input, "Bob");
        click(nick, R.id.finishBtn);
        // The cloud answers later, so the test waits until the settings screen shows the new name.
        // It then checks that the edit screen closed and that the main tab, the cache and the
        // cloud all agree.
        waitUntil(() -> "Bob".equals(text(settings, R.id.nick_name_label)));
        assertTrue(nick.isFinishing());
        assertEquals("昵称：Bob", text(main, R.id.tv_nick_name));
        assertEquals("Bob", share().getName());
        assertEquals("Bob", cloud.nameOf(cloud.userIdOf(PHONE)));
    }

    // ---- password ----

    @Test
    public void passwordChangeLetsNewPasswordLogIn() throws Exception {
        signedIn();
        UpdatePswActivity psw = Robolectric.buildActivity(UpdatePswActivity.class).setup().get();
        type(psw, R.id.curr_psw_input, "secret1");
        type(psw, R.id.new_psw_input, "secret2");
        type(psw, R.id.sure_psw_input, "secret2");
        click(psw, R.id.finishBtn);
        waitUntil(psw::isFinishing);
        // The cached password follows the change. The fresh login below succeeds only if the cloud
        // accepted the new password, because get() fails on a cloud error.
        assertEquals("secret2", share().getPasswd());
        Reply<ACUserInfo> user = new Reply<>();
        AC.accountMgr().login(PHONE, "secret2", user);
        user.get();
    }

    @Test
    public void passwordChangeRefusesWrongCurrentAndMismatch() throws Exception {
        signedIn();
        UpdatePswActivity psw = Robolectric.buildActivity(UpdatePswActivity.class).setup().get();
        type(psw, R.id.curr_psw_input, "secret1");
        type(psw, R.id.new_psw_input, "secret2");
        type(psw, R.id.sure_psw_input, "secret3");
        click(psw, R.id.finishBtn);
        // Mismatched new and confirm passwords are refused locally with a toast.
        assertEquals(psw.getString(R.string.regpage_et_pwd_compare), ShadowToast.getTextOfLatestToast());

        // Now the confirmation matches but the current password is wrong. The cloud rejects it
        // with 3504, the screen stays open and the cache keeps the old password.
        type(psw, R.id.curr_psw_input, "wrong11");
        type(psw, R.id.sure_psw_input, "secret2");
        click(psw, R.id.finishBtn);
        waitUntil(() -> ShadowToast.showedToast("密码错误 - 错误代码：3504"));
        assertFalse(psw.isFinishing());
        assertEquals("secret1", share().getPasswd());
    }

    // ---- helpers ----

    /** A signed-in account with MainActivity open. */
    private MainActivity signedIn() throws Exception {
        signUp(PHONE, "Alice");
        // MainActivity is built after sign-up, so it opens with the account already signed in.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static SharePreferenceUtil share() {
        // Opens the preferences file under the same name the screens write to, so reads see what
        // they saved.
        return new SharePreferenceUtil(app(), "normenixFresshAirLocalCache");
    }

}
