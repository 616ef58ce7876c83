/*
 * Drives the device-adding screens end to end under Robolectric, against the cloud and purifier
 * objects that DeviceTestBase provides. Each test signs up an account first. It then either walks
 * SelectAddDeviceType, AddDevice and AddDeviceWifi through their buttons and types Wi-Fi details
 * so a listening purifier gets linked, or passes a share code through the scanner screen back into
 * SelectAddDeviceTypeActivity. listen must run before startLink, so the purifier already waits on
 * its loopback port when the link starts. Outcomes are read from toasts, started intents, visible
 * fragments and the cloud's own device listing.
 */
package com.normenix.freshair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACUserDevice;
import com.normenix.freshair.activity.AddDeviceActivity;
import com.normenix.freshair.activity.AddDeviceWifiActivity;
import com.normenix.freshair.activity.SelectAddDeviceTypeActivity;
import com.normenix.freshair.activity.SetDeviceActivity;
import com.zxing.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.PurifierStandIn;

/** A purifier is linked over Wi-Fi, named and bound; a scanned share code binds it. */
public class AddDeviceJobsTest extends DeviceTestBase {

    // ---- add a device over Wi-Fi ----

    @Test
    public void linkedPurifierIsNamedBoundAndSetUp() throws Exception {
        signUp("13800000001", "Alice");
        // Added through the cloud without binding, so linking can offer it;
        // alreadyBoundPurifierIsNotOffered uses purifier(...) instead and gets nothing offered.
        PurifierStandIn purifier = cloud.devices().addPurifier("PUR-NEW", true, true, true);
        listen(purifier);

        AddDeviceWifiActivity wifi = openWifiScreen();
        startLink(wifi);
        waitUntil(() -> nameFragmentShown(wifi));
        // The SSID typed in startLink arrived at the purifier, so the Wi-Fi details travelled over
        // the link.
        assertEquals("HomeWifi", purifier.ssid());

        // With the name field still empty, Finish is refused with the hint toast and no screen is
        // started.
        click(wifi, R.id.finishBtn);
        assertEquals(wifi.getString(R.string.device_name_input_hint), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wifi).peekNextStartedActivity());

        ((TextView) wifi.findViewById(R.id.device_name_input)).setText("新风机");
        click(wifi, R.id.finishBtn);
        // Binding answers asynchronously, so the next screen exists only after the looper has
        // delivered the cloud's reply.
        waitUntil(() -> shadowOf(wifi).peekNextStartedActivity() != null);
        SetDeviceActivity set = next(wifi, SetDeviceActivity.class);
        assertEquals(purifier.deviceId(), set.device.getDeviceId());
        assertEquals("新风机", set.device.getName());
        // The Wi-Fi screen finishes itself, so going back from SetDeviceActivity does not land on
        // it again.
        assertTrue(wifi.isFinishing());

