/*
 * Exercises DeviceDetailActivity and SetDeviceActivity against a bound purifier. Taps must reach
 * the purifier as 0x54 control frames and 0x55 timing frames, and the screen must follow, checked
 * through lit buttons, drawable resource ids and label texts. Each test calls bound() first and
 * then open() or screen(), which keep the owner, the purifier and the current activity in fields
 * the helpers read. The screen drops pushed rows while a command is pending, so tap, reached and
 * pickPeriod end with settle(), which pushes fresh readings until one shows; the next step thus
 * starts from a quiet screen. Frames sent through AC.bindMgr act as another phone.
 */
package com.normenix.freshair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACObject;
import com.normenix.freshair.activity.DeviceDetailActivity;
import com.normenix.freshair.activity.SetDeviceActivity;
import com.normenix.freshair.common.AppConfig;
import com.normenix.freshair.entity.AFDevice;
import com.normenix.freshair.fragment.SettingTimingFragment;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.PurifierStandIn;

/**
 * Control, timing, live readings and local air on DeviceDetailActivity, and setting a device
 * from its menu (SetDeviceActivity).
 */
public class DeviceDetailJobsTest extends DeviceTestBase {
    /**
     * The first period label for 08:05 to 22:30, expected after picking, after reopening and after
     * a pushed 0x55 frame.
     */
    private static final String PERIOD_1 = "开始时间08:05 ~ 结束时间22:30";

    /**
     * The owner's user id, written into the AFDevice that screen() builds.
     */
    private long owner;
    private PurifierStandIn purifier;
    private DeviceDetailActivity detail;
    /**
     * Only ever grows, so each value settle() pushes differs from every value shown before.
     */
    private int readings = 100;

    /** A signed-in owner and a bound purifier, off and in clean mode as it starts. */
    private void bound() throws InterruptedException {
        owner = signUp("13800000001", "小明").getUserId();
        purifier = purifier("AC0001", "客厅");
    }

    /** Opens the detail screen and waits for the device's status from the cloud. */
    private ActivityController<DeviceDetailActivity> open() throws InterruptedException {
        ActivityController<DeviceDetailActivity> controller = screen();
        // the device's status from the cloud: its mode lit
        waitUntil(() -> lit(R.id.btn_mode_clean) || lit(R.id.btn_mode_fresh) || lit(R.id.btn_mode_auto));
        return controller;
    }

    /** Opens the detail screen with the device as DeviceListFragment hands on a tapped row. */
    private ActivityController<DeviceDetailActivity> screen() {
        AFDevice device = new AFDevice();
        device.setName("客厅");
        // Subdomain 100 matches the "100" the test passes in its own bindMgr calls.
        device.setSubDomainId(100);
        device.setDeviceId(purifier.deviceId());
        device.setOwner(owner);
        device.setPhysicalDeviceId(purifier.physicalId());
        Intent intent = new Intent(app(), DeviceDetailActivity.class).putExtra("device", device);
        ActivityController<DeviceDetailActivity> controller = Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup();
        // Replaced on every opening, so the helpers always act on the newest detail screen.
        detail = controller.get();
        return controller;
    }

