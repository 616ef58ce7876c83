package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a fresh-air purifier (a device, not the real one), made by a run or a test through
 * {@link Devices#addPurifier}. It joins the network when it hears the activator's link (or when
 * told to), registers with the cloud stand-in and comes online. It applies the frames the cloud
 * relays: 0x54 (bytes 0 power, 1 mode, 2 wind 1..20, 3 pressure 0..3, 4 timing, 5 lock, 6 ion,
 * 7 UV, 8 reminder), 0x55 (two periods of start hour, start minute, end hour, end minute) and 0x56
 * (outdoor PM2.5, low byte first), answers each with its state, and reports a status row after
 * 0x54 and a timing row after 0x55. Readings, warnings and the online state are set through its
 * calls; while offline its readings and warnings do not reach the cloud.
 */
public class PurifierStandIn {
    private static final String[] STATUS_KEYS = {"deviceOnOff", "workModel", "windQuantity", "indoorPA",
            "timingOnOff", "savingOnOff", "ionOnOff", "uvOnOff", "warmOnOff"};
    private static final String[] TIMING_KEYS = {"start_h_1", "start_m_1", "end_h_1", "end_m_1",
            "start_h_2", "start_m_2", "end_h_2", "end_m_2"};

    private final Devices cloud;
    private final String physicalId;
    private final JSONObject version = new JSONObject();
    /** Power off, clean mode, wind 1, pressure 0, every switch off. */
    private final byte[] status = {0, 0, 1, 0, 0, 0, 0, 0, 0};
    private final byte[] timing = new byte[8];
    private final Map<Integer, byte[]> lastFrames = new ConcurrentHashMap<Integer, byte[]>();
    private volatile int outdoorPm25;
    private volatile long deviceId;
    private volatile boolean online;
    private volatile String ssid;

    PurifierStandIn(Devices cloud, String physicalId, boolean ionEnabled, boolean uvEnabled, boolean warmEnabled) {
        this.cloud = cloud;
        this.physicalId = physicalId;
        try {
            version.put("ionEnabled", ionEnabled ? 1 : 0).put("uvEnabled", uvEnabled ? 1 : 0)
                    .put("warmEnabled", warmEnabled ? 1 : 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String physicalId() {
        return physicalId;
    }

    /** The id the cloud gave it when it registered, 0 before. */
    public long deviceId() {
        return deviceId;
    }

    /** The Wi-Fi name it heard in the last link, null before. */
    public String ssid() {
        return ssid;
    }

    public boolean isOnline() {
        return online;
    }

    /** The outdoor PM2.5 of the last 0x56 frame. */
    public int outdoorPm25() {
        return outdoorPm25;
    }

    /** A copy of the last frame with this code that reached it, null if none did. */
    public byte[] lastFrame(int code) {
        byte[] frame = lastFrames.get(code);
        return frame == null ? null : frame.clone();
    }

    /** Waits for the activator's link; on hearing it, joins and answers. */
    public void waitForLink() {
        cloud.waitForLink(this);
    }

    /** Joins the network as after a link: registers with the cloud (once) and comes online. */
    public void join() {
        synchronized (cloud) {
            deviceId = cloud.register(this, version);
            setOnline(true);
        }
    }

    /** Goes offline or back online; coming online it reports its status. */
    public void setOnline(boolean on) {
        synchronized (cloud) {
            online = on;
            if (connected()) {
                reportStatus();
            }
        }
    }

    /** Takes sensor readings now. */
    public void setReadings(int inDoorPm25, int co2, int tvos, int inDoorTemperature) {
        setReadings(System.currentTimeMillis(), inDoorPm25, co2, tvos, inDoorTemperature);
    }

    /** Takes sensor readings at the given time (ms); tvos is in hundredths of mg/m³. */
    public void setReadings(long time, int inDoorPm25, int co2, int tvos, int inDoorTemperature) {
        try {
            JSONObject row = new JSONObject().put("inDoorPm25", inDoorPm25).put("co2", co2)
                    .put("tvos", tvos).put("inDoorTemperature", inDoorTemperature);
            if (connected()) {
                cloud.reading(deviceId, time, row);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Raises a warning now. */
    public void raiseWarning(int errorCode, String errorMsg) {
        if (connected()) {
            cloud.warning(deviceId, System.currentTimeMillis(), errorCode, errorMsg);
        }
    }

    private boolean connected() {
        return online && deviceId != 0;
    }

    /** Hears a link datagram {ssid, password, replyPort}: joins and answers to replyPort. */
    void heardLink(JSONObject link, InetAddress from) throws IOException, JSONException {
        ssid = link.optString("ssid");
        join();
        byte[] answer = new JSONObject().put("physicalDeviceId", physicalId)
                .put("subDomainId", Devices.SUB_DOMAIN_ID).toString().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(answer, answer.length, from, link.getInt("replyPort")));
        }
    }

    /** Applies a frame the cloud relays and returns the answer frame, null for an unknown code. */
    byte[] apply(int code, byte[] frame) {
        synchronized (cloud) {
            lastFrames.put(code, frame.clone());
            if (code == 0x54) {
                System.arraycopy(frame, 0, status, 0, Math.min(frame.length, status.length));
                reportStatus();
                return status.clone();
            }
            if (code == 0x55) {
                System.arraycopy(frame, 0, timing, 0, Math.min(frame.length, timing.length));
                cloud.report(deviceId, Devices.TIMING, row(TIMING_KEYS, timing));
                return timing.clone();
            }
            if (code == 0x56) {
                outdoorPm25 = (frame[0] & 0xff) | (frame[1] & 0xff) << 8;
                return frame.clone();
            }
            return null;
        }
    }

    private void reportStatus() {
        cloud.report(deviceId, Devices.STATUS, row(STATUS_KEYS, status));
    }

    private static JSONObject row(String[] keys, byte[] bytes) {
        JSONObject row = new JSONObject();
        try {
            for (int i = 0; i < keys.length; i++) {
                row.put(keys[i], bytes[i] & 0xff);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return row;
    }
}