        // The cloud's own listing confirms the bind was stored under the typed name; get(0) relies
        // on this account owning just the new purifier.
        Reply<List<ACUserDevice>> devices = new Reply<>();
        AC.bindMgr().listDevices(devices);
        assertEquals("新风机", devices.get().get(0).getName());
    }

    @Test
    public void alreadyBoundPurifierIsNotOffered() throws Exception {
        signUp("13800000001", "Alice");
        // purifier(...) already binds this one to the account, so the link has nothing new to
        // offer.
        listen(purifier("PUR-OLD", "客厅"));

        AddDeviceWifiActivity wifi = openWifiScreen();
        startLink(wifi);
        String none = wifi.getString(R.string.not_find_device);
        // Ends with the not_find_device toast, and the name fragment never appears.
        waitUntil(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(nameFragmentShown(wifi));
    }

    @Test
    public void leavingWhileLinkingStopsTheLinkAndTheCountdown() throws Exception {
        signUp("13800000001", "Alice");
        listen(cloud.devices().addPurifier("PUR-NEW", true, true, true));
        // Built through a controller rather than next(), so the test can drive the lifecycle down
        // to destroy while the link is running.
        ActivityController<AddDeviceWifiActivity> controller = Robolectric.buildActivity(AddDeviceWifiActivity.class).setup();
        AddDeviceWifiActivity wifi = controller.get();
        startLink(wifi);
        click(wifi, R.id.win_left_icon);
        controller.pause().stop().destroy();
        // The tip text at the moment of destruction; any later countdown update would change it.
        String shown = text(wifi, R.id.tv_scan_device_tip);
        // the purifier has answered, and the link would end a second later
        for (int i = 0; i < 200; i++) {
            // About two seconds in 200 steps of 10 ms, advancing both the looper's clock and real
            // time, so background answers and posted countdown ticks both get their chance to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // An unchanged tip shows that nothing from the link or the countdown touched the destroyed
        // screen.
        assertEquals(shown, text(wifi, R.id.tv_scan_device_tip));
    }

    // ---- bind by scanning a share code ----

    @Test
    public void scannedShareCodeBindsDeviceForSecondAccount() throws Exception {
        signUp("13800000001", "Alice");
        PurifierStandIn purifier = purifier("PUR-HALL", "客厅");
        Reply<String> code = new Reply<>();
        // The first account asks the cloud for a share code of its purifier, under subdomain
        // "100".
        AC.bindMgr().getShareCode("100", purifier.deviceId(), code);
        String shareCode = code.get();
        // The second sign-up replaces the signed-in account, so the scan below binds for it.
        signUp("13800000002", "Bob");

        SelectAddDeviceTypeActivity select = scan(shareCode);
        // The selection screen finishes only after the bind has succeeded.
        waitUntil(select::isFinishing);
        Reply<List<ACUserDevice>> devices = new Reply<>();
        AC.bindMgr().listDevices(devices);
        // The purifier now appears in the second account's listing.
        assertEquals(purifier.deviceId(), devices.get().get(0).getDeviceId());
        // A successful bind also sends the refreshDeviceListAction broadcast, and it is the first
        // broadcast of the test.
        assertEquals("refreshDeviceListAction", shadowOf(app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void badShareCodeShowsItsError() throws Exception {
        signUp("13800000002", "Bob");
        SelectAddDeviceTypeActivity select = scan("NOSUCH");
        // An unknown code brings the cloud's error message with its code into a toast.
        waitUntil(() -> "分享码不存在 - 错误代码：3815".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the selection screen stays open for another try.
        assertFalse(select.isFinishing());
    }

    /** Taps the scan entry, types the code into the scanner stand-in and hands its result back. */
    private static SelectAddDeviceTypeActivity scan(String text) {
        SelectAddDeviceTypeActivity select = Robolectric.buildActivity(SelectAddDeviceTypeActivity.class).setup().get();
        click(select, R.id.add_device_scan_btn);
        // Peeked before next() consumes it, because receiveResult must be given the very intent
        // that started the scanner.
        Intent request = shadowOf(select).peekNextStartedActivity();
        CaptureActivity capture = next(select, CaptureActivity.class);
        // The scanner's layout is reached by position: the first child of the content root,
        // holding the text field at index 0 and the confirm button at index 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(text);
        root.getChildAt(1).performClick();
        // The confirm button sets the scanner's result and finishes it.
        assertTrue(capture.isFinishing());
        // Hands the scanner's result code and intent back to the selection screen, as the system
        // would on return.
        shadowOf(select).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return select;
    }

    /** Lets the purifier wait for the activator's link on a free loopback port. */
    private static void listen(PurifierStandIn purifier) {
        // Port 0 asks for any free loopback port, so parallel runs do not collide; the property is
        // set before waitForLink so it is in place once the purifier starts listening.
        System.setProperty("freshair.link", "localhost:0");
        purifier.waitForLink();
    }

    /** SelectAddDeviceType -> AddDevice -> AddDeviceWifi through their buttons. */
    private static AddDeviceWifiActivity openWifiScreen() {
        SelectAddDeviceTypeActivity select = Robolectric.buildActivity(SelectAddDeviceTypeActivity.class).setup().get();
        click(select, R.id.add_device_btn);
        AddDeviceActivity add = next(select, AddDeviceActivity.class);
        click(add, R.id.add_device_wifi_btn);
        return next(add, AddDeviceWifiActivity.class);
    }

    /**
     * Fills in SSID and password, then taps the button that starts linking.
     */
    private static void startLink(AddDeviceWifiActivity wifi) {
        ((TextView) wifi.findViewById(R.id.ssid_input)).setText("HomeWifi");
        ((TextView) wifi.findViewById(R.id.wifi_inputpwd)).setText("pw123456");
        click(wifi, R.id.add_device_wifi_btn);
    }

    /**
     * The name fragment is part of the Wi-Fi screen from the start, so visibility, not presence,
     * tells whether a new device was found.
     */
    private static boolean nameFragmentShown(AddDeviceWifiActivity wifi) {
        return wifi.getSupportFragmentManager().findFragmentById(R.id.setDeviceNameFragment).isVisible();
    }

}
