/*
 * Checks DeviceChartActivity's day and month figures and its line drawing, and the head-image flow
 * from the settings tab through UserSettingsActivity. The chart test binds a purifier, stores a
 * city in its profile, sets weather and timed readings, then opens DeviceDetailActivity with an
 * AFDevice extra and goes on to the chart through its button. Figures are read from the pager's
 * fragments and the drawing from Robolectric's ShadowCanvas, after the chart's 500 ms layout delay
 * has been idled away. The profile test answers the pick and crop requests through receiveResult
 * and expects the new picture on both screens and a file link in the cloud profile.
 */
package com.normenix.freshair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACObject;
import com.normenix.freshair.activity.DeviceChartActivity;
import com.normenix.freshair.activity.DeviceDetailActivity;
import com.normenix.freshair.activity.MainActivity;
import com.normenix.freshair.activity.UserSettingsActivity;
import com.normenix.freshair.entity.AFDevice;
import com.normenix.freshair.view.Pm25LineChartView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.PurifierStandIn;

/** The chart pages, and the profile picture with the settings tab's head image. */
public class ChartAndProfileJobsTest extends DeviceTestBase {
    /**
     * Milliseconds in an hour, used to place readings in the past and to format the expected hour
     * labels.
     */
    private static final long HOUR = 3600 * 1000L;

    @Test
    public void chartPagesShowIndoorAndOutdoorFigures() throws Exception {
        signUp("13600000001", "阿明");
        PurifierStandIn p = purifier("c1", "卧室净化器");
        Reply<Void> located = new Reply<>();
        // The city stored in the device profile decides whose outdoor air the detail and chart
        // screens show.
        AC.bindMgr().setDeviceProfile("100", p.deviceId(), new ACObject().put("city", "北京"), located);
        located.get();
        // 北京 reads 85 from the stand-in's data file for past hours and days, 60 from now on
        cloud.weather().set("北京", 60, 5);
        long now = System.currentTimeMillis();
        // One reading three days back, which lands on the month page but not on the day page.
        p.setReadings(now - 72 * HOUR, 80, 500, 10, 22);
        // Two readings in the current hour, 40 and 60, which the day page shows as their mean, 50.
        p.setReadings(now, 40, 600, 10, 22);
        p.setReadings(now, 60, 700, 10, 22);

        AFDevice device = new AFDevice();
        device.setName("卧室净化器");
        device.setSubDomainId(100);
        device.setDeviceId(p.deviceId());
        device.setPhysicalDeviceId("c1");
        DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class,
                new Intent(app(), DeviceDetailActivity.class).putExtra("device", device)).setup().get();
        // Waiting for the city label makes sure the profile has been loaded before the chart is
        // opened.
        waitUntil(() -> "北京".equals(((TextView) detail.findViewById(R.id.tv_local_label)).getText().toString()));
        detail.findViewById(R.id.gotoChartBtn).performClick();
        DeviceChartActivity chart = next(detail, DeviceChartActivity.class);
        ViewPager pager = (ViewPager) chart.findViewById(R.id.mviewpager);

        View day = page(chart, 0);
        // indoor: 50 in this hour and 0 in the 23 others; outdoor: 85 for 23 hours and 60 now
        waitUntil(() -> "50 0 2".equals(figures(day, R.id.tv_indoor_pm25_max, R.id.tv_indoor_pm25_min, R.id.tv_indoor_pm25_avg)));
        assertEquals("85 60 83", figures(day, R.id.tv_outdoor_pm25_max, R.id.tv_outdoor_pm25_min, R.id.tv_outdoor_pm25_avg));

        // The month radio button moves the pager to its second page.
        chart.findViewById(R.id.rbt_chart_month).performClick();
        assertEquals(1, pager.getCurrentItem());
        View month = page(chart, 1);
        // indoor: 50 today, 80 three days ago, 0 on the 28 other days; outdoor 85 for 29 days, 60 today
        waitUntil(() -> "80 0 4".equals(figures(month, R.id.tv_indoor_pm25_max, R.id.tv_indoor_pm25_min, R.id.tv_indoor_pm25_avg)));
        // Outdoor (29 × 85 + 60) / 30 = 2525 / 30 = 84.17, truncated to 84.
        assertEquals("85 60 84", figures(month, R.id.tv_outdoor_pm25_max, R.id.tv_outdoor_pm25_min, R.id.tv_outdoor_pm25_avg));

