/*
 * Tests the device detail screen's menu in Robolectric, running against the cloud that
 * AC.bindMgr() reaches. Each test signs up accounts and adds a purifier, then opens
 * DeviceDetailActivity with an AFDevice built by device(). It taps menu entries through the popup
 * window that menu() opens. Results are read three ways: from the latest toast text, from the
 * screen started next, and from the device list the cloud returns to whoever is logged in
 * (listDevices). Cloud answers arrive asynchronously, so the checks poll with waitUntil and then
 * idle the main looper before reading view state.
 */
package com.normenix.freshair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACUserDevice;
import com.bradalin.service.ACUserInfo;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.normenix.freshair.activity.AddDeviceWifiActivity;
import com.normenix.freshair.activity.DeviceDetailActivity;
import com.normenix.freshair.activity.MainActivity;
import com.normenix.freshair.activity.ShareDeviceActivity;
import com.normenix.freshair.entity.AFDevice;
import com.normenix.freshair.util.SharePreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.PurifierStandIn;

/** The detail screen's menu: share, delete, reset Wi-Fi, each for the owner only. */
public class ShareDeviceJobsTest extends DeviceTestBase {
    /**
     * These three eleven-digit numbers serve both as sign-up accounts and as the number typed into
     * the share form.
     */
    private static final String OWNER = "13800000001";
    private static final String BOB = "13800000002";
    private static final String CAROL = "13800000003";

    // ---- share a device ----

    @Test
    public void shareByPhoneAndByQrCode() throws Exception {
        // Both receivers must exist before sharing. Bob gets the device by phone number and Carol
        // by scanning the code, so each path is checked on its own.
        signUp(BOB, "Bob");
        signUp(CAROL, "Carol");
        ACUserInfo owner = signUp(OWNER, "Alice");
        PurifierStandIn purifier = purifier("PUR-HALL", "客厅");

        // The AFDevice names Alice's cloud id as owner. The menu entries therefore act, since the
        // app's account is hers here; the last test changes only that account.
        DeviceDetailActivity detail = detail(purifier, owner.getUserId());
        menu(detail, R.id.device_share_btn);
        ShareDeviceActivity share = next(detail, ShareDeviceActivity.class);

        // This button shows the by-phone fragment. After a share succeeds the fragment is hidden
        // again, which is checked below.
        share.findViewById(R.id.share_device_btn).performClick();
        Fragment byPhone = share.getSupportFragmentManager().findFragmentById(R.id.shareDeviceFragment);
        shareTo(byPhone, BOB);
        waitUntil(() -> "共享成功".equals(ShadowToast.getTextOfLatestToast()));
        // Runs the UI work posted with or after the success toast, so the fragment's hide has
        // taken effect before isHidden is read.
        shadowOf(share.getMainLooper()).idle();
        assertTrue(byPhone.isHidden());

        share.findViewById(R.id.share_by_scan_btn).performClick();
        ImageView pic = (ImageView) share.getSupportFragmentManager()
                .findFragmentById(R.id.shareDeviceByScanFragment).getView().findViewById(R.id.share_pic);
        // The code image appears only after the share code has been fetched, so the test waits for
        // a BitmapDrawable and does not read it at once.
        waitUntil(() -> pic.getDrawable() instanceof BitmapDrawable);
        String code = decode(((BitmapDrawable) pic.getDrawable()).getBitmap());

        // Switches the session that listDevices asks for. Bob must already hold the device, shared
        // by phone above.
        login(BOB);
        assertEquals(purifier.deviceId(), listDevices().get(0).getDeviceId());
        login(CAROL);
        // Carol holds nothing before binding, so the device she lists afterwards can only come
        // from the scanned code.
        assertTrue(listDevices().isEmpty());
        Reply<ACUserDevice> bound = new Reply<>();
        AC.bindMgr().bindDeviceWithShareCode(code, bound);
        assertEquals(purifier.deviceId(), bound.get().getDeviceId());
        assertEquals(purifier.deviceId(), listDevices().get(0).getDeviceId());
    }