    @Test
    public void eachControlReachesThePurifierAndTheScreenFollows() throws Exception {
        bound();
        ActivityController<DeviceDetailActivity> first = open();
        // Turning on sets byte 0 of the 0x54 frame to 1.
        tap(R.id.turn_onoff_btn, 0, 1);
        // The first three bytes of the frame sent on power-on are checked as a whole.
        assertArrayEquals(new byte[]{1, 2, 6}, Arrays.copyOf(purifier.lastFrame(0x54), 3));
        assertImage(R.id.turn_onoff_btn, R.drawable.shutdown_icon_on);
        assertTrue(lit(R.id.btn_mode_auto));
        tap(R.id.btn_mode_fresh, 1, 1);
        assertTrue(lit(R.id.btn_mode_fresh) && !lit(R.id.btn_mode_auto));

        // wind: a drag on the seek bar to its 10th of 20 steps
        SeekBar bar = (SeekBar) detail.findViewById(R.id.wind_seekbar);
        // 9/19 of the track width, past the left padding, sets the bar to 9, its 10th of 20 steps,
        // which reaches byte 2 as 10.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 9f / 19;
        // A down and an up at the same spot end the drag and release the wind value.
        touch(bar, MotionEvent.ACTION_DOWN, x);
        touch(bar, MotionEvent.ACTION_UP, x);
        waitUntil(() -> purifier.lastFrame(0x54)[2] == 10);
        settle();
        assertEquals("10", text(R.id.seekbarTip));

        // Pressure sits in byte 3, sent as 2.
        tap(R.id.air_pressure_v2, 3, 2);
        assertTrue(lit(R.id.air_pressure_v2));
        tap(R.id.lock_onoff_btn, 5, 1);
        assertImage(R.id.lock_onoff_btn, R.drawable.lock_icon_on);
        tap(R.id.ion_onoff_btn, 6, 1);
        assertImage(R.id.ion_onoff_btn, R.drawable.ion_cleaning_icon_on);
        tap(R.id.uv_onoff_btn, 7, 1);
        assertImage(R.id.uv_onoff_btn, R.drawable.kill_virus_icon_on);
        tap(R.id.warn_onoff_btn, 8, 1);
        assertImage(R.id.warn_onoff_btn, R.drawable.warm_icon_on);
        // After all the taps: on, fresh mode, wind 10, pressure 2, byte 4 still 0, and lock, ion,
        // UV and warm each at 1 in bytes 5 to 8.
        assertArrayEquals(new byte[]{1, 1, 10, 2, 0, 1, 1, 1, 1}, Arrays.copyOf(purifier.lastFrame(0x54), 9));

        // closed and opened again: the next tap keeps the purifier's own mode, wind and pressure
        first.pause().stop().destroy();
        open();
        // Turning lock off on the reopened screen.
        tap(R.id.lock_onoff_btn, 5, 0);
        // Bytes 1 to 3 still hold 1, 10 and 2, read back from the purifier, and not the screen's
        // values from before the first tap.
        assertArrayEquals(new byte[]{1, 1, 10, 2}, Arrays.copyOf(purifier.lastFrame(0x54), 4));
    }