        // the day chart lays out its 24 rows 500 ms after it was given them: labels of the first
        // and last hour, the scale from 0 to 85, and the indoor line through every row
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Pm25LineChartView line = (Pm25LineChartView) day.findViewById(R.id.pm25LineChartView);
        // This first draw is discarded; only the second drawing is inspected.
        draw(line);
        // drawn again, as on any redraw: the same 24 rows
        ShadowCanvas drawn = draw(line);
        // Every string the canvas was asked to draw, scale values and hour labels alike.
        List<String> texts = texts(drawn);
        SimpleDateFormat hour = new SimpleDateFormat("HH:00");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("85", "0",
                hour.format(new Date(now - 23 * HOUR)), hour.format(new Date(now)))));
        // Path 6 is taken as the indoor line; for the 24 rows it holds 25 points.
        assertEquals(25, shadowOf(drawn.getDrawnPath(6)).getPoints().size());

        // new rows of a smaller range, with no carbon dioxide: the scale is theirs alone, and the
        // flat carbon dioxide line is drawn too
        List<Map<String, String>> rows = new ArrayList<>();
        // Two rows, at 10 and 20, with no carbon dioxide key at all.
        for (String pm25 : new String[]{"10", "20"}) {
            Map<String, String> row = new HashMap<>();
            row.put("date", "08:00");
            row.put("outPm25", pm25);
            row.put("indoorPm25", pm25);
            rows.add(row);
        }
        // setValue replaces the rows, and the same 500 ms layout delay applies again.
        line.setValue(rows);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        drawn = draw(line);
        // The scale now ends at 20, with nothing left over from the earlier 85.
        assertTrue(texts(drawn).toString(), texts(drawn).contains("20") && !texts(drawn).contains("85"));
        // Path 7 is the carbon dioxide line; the rows give it no values to span, yet none of its
        // points may get a NaN height.
        for (ShadowPath.Point point : shadowOf(drawn.getDrawnPath(7)).getPoints()) {
            assertFalse(Float.isNaN(point.getY()));
        }
    }

    @Test
    public void pickedAndCroppedHeadImageIsUploadedSavedAndShown() throws Exception {
        signUp("13600000002", "阿明");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after the tab tap lets the settings fragment attach and inflate before its view
        // is searched.
        main.findViewById(R.id.tab_rb_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings tab's head image, found through the fragment's tag; it is checked again at
        // the end.
        View settingsHead = main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_SETTINGS")
                .getView().findViewById(R.id.circleiv_head);
        settingsHead.performClick();
        UserSettingsActivity profile = next(main, UserSettingsActivity.class);

        profile.findViewById(R.id.settings_edit_img_btn).performClick();
        PopupWindow choices = shadowOf(app()).getLatestPopupWindow();
        // The photo choice in the popup asks for a picture through ACTION_PICK.
        choices.getContentView().findViewById(R.id.letme_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked picture's URI is handed on as the data of the crop request.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        // a crop that brings back no picture saves and uploads nothing
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", (Bitmap) null));
        // About 300 ms of idling, long enough for an upload to have shown its success toast.
        idle(30);
        assertFalse(ShadowToast.showedToast("上传成功"));
        // 100 by 80 differs from the 48 by 48 placeholder, so shows() can tell that the cropped
        // picture arrived.
        Bitmap cropped = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        ImageView head = (ImageView) profile.findViewById(R.id.circleiv_head);
        // Both heads must update: the profile screen's and the settings tab's below it.
        waitUntil(() -> shows(head, 100, 80) && shows((ImageView) settingsHead, 100, 80));
        Reply<ACObject> saved = new Reply<>();
        AC.accountMgr().getUserProfile(saved);
        // The saved userImage points at a file uploaded to the local cloud server.
        assertTrue(saved.get().getString("userImage").startsWith(cloud.url() + "/files/"));
    }

    /** Whether the view shows a picture of that size (the placeholder is 48 by 48). */
    private static boolean shows(ImageView view, int width, int height) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width
                && ((BitmapDrawable) d).getBitmap().getHeight() == height;
    }

    /**
     * Draws the view into a fresh bitmap of its own size, so the returned shadow records only this
     * one drawing's text and paths.
     */
    private static ShadowCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /**
     * Collects the drawn strings in drawing order.
     */
    private static List<String> texts(ShadowCanvas drawn) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** The root view of the chart page at position, as the pager made it. */
    private static View page(DeviceChartActivity chart, int position) {
        // The tag follows FragmentPagerAdapter's form, "android:switcher:" plus the pager id and
        // the position.
        return chart.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.mviewpager + ":" + position).getView();
    }

    /**
     * Joins the labels' texts with single spaces, e.g. "50 0 2" for max, min and average.
     */
    private static String figures(View page, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(s.length() > 0 ? " " : "").append(((TextView) page.findViewById(id)).getText());
        }
        return s.toString();
    }
}
