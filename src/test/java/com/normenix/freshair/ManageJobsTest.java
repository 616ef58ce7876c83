/*
 * Covers device management, the per-device users screen and the warning list, using purifiers
 * bound to a fresh account. A space is a device-profile field, which a management row shows in
 * device_home_name. The list reloads after a drag or the refreshDeviceListAction broadcast. The
 * helpers address rows by adapter position after the header views. drag sends one down, ten moves
 * and one up through dispatchTouchEvent, so the list's own swipe or pull handling runs.
 */
package com.normenix.freshair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACDeviceUser;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;
import com.normenix.freshair.activity.DeviceManageActivity;
import com.normenix.freshair.activity.UpdateDeviceMrgActivity;
import com.normenix.freshair.activity.UpdateDeviceNameActivity;
import com.normenix.freshair.activity.WaringListActivity;
import com.normenix.freshair.view.SwipeListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import standin.PurifierStandIn;

/** Device management, device users, warnings. */
public class ManageJobsTest extends DeviceTestBase {

    @Test
    public void manageListsSpacesRenamesAndRefreshes() throws Exception {
        signUp("13700000001", "阿明");
        PurifierStandIn p = purifier("m1", "客厅净化器");
        // The space is set before the screen opens, so the first load already shows it.
        space(p, "客厅");
        DeviceManageActivity manage = Robolectric.buildActivity(DeviceManageActivity.class).setup().get();
        ListView list = (ListView) manage.findViewById(R.id.device_ListView);
        waitUntil(() -> "客厅".equals(text(list, 0, R.id.device_home_name)));
        assertEquals("客厅净化器", text(list, 0, R.id.device_name));

        row(list, 0).findViewById(R.id.device_update_name_btn).performClick();
        UpdateDeviceNameActivity rename = next(manage, UpdateDeviceNameActivity.class);
        EditText input = (EditText) rename.findViewById(R.id.device_name_input);
        assertEquals("客厅净化器", input.getText().toString());
        // The input has a space at each end, but the list is expected to show the name without
        // them.
        input.setText(" 书房净化器 ");
        rename.findViewById(R.id.finishBtn).performClick();
        // After the rename screen finishes, the list picks up the new name without a manual pull.
        waitUntil(rename::isFinishing);
        waitUntil(() -> "书房净化器".equals(text(list, 0, R.id.device_name)));

        space(p, "书房");
        // The space changed after loading, so a drag of 300 px down from the first row is needed
        // to refresh and show it.
        drag(list, 0, 300);
        waitUntil(() -> "书房".equals(text(list, 0, R.id.device_home_name)));
    }

    @Test
    public void spacesReachTheirOwnRowsWhenAReloadOvertakesThem() throws Exception {
        signUp("13700000001", "阿明");
        purifier("m1", "客厅净化器");
        PurifierStandIn bed = purifier("m2", "卧室净化器");
        // Every getDeviceProfile answer is held and, once released, reports the space 客厅.
        CountDownLatch profiles = hold("zc-bind", "getDeviceProfile",
                new JSONObject().put("profile", new JSONObject().put("space", "客厅")));
        DeviceManageActivity manage = Robolectric.buildActivity(DeviceManageActivity.class).setup().get();
        ListView list = (ListView) manage.findViewById(R.id.device_ListView);
        // Row 1 showing its name means the list has loaded while both rows' spaces are still held.
        waitUntil(() -> "卧室净化器".equals(text(list, 1, R.id.device_name)));

        // the spaces of both rows are on their way when the second purifier goes and the list reloads
        Reply<Void> unbound = new Reply<>();
        AC.bindMgr().unbindDevice("100", bed.deviceId(), unbound);
        unbound.get();
        // This broadcast reloads the management list, which now has only the hall purifier.
        app().sendBroadcast(new Intent("refreshDeviceListAction"));
        // A null for row 1 means the reload has removed the second row.
        waitUntil(() -> text(list, 1, R.id.device_name) == null);
        profiles.countDown();
        waitUntil(() -> "客厅".equals(text(list, 0, R.id.device_home_name)));
        idle(20); // the late answers for the list before the reload
        // Row 0 must keep its own name after the late answers for the old list have come in.
        assertEquals("客厅净化器", text(list, 0, R.id.device_name));
    }

    @Test
    public void ownerRemovesASharedUserBySwiping() throws Exception {
        signUp("13700000002", "小李");
        // The later sign-up is the one signed in, so it owns the purifier made next, and the
        // earlier account is added by phone.
        signUp("13700000001", "老王");
        PurifierStandIn p = purifier("m2", "卧室净化器");
        Reply<Void> shared = new Reply<>();
        AC.bindMgr().bindDeviceWithUser("100", p.deviceId(), "13700000002", shared);
        shared.get();

        UpdateDeviceMrgActivity users = openUsers();
        SwipeListView list = (SwipeListView) users.findViewById(R.id.listview);
        waitUntil(() -> "小李".equals(text(list, 0, R.id.item_left_txt)));
        assertEquals("老王", ((TextView) users.findViewById(R.id.tv_device_manager_name)).getText().toString());

        // Swiping left by exactly getRightViewWidth reveals the row's right view, so scrollX then
        // equals that width.
        drag(list, -list.getRightViewWidth(), 0);
        assertEquals(list.getRightViewWidth(), row(list, 0).getScrollX());
        row(list, 0).findViewById(R.id.item_right).performClick();
        // Confirming the dialog sends the removal; the adapter count dropping to 0 shows the row
        // is gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 0);
        Reply<List<ACDeviceUser>> left = new Reply<>();
        AC.bindMgr().listUsers("100", p.deviceId(), left);
        // The cloud now lists a single user for the device.
        assertEquals(1, left.get().size());
    }