    @Test
    public void shareByPhoneRefusesBadAndUnknownNumbersAndAnswersInTheBackground() throws Exception {
        signUp(CAROL, "Carol");
        ACUserInfo owner = signUp(OWNER, "Alice");
        PurifierStandIn purifier = purifier("PUR-HALL", "客厅");
        // Opens the share screen directly, without the detail screen, passing the same "device"
        // extra. This lets the test keep the controller and drive the activity's lifecycle.
        Intent intent = new Intent(app(), ShareDeviceActivity.class).putExtra("device", device(purifier, owner.getUserId(), "客厅"));
        ActivityController<ShareDeviceActivity> controller = Robolectric.buildActivity(ShareDeviceActivity.class, intent).setup();
        ShareDeviceActivity share = controller.get();
        share.findViewById(R.id.share_device_btn).performClick();
        Fragment byPhone = share.getSupportFragmentManager().findFragmentById(R.id.shareDeviceFragment);

        // Ten digits are refused before any cloud call: the format toast is asserted at once, with
        // no waitUntil.
        shareTo(byPhone, "2380000000");
        assertEquals(share.getString(R.string.regpage_txtremider_phone), ShadowToast.getTextOfLatestToast());
        // Bob was never signed up in this test, so the cloud answers error 3501. The screen shows
        // that answer with its code appended and leaves the form visible.
        shareTo(byPhone, BOB);
        waitUntil(() -> "帐号不存在 - 错误代码：3501".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(byPhone.isHidden());

        // the screen goes to the background before the cloud answers
        shareTo(byPhone, CAROL);
        // The activity is paused, its state saved and then stopped while Carol's share is still in
        // flight. Idling afterwards runs whatever the reply posted to the UI, so a failure there
        // (for example a fragment change after the state was saved) fails this test.
        controller.pause().saveInstanceState(new Bundle()).stop();
        waitUntil(() -> "共享成功".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(share.getMainLooper()).idle();
    }

    // ---- delete a device ----

    @Test
    public void ownerDeletesDeviceAndListReloads() throws Exception {
        signUp(OWNER, "Alice");
        purifier("PUR-HALL", "客厅");
        // Goes through the real device list so the test can check that this same list reloads
        // after the delete.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.device_ListView);
        waitUntil(() -> row(list, "客厅") >= 0);
        // The row index doubles as the item position because the list is still scrolled to the
        // top.
        list.performItemClick(list.getChildAt(row(list, "客厅")), row(list, "客厅"), 0);
        DeviceDetailActivity detail = next(main, DeviceDetailActivity.class);

        menu(detail, R.id.del_device_btn);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要删除设备？", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "删除设备成功".equals(ShadowToast.getTextOfLatestToast()));
        // The row must vanish from the already open list, without the main screen being recreated.
        waitUntil(() -> row(list, "客厅") < 0);
        assertTrue(listDevices().isEmpty());
    }

    // ---- reset Wi-Fi ----

    @Test
    public void ownerOpensWifiScreen() throws Exception {
        ACUserInfo owner = signUp(OWNER, "Alice");
        DeviceDetailActivity detail = detail(purifier("PUR-HALL", "客厅"), owner.getUserId());
        menu(detail, R.id.reset_wifi_btn);
        // The returned screen is not used; that the reset entry started AddDeviceWifiActivity is
        // the whole check.
        next(detail, AddDeviceWifiActivity.class);
    }

    /** A user the device was shared with may not share, delete or reset it. */
    @Test
    public void sharedUserMayNotUseTheMenu() throws Exception {
        signUp(BOB, "Bob");
        ACUserInfo owner = signUp(OWNER, "Alice");
        PurifierStandIn purifier = purifier("PUR-HALL", "客厅");
        Reply<Void> shared = new Reply<>();
        // Shares the device with Bob through the cloud API, using subdomain "100", the same id
        // that device() puts on the AFDevice.
        AC.bindMgr().bindDeviceWithUser("100", purifier.deviceId(), BOB, shared);
        shared.get();
        login(BOB);
        // Stores Bob's cloud user id as the app's account id in the local cache, so the app acts
        // as Bob while the AFDevice still names Alice as owner.
        new SharePreferenceUtil(app(), "normenixFresshAirLocalCache").setAccId(cloud.userIdOf(BOB));

        DeviceDetailActivity detail = detail(purifier, owner.getUserId());
        for (int id : new int[]{R.id.device_share_btn, R.id.del_device_btn, R.id.reset_wifi_btn}) {
            // Clears the previous entry's toast; otherwise an earlier refusal would satisfy the
            // assertion for the next entry.
            ShadowToast.reset();
            menu(detail, id);
            assertEquals("没有权限操作", ShadowToast.getTextOfLatestToast());
        }
        // A refused entry must neither start a screen (share or Wi-Fi) nor show the delete
        // confirmation.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The index of the list's row that shows the name, -1 if none (the list stays at the top). */
    private static int row(ListView list, String name) {
        // Only laid-out children are scanned, so a row scrolled out of view counts as absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.device_name);
            // The null check skips children that have no device_name view. contentEquals compares
            // with whatever CharSequence type the label holds.
            if (label != null && name.contentEquals(label.getText())) {
                return i;
            }
        }
        return -1;
    }

    /** The device as the device list hands it to the detail screen. */
    private static AFDevice device(PurifierStandIn purifier, long owner, String name) {
        AFDevice device = new AFDevice();
        device.setName(name);
        // Subdomain 100 matches the "100" passed to bindDeviceWithUser in the shared-user test.
        device.setSubDomainId(100);
        device.setDeviceId(purifier.deviceId());
        device.setOwner(owner);
        device.setPhysicalDeviceId(purifier.physicalId());
        return device;
    }

    private static DeviceDetailActivity detail(PurifierStandIn purifier, long owner) {
        Intent intent = new Intent(app(), DeviceDetailActivity.class).putExtra("device", device(purifier, owner, "客厅"));
        return Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
    }

    /** Opens the detail screen's menu and taps the entry. */
    private static void menu(DeviceDetailActivity detail, int id) {
        // Each call taps the icon first, because the entry is looked up in the latest popup window
        // Robolectric recorded and a fresh popup is needed per tap.
        detail.findViewById(R.id.win_right_icon).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    private static void shareTo(Fragment byPhone, String phone) {
        ((TextView) byPhone.getView().findViewById(R.id.share_by_mobi_input)).setText(phone);
        byPhone.getView().findViewById(R.id.finishBtn).performClick();
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // getPixels fills row-major ARGB ints with stride equal to the width. RGBLuminanceSource
        // turns them into grey levels, HybridBinarizer thresholds them, and QRCodeReader throws if
        // it finds no code.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static List<ACUserDevice> listDevices() throws InterruptedException {
        // The answer is for whichever user is logged in at the moment of the call; the tests
        // switch with login first.
        Reply<List<ACUserDevice>> devices = new Reply<>();
        AC.bindMgr().listDevices(devices);
        return devices.get();
    }
}
