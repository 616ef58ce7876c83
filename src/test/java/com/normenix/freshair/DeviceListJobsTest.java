/*
 * Drives the device list in MainActivity through Robolectric against purifiers that DeviceTestBase
 * creates and binds in the cloud. Each test signs up, makes purifiers, builds the activity, then
 * polls rows with waitUntil, because device state reaches the screen asynchronously. The helpers
 * find a row by its device_name label among the list's laid-out children, so only rows currently
 * on screen can be read. pull feeds raw touch events to the list to start the header's refresh.
 * The second test lets a reload overtake the online checks, then checks that the late answers
 * leave the hall row showing offline.
 */
package com.normenix.freshair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACDeviceMsg;
import com.normenix.freshair.activity.DeviceDetailActivity;
import com.normenix.freshair.activity.MainActivity;
import com.normenix.freshair.entity.AFDevice;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import standin.PurifierStandIn;

/** The device list tab shows the bound purifiers from the cloud, follows pushes and refreshes. */
public class DeviceListJobsTest extends DeviceTestBase {

    @Test
    public void listShowsStatePushesRefreshAndOpensDetail() throws Exception {
        // Signing up comes first, since purifier() binds each device to the signed-in account.
        signUp("13800000001", "Alice");
        PurifierStandIn hall = purifier("PUR-HALL", "客厅");
        PurifierStandIn bed = purifier("PUR-BED", "卧室");
        // The first reading is what tv_list_pm25 later shows as "35"; the other three values are
        // never asserted here.
        hall.setReadings(35, 600, 20, 24);
        Reply<ACDeviceMsg> sent = new Reply<>();
        // A command goes to the hall purifier before the screen opens, and the test waits for its
        // reply, so the first load already sees that state.
        AC.bindMgr().sendToDeviceWithOption("100", "PUR-HALL",
                new ACDeviceMsg(0x54, new byte[]{1, 1, 3, 0, 0, 0, 0, 0, 0}, "on"), 2, sent);
        sent.get();
        // The bedroom purifier is offline, so its row must read 已离线 and show "--" instead of a
        // PM2.5 value.
        bed.setOnline(false);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.device_ListView);
        assertEquals(0, list.getChildAt(0).getHeight()); // the pull-to-refresh header, at rest
        // Both rows are polled until their states arrive, because the list fills in after the
        // activity is built.
        waitUntil(() -> "运行中".equals(text(list, "客厅", R.id.tv_status)) && "已离线".equals(text(list, "卧室", R.id.tv_status)));
        assertEquals("35", text(list, "客厅", R.id.tv_list_pm25));
        assertEquals("新风", text(list, "客厅", R.id.tv_mode));
        assertEquals("3档", text(list, "客厅", R.id.tv_wind_quantity));
        assertEquals("--", text(list, "卧室", R.id.tv_list_pm25));

        // The fragment subscribes once the list is there; a reading pushed then repaints the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // A reading pushed before the subscription exists would be lost, so it is pushed again
        // every 50 steps: at i = 0, 50, …, 950, up to 20 pushes. The loop stops as soon as the row
        // shows 80; the assert after it reports the real value if that never happened.
        for (int i = 0; i < 1000 && !"80".equals(text(list, "客厅", R.id.tv_list_pm25)); i++) {
            if (i % 50 == 0) {
                hall.setReadings(80, 600, 20, 24);
            }
            idle(1);
        }
        assertEquals("80", text(list, "客厅", R.id.tv_list_pm25));

        // A device bound elsewhere, online but switched off, shows after pulling the list down.
        purifier("PUR-STUDY", "书房");
        pull(list);
        waitUntil(() -> "已关闭".equals(text(list, "书房", R.id.tv_status)));

        // position counts the header, so it is an adapter position; getChildAt needs an index
        // among visible children, hence the subtraction of getFirstVisiblePosition.
        int position = positionOf(list, "卧室");
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the whole device as a serializable extra, and both its cloud id
        // and its physical id must match the bedroom purifier.
        AFDevice device = (AFDevice) detail.getSerializableExtra("device");
        assertEquals(bed.deviceId(), device.getDeviceId());
        assertEquals("PUR-BED", device.getPhysicalDeviceId());
    }

    @Test
    public void rowsKeepTheirOwnStateWhenAReloadOvertakesOnlineChecks() throws Exception {
        signUp("13800000001", "Alice");
        purifier("PUR-HALL", "客厅");
        PurifierStandIn bed = purifier("PUR-BED", "卧室");
        bed.setOnline(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.device_ListView);
        // This is the baseline: the hall is online but was never switched on, so it reads 已关闭.
        waitUntil(() -> "已关闭".equals(text(list, "客厅", R.id.tv_status)) && "已离线".equals(text(list, "卧室", R.id.tv_status)));

        // the five-second checks of both rows wait on the network while the bedroom purifier is
        // unbound and the list reloads; then every check says offline
        CountDownLatch checks = hold("zc-bind", "isDeviceOnline", new JSONObject().put("isOnline", false));
        // Idling five seconds of main-looper time fires the periodic checks for both rows while
        // their answers are held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Reply<Void> unbound = new Reply<>();
        AC.bindMgr().unbindDevice("100", bed.deviceId(), unbound);
        unbound.get();
        pull(list);
        // positionOf returns -1 once no row shows 卧室, which means the reload has finished.
        waitUntil(() -> positionOf(list, "卧室") < 0);
        // This releases the answers to checks that were issued for the old two-row list.
        checks.countDown();
        waitUntil(() -> "已离线".equals(text(list, "客厅", R.id.tv_status)));
        idle(20); // the late answers to the checks from before the reload
        // The hall row must still read offline after the late answers, so answers meant for the
        // old rows did not paint the wrong row.
        assertEquals("已离线", text(list, "客厅", R.id.tv_status));
    }

    /** Pulls the list's header down past its height and lets go. */
    private static void pull(ListView list) {
        // All four events share the down time t. Moving from y 10 to y 400 drags past the header's
        // height, and the UP at 400 lets go to start the refresh. onTouchEvent is called directly,
        // without going through dispatch.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    /** The list position of the row showing the device name, -1 if none. */
    private static int positionOf(ListView list, String name) {
        // Only laid-out children are scanned. The header, and any child without a device_name
        // label, is skipped by the null check.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.device_name);
            if (label != null && name.contentEquals(label.getText())) {
                // Adding the first visible position turns a child index into an adapter position:
                // with the header at child 0, the first device at child 1 gives position 1.
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /** The text of a view in the shown row of the named device, null if no row shows it. */
    private static String text(ListView list, String name, int id) {
        int position = positionOf(list, name);
        if (position < 0) {
            return null;
        }
        // This reverses positionOf's conversion to get back to the child view.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