    /** Only the device's owner may remove a user: a shared user's tap is refused, nothing sent. */
    @Test
    public void aSharedUserMayNotRemoveUsers() throws Exception {
        signUp("13700000001", "老王");
        PurifierStandIn p = purifier("m3", "卧室净化器");
        Reply<String> code = new Reply<>();
        // The owner creates a share code; the second account then signs up, which makes it the
        // signed-in one, and binds with that code.
        AC.bindMgr().getShareCode("100", p.deviceId(), code);
        code.get();
        signUp("13700000002", "小李");
        Reply<ACUserDevice> shared = new Reply<>();
        AC.bindMgr().bindDeviceWithShareCode(code.value, shared);
        shared.get();

        UpdateDeviceMrgActivity users = openUsers();
        SwipeListView list = (SwipeListView) users.findViewById(R.id.listview);
        TextView manager = (TextView) users.findViewById(R.id.tv_device_manager_name);
        waitUntil(() -> "老王".equals(manager.getText().toString()) && "小李".equals(text(list, 0, R.id.item_left_txt)));
        row(list, 0).findViewById(R.id.item_right).performClick();
        // The toast text, trailing space included, must match exactly, and no confirm dialog may
        // have been shown.
        assertEquals("没有权限 ", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void warningsOfAllDevicesAreListed() throws Exception {
        signUp("13700000001", "阿明");
        purifier("w1", "客厅净化器").raiseWarning(101, "滤网需要更换");
        purifier("w2", "卧室净化器").raiseWarning(102, "风机故障");
        WaringListActivity warnings = Robolectric.buildActivity(WaringListActivity.class).setup().get();
        ListView list = (ListView) warnings.findViewById(R.id.waring_listView);
        // The second row appearing means the warnings of both devices are in the list.
        waitUntil(() -> text(list, 1, R.id.device_name) != null);
        assertEquals("客厅净化器 101 滤网需要更换", text(list, 0, R.id.device_name) + " "
                + text(list, 0, R.id.tv_code) + " " + text(list, 0, R.id.tv_msg));
        assertEquals("卧室净化器 102 风机故障", text(list, 1, R.id.device_name) + " "
                + text(list, 1, R.id.tv_code) + " " + text(list, 1, R.id.tv_msg));
        // The time must read as a four-digit year followed by two-digit fields, in the form
        // yyyy-MM-dd HH:mm:ss.
        assertTrue(text(list, 0, R.id.tv_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    /** Opens the users screen of the listed device "卧室净化器" from device management. */
    private static UpdateDeviceMrgActivity openUsers() throws InterruptedException {
        DeviceManageActivity manage = Robolectric.buildActivity(DeviceManageActivity.class).setup().get();
        ListView devices = (ListView) manage.findViewById(R.id.device_ListView);
        // The device is expected at position 0, so a caller must bind only that one purifier.
        waitUntil(() -> "卧室净化器".equals(text(devices, 0, R.id.device_name)));
        row(devices, 0).findViewById(R.id.device_mrg_btn).performClick();
        return next(manage, UpdateDeviceMrgActivity.class);
    }

    private void space(PurifierStandIn p, String space) throws InterruptedException {
        Reply<Void> set = new Reply<>();
        AC.bindMgr().setDeviceProfile("100", p.deviceId(), new ACObject().put("space", space), set);
        set.get();
    }

    /** The row the list shows for the item at position (headers left out), null if none. */
    private static View row(ListView list, int position) {
        // For example, with one header view, position 0 and nothing scrolled, this returns child
        // 1.
        return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
    }

    private static String text(ListView list, int position, int id) {
        View row = row(list, position);
        // A missing row or a missing view yields null instead of throwing, which lets the waits
        // treat "not shown yet" as false.
        TextView view = row == null ? null : (TextView) row.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Drags a finger across the first item of the list by dx, dy pixels. */
    private static void drag(ListView list, int dx, int dy) {
        View first = row(list, 0);
        // Every touch starts from the centre of the first row.
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(list, t, MotionEvent.ACTION_DOWN, x, y);
        // Move i comes at t + 10·i and covers i/10 of the way; with dx -200, x shifts by another
        // -20 at each step.
        for (int i = 1; i <= 10; i++) {
            touch(list, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f);
        }
        // The finger lifts at t + 110, at the full offset.
        touch(list, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void touch(View view, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // The event goes back to the pool once it has been dispatched, so each call uses a fresh
        // one.
        e.recycle();
    }
}