    @Test
    public void commandsAreRefusedWhileOffAndWhileOffline() throws Exception {
        bound();
        open();
        // While the purifier is off, the lock tap is refused on the phone: toast, unchanged image
        // and no frame sent.
        detail.findViewById(R.id.lock_onoff_btn).performClick();
        assertEquals("关机状态不能操作", ShadowToast.getTextOfLatestToast());
        assertImage(R.id.lock_onoff_btn, R.drawable.lock_icon_off);
        assertNull(purifier.lastFrame(0x54));
        // nothing is pending after a refusal: readings still repaint the screen
        settle();

        // gone offline since the screen looked: the cloud refuses the frame
        purifier.setOnline(false);
        detail.findViewById(R.id.turn_onoff_btn).performClick();
        // The cloud's refusal reaches a toast with its message and error code.
        waitUntil(() -> "设备不在线 - 错误代码：3807".equals(ShadowToast.getTextOfLatestToast()));
        // the screen's own check, a second after opening, shows it off and sends nothing more
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> image(R.id.turn_onoff_btn) == R.drawable.shutdown_icon_off);
        detail.findViewById(R.id.turn_onoff_btn).performClick();
        // Now the refusal happens on the phone with its own toast, and still no frame reaches the
        // purifier.
        assertEquals("设备不在线", ShadowToast.getTextOfLatestToast());
        assertNull(purifier.lastFrame(0x54));
    }

    @Test
    public void timingPeriodsAreSentShownAndLoadedBack() throws Exception {
        bound();
        ActivityController<DeviceDetailActivity> first = open();
        tap(R.id.turn_onoff_btn, 0, 1);
        // timing on, and a mode tap right after it keeps it on
        detail.findViewById(R.id.timing_switch).performClick();
        detail.findViewById(R.id.btn_mode_fresh).performClick();
        assertTrue(timingOn());
        // Byte 4 of 0x54 becoming 1 shows that timing on reached the purifier.
        reached(4, 1);
        // The period buttons only respond once timing is on.
        assertTrue(timingOn() && detail.findViewById(R.id.timing_btn1).isClickable());

        // Wheel positions equal hours and minutes, so 8, 5, 22, 30 shows as 08:05 to 22:30.
        pickPeriod(R.id.timing_btn1, 8, 5, 22, 30);
        assertEquals(PERIOD_1, text(R.id.timing_label1));
        pickPeriod(R.id.timing_btn2, 6, 0, 7, 45);
        assertEquals("开始时间06:00 ~ 结束时间07:45", text(R.id.timing_label2));
        // The 0x55 frame holds both periods as start hour, start minute, end hour and end minute.
        assertArrayEquals(new byte[]{8, 5, 22, 30, 6, 0, 7, 45}, Arrays.copyOf(purifier.lastFrame(0x55), 8));

        first.pause().stop().destroy();
        open();
        // After reopening, both periods and the switch are loaded back, not kept by the destroyed
        // screen.
        waitUntil(() -> PERIOD_1.equals(text(R.id.timing_label1)));
        assertEquals("开始时间06:00 ~ 结束时间07:45", text(R.id.timing_label2));
        assertTrue(timingOn());
    }

    @Test
    public void pushedRowsRepaintTheScreen() throws Exception {
        bound();
        open();
        settle();

        // The third value is in hundredths: 42 shows as "0.42 mg/m³".
        purifier.setReadings(35, 600, 42, 24);
        waitUntil(() -> "35".equals(text(R.id.tv_indoor_pm25_label)));
        assertEquals("600 PPM", text(R.id.tv_indoor_co2_label));
        assertEquals("0.42 mg/m³", text(R.id.tv_tvos_label));
        assertEquals("24", text(R.id.tv_indoor_temperature_label));

        // another phone turns it on in fresh mode, locked, and sets a period
        send(0x54, new byte[]{1, 1, 9, 0, 0, 1, 0, 0, 0, 0, 0});
        waitUntil(() -> image(R.id.turn_onoff_btn) == R.drawable.shutdown_icon_on);
        assertTrue(lit(R.id.btn_mode_fresh));
        assertImage(R.id.lock_onoff_btn, R.drawable.lock_icon_on);
        // Bytes 0 to 3 of a pushed 0x55 frame fill the first period label.
        send(0x55, new byte[]{8, 5, 22, 30, 0, 0, 0, 0, 0, 0});
        waitUntil(() -> PERIOD_1.equals(text(R.id.timing_label1)));
    }

    @Test
    public void detailWithoutDataOrWithoutModeStillShows() throws Exception {
        bound();
        // The detail query answers with empty JSON; the screen must open and idle for about 300 ms
        // without throwing.
        cloud.handle("freshair", "queryDeviceDetailData", c -> new JSONObject());
        screen();
        idle(30);
        // Detail data with only indoorPA set lights the pressure button and no mode button.
        cloud.handle("freshair", "queryDeviceDetailData", c -> new JSONObject()
                .put("actionData", new JSONObject().put("deviceId", purifier.deviceId()).put("indoorPA", 2)));
        screen();
        waitUntil(() -> lit(R.id.air_pressure_v2));
        assertFalse(lit(R.id.btn_mode_clean) || lit(R.id.btn_mode_fresh) || lit(R.id.btn_mode_auto));
    }

    @Test
    public void localAirOfTheDevicesCityIsShown() throws Exception {
        bound();
        // 7.6 is shown rounded, as "8C°", next to a PM2.5 of 123.
        cloud.weather().set("杭州", 123, 7.6);
        Reply<Void> saved = new Reply<>();
        AC.bindMgr().setDeviceProfile("100", purifier.deviceId(), new ACObject().put("city", "杭州"), saved);
        saved.get();
        open();
        waitUntil(() -> "8C°".equals(text(R.id.tv_temperature_label)) && "123".equals(text(R.id.tv_pm25_label)));
        assertEquals("杭州", text(R.id.tv_local_label));
    }

    @Test
    public void setADeviceFromTheMenuSavesItsProfileAndSendsTheCitysAir() throws Exception {
        bound();
        cloud.weather().set("杭州", 300, 8);
        open();
        // The right title icon opens the menu popup with the set-device entry.
        detail.findViewById(R.id.win_right_icon).performClick();
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.set_device_btn).performClick();
        SetDeviceActivity set = next(detail, SetDeviceActivity.class);
        // Finish is refused with the company hint until a company is picked.
        finish(set, "请选择所属单位");

        // company: the second of the cloud's list
        View belong = picker(set, R.id.select_belong_btn, R.id.selectBelongFragment);
        ListView companies = (ListView) belong.findViewById(R.id.lv_belong_select);
        // The company list comes from the cloud, so its rows are awaited before the second one is
        // tapped.
        waitUntil(() -> companies.getChildCount() > 1);
        companies.getChildAt(1).findViewById(R.id.item_cb_section).performClick();
        belong.findViewById(R.id.finishBtn).performClick();
        // Confirming hides the picker and writes the pick into the label.
        waitUntil(() -> !belong.isShown());
        assertEquals("市人民医院", text(set, R.id.tv_select_belong));
        finish(set, "请选择空间");

        View home = picker(set, R.id.select_room_btn, R.id.selectHomeFragment);
        ListView spaces = (ListView) home.findViewById(R.id.lv_home_select);
        // The third space row is tapped once at least three rows have arrived.
        waitUntil(() -> spaces.getChildCount() > 2);
        spaces.getChildAt(2).findViewById(R.id.item_cb_section).performClick();
        home.findViewById(R.id.finishBtn).performClick();
        waitUntil(() -> !home.isShown());
        assertEquals("主卧", text(set, R.id.tv_select_room));
        finish(set, "请选择地理位置");

        // location: 浙江省 杭州市 西湖区 on the wheels
        View local = picker(set, R.id.select_local_btn, R.id.selectLocalFragment);
        ((WheelView) local.findViewById(R.id.id_province)).setCurrentItem(3);
        ((WheelView) local.findViewById(R.id.id_district)).setCurrentItem(1);
        local.findViewById(R.id.local_ok_btn).performClick();
        waitUntil(() -> "杭州市 西湖区".equals(text(set, R.id.tv_select_local)));
        // Picking the location sends the city's air, 300 from the weather set above, to the
        // purifier.
        waitUntil(() -> purifier.outdoorPm25() == 300);
        // 300 travels little-endian: 0x2C + 0x01 × 256 = 44 + 256 = 300.
        assertArrayEquals(new byte[]{0x2C, 0x01}, purifier.lastFrame(0x56));
        Reply<ACObject> reply = new Reply<>();
        AC.bindMgr().getDeviceProfile("100", purifier.deviceId(), reply);
        ACObject profile = reply.get();
        // The profile keeps company, space, city and district; the city is saved without the 市 the
        // label shows.
        assertEquals("市人民医院 主卧 杭州 西湖区", profile.getString("belong") + " " + profile.getString("space")
                + " " + profile.getString("city") + " " + profile.getString("local"));

        // With all four set, Finish is accepted and the screen closes.
        set.findViewById(R.id.win_right_txt).performClick();
        assertTrue(set.isFinishing());
        // the detail screen below follows the new city
        waitUntil(() -> "300".equals(text(R.id.tv_pm25_label)) && "8C°".equals(text(R.id.tv_temperature_label)));
        assertEquals("杭州", text(R.id.tv_local_label));
    }

    @Test
    public void afterBindingTheScreenIsLeftOnlyWhenAllAreSet() throws Exception {
        bound();
        AFDevice device = new AFDevice();
        device.setDeviceId(purifier.deviceId());
        device.setName("客厅");
        device.setPhysicalDeviceId(purifier.physicalId());
        // A static flag, reset in finally so later tests see it false again.
        AppConfig.isBinding = true;
        try {
            SetDeviceActivity set = Robolectric.buildActivity(SetDeviceActivity.class,
                    new Intent(app(), SetDeviceActivity.class).putExtra("device", device)).setup().get();
            // During binding, the left title icon that would lead back is hidden.
            assertEquals(View.INVISIBLE, set.findViewById(R.id.win_left_icon).getVisibility());
            // Back is refused with the first missing choice's hint, and the screen stays open.
            set.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals("请选择所属单位", ShadowToast.getTextOfLatestToast());
            assertFalse(set.isFinishing());
        } finally {
            AppConfig.isBinding = false;
        }
    }

    @Test
    public void leavingTheSetScreenBeforeItsListsArriveIsQuiet() throws Exception {
        bound();
        AFDevice device = new AFDevice();
        device.setDeviceId(purifier.deviceId());
        device.setName("客厅");
        synchronized (cloud) { // the profile and the company list answer after the screen is gone
            Robolectric.buildActivity(SetDeviceActivity.class,
                    new Intent(app(), SetDeviceActivity.class).putExtra("device", device)).setup().pause().stop().destroy();
        }
        // About 300 ms of idling delivers the late answers to the destroyed screen; the test
        // passes if nothing throws.
        idle(30);
    }

    /** Taps a control and waits for its byte of the 0x54 frame to reach the purifier. */
    private void tap(int id, int index, int value) throws InterruptedException {
        detail.findViewById(id).performClick();
        reached(index, value);
    }

    private void reached(int index, int value) throws InterruptedException {
        // Waits for the byte at index to take the value, then settles the screen.
        waitUntil(() -> purifier.lastFrame(0x54) != null && purifier.lastFrame(0x54)[index] == value);
        settle();
    }

    /**
     * Waits until the screen has had the purifier's answer and every row pushed so far, as a
     * user's next tap comes after them: a fresh reading, pushed behind them, shows. The screen
     * drops rows while a command is pending, so a new reading is pushed every 200 ms until one
     * shows.
     */
    private void settle() throws InterruptedException {
        String[] mark = {"none yet"};
        int[] tick = {0};
        waitUntil(() -> {
            if (mark[0].equals(text(R.id.tv_indoor_pm25_label))) {
                return true;
            }
            // Every 20 polls, about 200 ms, a new reading is pushed; the first poll pushes at
            // once, since tick starts at 0.
            if (tick[0]++ % 20 == 0) {
                mark[0] = String.valueOf(++readings);
                // Only PM2.5 changes; the other values stay fixed.
                purifier.setReadings(readings, 400, 30, 22);
            }
            return false;
        });
    }

    /** Opens the timing picker with the button, turns its four wheels and confirms. */
    private void pickPeriod(int button, int... values) throws InterruptedException {
        detail.findViewById(button).performClick();
        // Idling lets the picker fragment show before its wheels are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        SettingTimingFragment picker = (SettingTimingFragment) detail.getSupportFragmentManager()
                .findFragmentById(R.id.settingTimingFragment);
        assertTrue(picker.isVisible());
        int[] wheels = {R.id.start_h, R.id.start_m, R.id.end_h, R.id.end_m};
        // The four values go to start hour, start minute, end hour and end minute, in that order.
        for (int i = 0; i < 4; i++) {
            ((WheelView) picker.getView().findViewById(wheels[i])).setCurrentItem(values[i]);
        }
        picker.getView().findViewById(R.id.finishBtn).performClick();
        // The end minute is byte 3 of the 0x55 frame for the first period and byte 7 for the
        // second.
        int last = button == R.id.timing_btn1 ? 3 : 7;
        waitUntil(() -> purifier.lastFrame(0x55) != null && purifier.lastFrame(0x55)[last] == values[3]);
        settle();
        // Confirming hides the picker again.
        assertFalse(picker.isVisible());
    }

    /** Sends a frame from the test's own client, as another phone would. */
    private void send(int code, byte[] frame) throws InterruptedException {
        Reply<ACDeviceMsg> answer = new Reply<>();
        // Goes through the test's own signed-in client to the purifier's physical id, with the
        // purifier's answer awaited.
        AC.bindMgr().sendToDeviceWithOption("100", purifier.physicalId(), new ACDeviceMsg(code, frame, "2"), 4, answer);
        answer.get();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // At the vertical middle of the view, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps "完成": refused with the hint while one is empty. */
    private static void finish(SetDeviceActivity set, String hint) {
        // win_right_txt is the "完成" button in the title bar.
        set.findViewById(R.id.win_right_txt).performClick();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertFalse(set.isFinishing());
    }

    /** Opens a picker of SetDeviceActivity with its button and returns the picker's view. */
    private static View picker(SetDeviceActivity set, int button, int fragment) {
        set.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View view = set.getSupportFragmentManager().findFragmentById(fragment).getView();
        assertTrue(view.isShown());
        return view;
    }

    private boolean timingOn() {
        return ((CompoundButton) detail.findViewById(R.id.timing_switch)).isChecked();
    }

    private String text(int id) {
        return text(detail, id);
    }

    /** A mode or pressure button is lit when its text is white. */
    private boolean lit(int id) {
        // 0xffffffff is opaque white in ARGB.
        return ((TextView) detail.findViewById(id)).getCurrentTextColor() == 0xffffffff;
    }

    private int image(int id) {
        // The resource id the drawable was created from, as Robolectric's shadow records it.
        return shadowOf(((ImageView) detail.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertImage(int id, int drawable) {
        assertEquals(drawable, image(id));
    }
}
