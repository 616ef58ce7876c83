/*
 * Runs a local provisioning exchange. startAbleLink checks its arguments and runs link on the
 * shared pool. link repeatedly sends a UDP hello with the Wi-Fi name, the password and its own
 * reply port, and collects device answers keyed by physicalDeviceId. The loop ends at the timeout,
 * on stopAbleLink, or after a second with no new device. The list then goes to the callback on the
 * main thread unless stop was requested. The stopped flag is shared by the caller's thread, the
 * worker and the main-thread delivery.
 */
package com.bradalin.cloudservice;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 配网：把手机所在 Wi-Fi 的名称和密码广播给等待配网的设备，收集应答的设备。
 * 广播发往系统属性 freshair.link（host:port）所指的地址，每 500 毫秒一次。
 */
public class ACDeviceActivator {
    /** 没有设置 freshair.link 时的配网地址（本机） */
    private static final String DEFAULT_LINK = "localhost:8191";
    /**
     * Interval between hello sends; answers are still read between sends.
     */
    private static final int RESEND_MS = 500;
    /** 最后一台新设备应答后再等多久就结束 */
    private static final int SETTLE_MS = 1000;

    private final Context context;
    /** 配网被停止后，它的结果不再回调 */
    private volatile boolean stopped;

    /** type 为配网方式；本机链路只有一种，各方式都走它 */
    public ACDeviceActivator(Context context, int type) {
        this.context = context;
    }

    /**
     * 手机当前连接的 Wi-Fi 名称，去掉引号；不知道时为空字符串
     */
    public String getSSID() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ssid = wifi.getConnectionInfo().getSSID();
        // An unknown network is reported through the UNKNOWN_SSID constant and becomes an empty
        // string.
        if (ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        // Strips one pair of surrounding quotes, so a quoted "Home" becomes Home; an unquoted
        // value is returned as is.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * 在 timeoutMs 毫秒内配网，回调应答的设备（没有设备应答时为空列表）
     */
    public void startAbleLink(final String ssid, final String password, final int timeoutMs,
                              final PayloadCallback<List<ACDeviceBind>> callback) {
        if (ACBaseManager.invalid(ssid.length() <= 0 || timeoutMs <= 0, callback)) {
            return;
        }
        // Reset so the same instance can run again after stopAbleLink.
        stopped = false;
        ACBaseManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<ACDeviceBind> found = link(ssid, password, timeoutMs);
                    ACBaseManager.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread, so a stop requested after link
                            // returned still suppresses the result.
                            if (!stopped) {
                                callback.success(found);
                            }
                        }
                    });
                } catch (IOException e) {
                    ACBaseManager.postError(callback, new ACException(ACException.NETWORK_ERROR, String.valueOf(e)));
                }
            }
        });
    }

    /**
     * 停止正在进行的配网
     */
    public void stopAbleLink() {
        stopped = true;
    }

    private List<ACDeviceBind> link(String ssid, String password, int timeoutMs) throws IOException {
        String link = System.getProperty("freshair.link", DEFAULT_LINK);
        // lastIndexOf splits at the final colon, so localhost:8191 gives host localhost and port
        // 8191.
        int colon = link.lastIndexOf(':');
        InetSocketAddress target = new InetSocketAddress(link.substring(0, colon),
                Integer.parseInt(link.substring(colon + 1)));
        Map<String, ACDeviceBind> found = new LinkedHashMap<String, ACDeviceBind>();
        // Binds an ephemeral port on the loopback address; that port is sent as replyPort, telling
        // devices where to answer.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        try {
            byte[] hello;
            try {
                hello = new JSONObject().put("ssid", ssid).put("password", password)
                        .put("replyPort", socket.getLocalPort()).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // The short receive timeout makes the loop recheck the stop, deadline and settle
            // conditions about every 100 ms.
            socket.setSoTimeout(100);
            long deadline = System.currentTimeMillis() + timeoutMs;
            long nextSend = 0;
            long lastNew = 0;
            byte[] buf = new byte[2048];
            while (true) {
                long now = System.currentTimeMillis();
                // Example: devices answering at 1200 ms and 1800 ms end the loop near 2800 ms,
                // before a 10000 ms deadline; with no answers, lastNew stays 0 and only the
                // deadline or a stop ends it.
                if (stopped || now >= deadline || (lastNew > 0 && now - lastNew >= SETTLE_MS)) {
                    break;
                }
                if (now >= nextSend) {
                    socket.send(new DatagramPacket(hello, hello.length, target));
                    nextSend = now + RESEND_MS;
                }
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    // A timeout only means no packet yet, so the loop returns to the checks and
                    // may resend.
                    continue;
                }
                try {
                    JSONObject answer = new JSONObject(new String(packet.getData(), 0, packet.getLength(),
                            StandardCharsets.UTF_8));
                    String physicalDeviceId = answer.getString("physicalDeviceId");
                    // Repeat answers from a known device are ignored and do not extend the settle
                    // window.
                    if (!found.containsKey(physicalDeviceId)) {
                        found.put(physicalDeviceId, new ACDeviceBind(physicalDeviceId, answer.optLong("subDomainId")));
                        lastNew = System.currentTimeMillis();
                    }
                } catch (JSONException e) {
                    // 不是设备的应答，忽略
                }
            }
        } finally {
            socket.close();
        }
        // The LinkedHashMap keeps devices in the order of their first answer.
        return new ArrayList<ACDeviceBind>(found.values());
    }
}
