/*
 * Keeps purifiers, homes, rooms and share codes in memory and answers the cloud client's zc-bind
 * and freshair messages from them. Every handler registered through on runs under this object's
 * lock, which is the same lock that register, report, reading and warning take when purifiers push
 * their rows. Only register adds a device to the map, so bind and freshair calls that name a
 * physical id it never registered fail with 3802. Share codes are random base-36 strings that are
 * refused once their stored expiry has passed.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the device side of the cloud (not the real cloud): purifiers registered with it,
 * bindings and sharing, the relay of frames to purifiers, the "freshair" service answered from
 * the rows the purifiers report, the activator's link listener and the homes and rooms of
 * "zc-bind". Everything is kept in memory. Messages and fields are those the cloud client
 * (com.bradalin) sends; the freshair service:
 * <ul>
 * <li>queryListData {deviceIds "5,7,9"} -> actionData [row per device]; a row holds deviceId,
 * the last sensor row (inDoorPm25, co2, tvos, inDoorTemperature) and the status row
 * (deviceOnOff, workModel, windQuantity, indoorPA, timingOnOff, savingOnOff, ionOnOff, uvOnOff,
 * warmOnOff)</li>
 * <li>queryDeviceDetailData {deviceId} -> actionData row</li>
 * <li>queryDeviceVersionListData {deviceId} -> actionData {ionEnabled, uvEnabled, warmEnabled}</li>
 * <li>queryDeviceTimingData {deviceId} -> actionData {start_h_1 .. end_m_2} of the last 0x55</li>
 * <li>queryCompanyListData {} -> actionData [{id, name}] from companies.txt</li>
 * <li>updateDeviceCompanyData {deviceId, companyId, companyName, deviceName} -> the stored row</li>
 * <li>queryDeviceWarningListData {deviceIds} -> [{time, errorCode, errorMsg, deviceName}]</li>
 * <li>queryChartForDayListData / queryChartForMonthListData {deviceId} -> [{time yyyyMMddHH /
 * yyyyMMdd, avgIndoorPm25, avgCo2}] over the readings of the last 24 hours / 30 days</li>
 * </ul>
 */
public class Devices {
    static final String SUB_DOMAIN = "100";
    static final long SUB_DOMAIN_ID = 100;
    static final String STATUS = "freshair_status_data";
    static final String SENSOR = "freshair_sensor_data";
    static final String TIMING = "freshair_timing_data";
    private static final long CODE_SECONDS = 300;
    private static final long HOUR = 3600 * 1000L;

    private final CloudStandIn cloud;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Device> devices = new LinkedHashMap<Long, Device>();
    private final Map<Long, Home> homes = new LinkedHashMap<Long, Home>();
    private final Map<String, Code> codes = new HashMap<String, Code>();
    private final List<PurifierStandIn> waiting = new ArrayList<PurifierStandIn>();
    private final JSONArray companies = new JSONArray();
    private long nextId = 1;
    private DatagramSocket link;

    /** A registered purifier as the cloud keeps it. */
    private static class Device {
        long id;
        PurifierStandIn purifier;
        String aesKey;
        long owner;
        String name = "";
        List<Long> users = new ArrayList<Long>();
        JSONObject profile = new JSONObject();
        JSONObject company;
        /** The last reported row of each table, and the feature flags under "version". */
        Map<String, JSONObject> rows = new HashMap<String, JSONObject>();
        /** time, inDoorPm25, co2 of each reading. */
        List<long[]> readings = new ArrayList<long[]>();
        List<JSONObject> warnings = new ArrayList<JSONObject>();
    }

    private static class Home {
        long id;
        long owner;
        String name;
        List<Long> members = new ArrayList<Long>();
        List<Long> devices = new ArrayList<Long>();
        Map<Long, Room> rooms = new LinkedHashMap<Long, Room>();
    }

    private static class Room {
        long id;
        long owner;
        String name;
        List<Long> devices = new ArrayList<Long>();
    }

    /** A share code of a device or, with home set, of a home. */
    private static class Code {
        long target;
        boolean home;
        long expires;
    }

    /** The body of one message, run under the lock for the logged-in caller. */
    private interface Op {
        JSONObject run(long user, JSONObject body) throws CloudError, JSONException;
    }

    public Devices(CloudStandIn cloud) {
        this.cloud = cloud;
        loadCompanies();
        bindCalls();
        serviceCalls();
        homeCalls();
    }

    /** Makes a purifier with its physical id and feature flags; it joins when linked or told. */
    public PurifierStandIn addPurifier(String physicalId, boolean ionEnabled, boolean uvEnabled,
                                       boolean warmEnabled) {
        return new PurifierStandIn(this, physicalId, ionEnabled, uvEnabled, warmEnabled);
    }

    /** Closes the link listener. */
    synchronized void stop() {
        if (link != null) {
            link.close();
            link = null;
        }
    }

    private void on(String service, String name, final Op op) {
        cloud.handle(service, name, c -> {
            long user = c.user();
            synchronized (Devices.this) {
                try {
                    return op.run(user, c.body);
                } catch (NumberFormatException e) {
                    throw new CloudError(3002, "请求参数不合法: " + e.getMessage());
                }
            }
        });
    }

    // ---- bindings and sharing ----

    private void bindCalls() {
        on("zc-bind", "listDevices", (user, b) -> {
            JSONArray list = new JSONArray();
            for (Device d : devices.values()) {
                if (d.owner != 0 && (d.owner == user || d.users.contains(user))) {
                    list.put(json(d));
                }
            }
            return new JSONObject().put("devices", list);
        });
        on("zc-bind", "bindDevice", (user, b) -> {
            Device d = byPhysical(b.getString("physicalDeviceId"));
            if (d.owner != 0) {
                throw new CloudError(3811, "设备已绑定");
            }
            d.owner = user;
            d.name = b.optString("name");
            return new JSONObject().put("device", json(d));
        });
        on("zc-bind", "isDeviceBound", (user, b) ->
                new JSONObject().put("isBound", byPhysical(b.getString("physicalDeviceId")).owner != 0));
        on("zc-bind", "isDeviceOnline", (user, b) ->
                new JSONObject().put("isOnline", device(b).purifier.isOnline()));
        on("zc-bind", "unbindDevice", (user, b) -> {
            Device d = owned(b, user);
            d.owner = 0;
            d.name = "";
            d.users.clear();
            d.profile = new JSONObject();
            d.company = null;
            codes.values().removeIf(c -> !c.home && c.target == d.id);
            for (Home h : homes.values()) {
                dropFromHome(h, d.id);
            }
            return new JSONObject();
        });
        on("zc-bind", "changeName", (user, b) -> {
            device(b).name = b.getString("name");
            return new JSONObject();
        });
        on("zc-bind", "getDeviceProfile", (user, b) -> new JSONObject().put("profile", device(b).profile));
        on("zc-bind", "setDeviceProfile", (user, b) -> {
            merge(device(b).profile, b.getJSONObject("profile"));
            return new JSONObject();
        });
        on("zc-bind", "getShareCode", (user, b) ->
                new JSONObject().put("shareCode", newCode(device(b).id, false, CODE_SECONDS)));
        on("zc-bind", "bindDeviceWithShareCode", (user, b) -> {
            Device d = devices.get(code(b.getString("shareCode"), false));
            if (d == null || d.owner == 0) {
                throw new CloudError(3815, "分享码不存在");
            }
            share(d, user);
            return new JSONObject().put("device", json(d));
        });
        on("zc-bind", "bindDeviceWithUser", (user, b) -> {
            Device d = device(b);
            long other = cloud.userIdOf(b.getString("account"));
            if (other == 0) {
                throw new CloudError(3501, "帐号不存在");
            }
            share(d, other);
            return new JSONObject();
        });
        on("zc-bind", "listUsers", (user, b) -> {
            Device d = device(b);
            JSONArray list = new JSONArray();
            if (d.owner != 0) {
                list.put(user(d.owner, 1));
            }
            for (long u : d.users) {
                list.put(user(u, 0));
            }
            return new JSONObject().put("users", list);
        });
        on("zc-bind", "unbindDeviceWithUser", (user, b) -> {
            Device d = owned(b, user);
            if (!d.users.remove(b.getLong("userId"))) {
                throw new CloudError(3812, "设备未绑定");
            }
            return new JSONObject();
        });
        on("zc-bind", "sendToDevice", (user, b) -> {
            Device d = byPhysical(b.getString("physicalDeviceId"));
            if (!d.purifier.isOnline()) {
                throw new CloudError(3807, "设备不在线");
            }
            JSONArray in = b.getJSONArray("payload");
            byte[] frame = new byte[in.length()];
            for (int i = 0; i < frame.length; i++) {
                frame[i] = (byte) in.getInt(i);
            }
            int code = b.getInt("msgCode");
            byte[] answer = d.purifier.apply(code, frame);
            if (answer == null) {
                throw new CloudError(3801, "设备消息码非法");
            }
            JSONArray out = new JSONArray();
            for (byte x : answer) {
                out.put(x & 0xff);
            }
            return new JSONObject().put("msgCode", code).put("payload", out);
        });
    }

    private void share(Device d, long user) {
        if (d.owner != user && !d.users.contains(user)) {
            d.users.add(user);
        }
    }

    private JSONObject user(long id, int type) throws JSONException {
        return new JSONObject().put("userId", id).put("name", cloud.nameOf(id))
                .put("phone", cloud.phoneOf(id)).put("userType", type);
    }

    // ---- the freshair service ----

    private void serviceCalls() {
        on("freshair", "queryListData", (user, b) -> {
            JSONArray list = new JSONArray();
            for (Device d : listed(b)) {
                list.put(dataRow(d));
            }
            return action(list);
        });
        on("freshair", "queryDeviceDetailData", (user, b) -> action(dataRow(device(b))));
        on("freshair", "queryDeviceVersionListData", (user, b) -> action(row(device(b), "version")));
        on("freshair", "queryDeviceTimingData", (user, b) -> action(row(device(b), TIMING)));
        on("freshair", "queryCompanyListData", (user, b) -> action(companies));
        on("freshair", "updateDeviceCompanyData", (user, b) -> {
            Device d = device(b);
            d.company = new JSONObject().put("deviceId", d.id).put("companyId", b.getLong("companyId"))
                    .put("companyName", b.getString("companyName")).put("deviceName", b.optString("deviceName"));
            return action(d.company);
        });
        on("freshair", "queryDeviceWarningListData", (user, b) -> {
            JSONArray list = new JSONArray();
            for (Device d : listed(b)) {
                for (int i = d.warnings.size() - 1; i >= 0; i--) {
                    list.put(merge(new JSONObject(), d.warnings.get(i)).put("deviceName", d.name));
                }
            }
            return action(list);
        });
        on("freshair", "queryChartForDayListData", (user, b) -> action(chart(device(b), "yyyyMMddHH", 24 * HOUR)));
        on("freshair", "queryChartForMonthListData", (user, b) -> action(chart(device(b), "yyyyMMdd", 30 * 24 * HOUR)));
    }

    /** The known devices among the body's deviceIds, e.g. "5,7,9". */
    private List<Device> listed(JSONObject b) {
        List<Device> list = new ArrayList<Device>();
        for (String id : b.optString("deviceIds").split(",")) {
            Device d = id.trim().isEmpty() ? null : devices.get(Long.parseLong(id.trim()));
            if (d != null) {
                list.add(d);
            }
        }
        return list;
    }

    private static JSONObject action(Object data) throws JSONException {
        return new JSONObject().put("actionData", data);
    }

    private JSONObject row(Device d, String table) throws JSONException {
        JSONObject row = new JSONObject().put("deviceId", d.id);
        return d.rows.containsKey(table) ? merge(row, d.rows.get(table)) : row;
    }

    private JSONObject dataRow(Device d) throws JSONException {
        return merge(row(d, SENSOR), row(d, STATUS));
    }

    /** Averages of the readings since window ago, per hour or day as pattern formats the time. */
    private JSONArray chart(Device d, String pattern, long window) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        long since = System.currentTimeMillis() - window;
        Map<String, long[]> sums = new TreeMap<String, long[]>();
        for (long[] r : d.readings) {
            if (r[0] >= since) {
                long[] s = sums.computeIfAbsent(format.format(new Date(r[0])), k -> new long[3]);
                s[0]++;
                s[1] += r[1];
                s[2] += r[2];
            }
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, long[]> e : sums.entrySet()) {
            long[] s = e.getValue();
            list.put(new JSONObject().put("time", e.getKey()).put("avgIndoorPm25", s[1] / s[0])
                    .put("avgCo2", s[2] / s[0]));
        }
        return list;
    }

    private void loadCompanies() {
        InputStream in = Devices.class.getResourceAsStream("companies.txt");
        if (in == null) {
            throw new IllegalStateException("companies.txt missing beside standin.Devices");
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] f = line.split("\t");
                if (!line.startsWith("#") && f.length == 2) {
                    companies.put(new JSONObject().put("id", Long.parseLong(f[0].trim())).put("name", f[1].trim()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- homes and rooms ----

    private void homeCalls() {
        on("zc-bind", "createHome", (user, b) -> {
            Home h = new Home();
            h.id = nextId++;
            h.owner = user;
            h.name = b.getString("name");
            homes.put(h.id, h);
            return new JSONObject().put("home", json(h));
        });
        on("zc-bind", "deleteHome", (user, b) -> {
            Home h = ownedHome(b, user);
            homes.remove(h.id);
            codes.values().removeIf(c -> c.home && c.target == h.id);
            return new JSONObject();
        });
        on("zc-bind", "createRoom", (user, b) -> {
            Home h = home(b, user);
            Room r = new Room();
            r.id = nextId++;
            r.owner = user;
            r.name = b.getString("name");
            h.rooms.put(r.id, r);
            return new JSONObject().put("room", json(h, r));
        });
        on("zc-bind", "deleteRoom", (user, b) -> {
            Home h = home(b, user);
            h.rooms.remove(room(h, b).id);
            return new JSONObject();
        });
        on("zc-bind", "addDeviceToHome", (user, b) -> {
            Home h = home(b, user);
            Device d;
            if (b.has("physicalDeviceId")) {
                d = byPhysical(b.getString("physicalDeviceId"));
                if (d.owner == 0) {
                    d.owner = user;
                } else if (d.owner != user && !d.users.contains(user)) {
                    throw new CloudError(3811, "设备已绑定");
                }
            } else {
                d = device(b);
            }
            if (!b.optString("name").isEmpty()) {
                d.name = b.getString("name");
            }
            if (!h.devices.contains(d.id)) {
                h.devices.add(d.id);
            }
            return new JSONObject().put("device", json(d));
        });
        on("zc-bind", "deleteDeviceFromHome", (user, b) -> {
            Home h = home(b, user);
            if (!dropFromHome(h, b.getLong("deviceId"))) {
                throw new CloudError(3802, "设备不存在");
            }
            return new JSONObject();
        });
        on("zc-bind", "moveDeviceToRoom", (user, b) -> {
            Home h = home(b, user);
            Room r = room(h, b);
            long id = b.getLong("deviceId");
            if (!h.devices.contains(id)) {
                throw new CloudError(3802, "设备不存在");
            }
            for (Room other : h.rooms.values()) {
                other.devices.remove(id);
            }
            r.devices.add(id);
            return new JSONObject();
        });
        on("zc-bind", "removeDeviceFromRoom", (user, b) -> {
            Home h = home(b, user);
            if (!room(h, b).devices.remove(b.getLong("deviceId"))) {
                throw new CloudError(3802, "设备不存在");
            }
            return new JSONObject();
        });
        on("zc-bind", "getHomeShareCode", (user, b) -> {
            long seconds = b.optLong("timeout", CODE_SECONDS);
            return new JSONObject().put("shareCode", newCode(home(b, user).id, true, seconds));
        });
        on("zc-bind", "joinHomeWithShareCode", (user, b) -> {
            Home h = homes.get(code(b.getString("shareCode"), true));
            if (h == null) {
                throw new CloudError(3815, "分享码不存在");
            }
            if (h.owner != user && !h.members.contains(user)) {
                h.members.add(user);
            }
            return new JSONObject().put("home", json(h));
        });
        on("zc-bind", "addUserToHome", (user, b) -> {
            Home h = home(b, user);
            long other = cloud.userIdOf(b.getString("account"));
            if (other == 0) {
                throw new CloudError(3501, "帐号不存在");
            }
            if (h.owner == other || h.members.contains(other)) {
                throw new CloudError(3605, "成员已存在");
            }
            h.members.add(other);
            return new JSONObject();
        });
        on("zc-bind", "removeUserFromHome", (user, b) -> {
            Home h = home(b, user);
            long other = b.getLong("userId");
            if (h.owner != user && other != user) {
                throw new CloudError(3005, "请求没有权限");
            }
            if (!h.members.remove(other)) {
                throw new CloudError(3604, "成员不存在");
            }
            return new JSONObject();
        });
        on("zc-bind", "listHomes", (user, b) -> {
            JSONArray list = new JSONArray();
            for (Home h : homes.values()) {
                if (h.owner == user || h.members.contains(user)) {
                    list.put(json(h));
                }
            }
            return new JSONObject().put("homes", list);
        });
        on("zc-bind", "listRooms", (user, b) -> {
            Home h = home(b, user);
            JSONArray list = new JSONArray();
            for (Room r : h.rooms.values()) {
                list.put(json(h, r));
            }
            return new JSONObject().put("rooms", list);
        });
        on("zc-bind", "listHomeDevices", (user, b) -> devicesOf(home(b, user).devices));
        on("zc-bind", "listRoomDevices", (user, b) -> {
            Home h = home(b, user);
            return devicesOf(room(h, b).devices);
        });
        on("zc-bind", "listHomeUsers", (user, b) -> {
            Home h = home(b, user);
            JSONArray list = new JSONArray().put(homeUser(h, h.owner, 1));
            for (long u : h.members) {
                list.put(homeUser(h, u, 0));
            }
            return new JSONObject().put("users", list);
        });
        on("zc-bind", "changeHomeName", (user, b) -> {
            home(b, user).name = b.getString("name");
            return new JSONObject();
        });
        on("zc-bind", "changeRoomName", (user, b) -> {
            Home h = home(b, user);
            room(h, b).name = b.getString("name");
            return new JSONObject();
        });
    }

    private Home home(JSONObject b, long user) throws CloudError, JSONException {
        Home h = homes.get(b.getLong("homeId"));
        if (h == null || (h.owner != user && !h.members.contains(user))) {
            throw new CloudError(3601, "分组不存在");
        }
        return h;
    }

    private Home ownedHome(JSONObject b, long user) throws CloudError, JSONException {
        Home h = home(b, user);
        if (h.owner != user) {
            throw new CloudError(3005, "请求没有权限");
        }
        return h;
    }

    private Room room(Home h, JSONObject b) throws CloudError, JSONException {
        Room r = h.rooms.get(b.getLong("roomId"));
        if (r == null) {
            throw new CloudError(3601, "分组不存在");
        }
        return r;
    }

    private boolean dropFromHome(Home h, long deviceId) {
        for (Room r : h.rooms.values()) {
            r.devices.remove(deviceId);
        }
        return h.devices.remove(deviceId);
    }

    private JSONObject devicesOf(List<Long> ids) throws JSONException {
        JSONArray list = new JSONArray();
        for (long id : ids) {
            list.put(json(devices.get(id)));
        }
        return new JSONObject().put("devices", list);
    }

    private JSONObject homeUser(Home h, long id, int type) throws JSONException {
        return new JSONObject().put("userId", id).put("homeId", h.id).put("userType", type)
                .put("phone", cloud.phoneOf(id)).put("email", "").put("nickName", cloud.nameOf(id));
    }

    private static JSONObject json(Home h) throws JSONException {
        return new JSONObject().put("homeId", h.id).put("owner", h.owner).put("name", h.name);
    }

    private static JSONObject json(Home h, Room r) throws JSONException {
        return new JSONObject().put("homeId", h.id).put("roomId", r.id).put("owner", r.owner).put("name", r.name);
    }

    // ---- shared helpers ----

    private JSONObject json(Device d) throws JSONException {
        return new JSONObject().put("deviceId", d.id).put("owner", d.owner).put("name", d.name)
                .put("subDomainId", SUB_DOMAIN_ID).put("subDomainName", SUB_DOMAIN)
                .put("physicalDeviceId", d.purifier.physicalId()).put("aesKey", d.aesKey)
                .put("gatewayDeviceId", 0).put("rootId", d.owner).put("status", d.purifier.isOnline() ? 1 : 0);
    }

    private Device device(JSONObject b) throws CloudError, JSONException {
        Device d = devices.get(b.getLong("deviceId"));
        if (d == null) {
            throw new CloudError(3802, "设备不存在");
        }
        return d;
    }

    private Device byPhysical(String physicalId) throws CloudError {
        for (Device d : devices.values()) {
            if (d.purifier.physicalId().equals(physicalId)) {
                return d;
            }
        }
        throw new CloudError(3802, "设备不存在");
    }

    private Device owned(JSONObject b, long user) throws CloudError, JSONException {
        Device d = device(b);
        if (d.owner != user) {
            throw new CloudError(3821, "管理员不匹配");
        }
        return d;
    }

    private String newCode(long target, boolean home, long seconds) {
        String code;
        do {
            code = Long.toString(Math.abs(random.nextLong()) % 2176782336L, 36).toUpperCase();
        } while (codes.containsKey(code));
        Code c = new Code();
        c.target = target;
        c.home = home;
        c.expires = System.currentTimeMillis() + seconds * 1000;
        codes.put(code, c);
        return code;
    }

    /** The device or home a share code names: 3815 for an unknown code, 3817 once expired. */
    private long code(String code, boolean home) throws CloudError {
        Code c = codes.get(code);
        if (c == null || c.home != home) {
            throw new CloudError(3815, "分享码不存在");
        }
        if (c.expires < System.currentTimeMillis()) {
            throw new CloudError(3817, "分享码已过期");
        }
        return c.target;
    }

    /** Puts every key of from into into. */
    static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
        return into;
    }

    // ---- the purifiers' side ----

    /** Registers a purifier that joined the network (once; a later join keeps its id). */
    synchronized long register(PurifierStandIn p, JSONObject version) {
        for (Device d : devices.values()) {
            if (d.purifier.physicalId().equals(p.physicalId())) {
                return d.id;
            }
        }
        Device d = new Device();
        d.id = nextId++;
        d.purifier = p;
        d.aesKey = String.format("%016x", random.nextLong());
        d.rows.put("version", version);
        devices.put(d.id, d);
        return d.id;
    }

    /** Keeps a row a purifier reports and pushes it, with its deviceId, to the watchers. */
    synchronized void report(long deviceId, String table, JSONObject row) {
        Device d = devices.get(deviceId);
        try {
            JSONObject last = d.rows.get(table);
            d.rows.put(table, last == null ? row : merge(last, row));
            cloud.publish(table, merge(new JSONObject().put("deviceId", deviceId), row));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps a sensor reading with its time and reports it as the sensor row. */
    synchronized void reading(long deviceId, long time, JSONObject row) {
        devices.get(deviceId).readings.add(new long[]{time, row.optLong("inDoorPm25"), row.optLong("co2")});
        report(deviceId, SENSOR, row);
    }

    synchronized void warning(long deviceId, long time, int errorCode, String errorMsg) {
        try {
            devices.get(deviceId).warnings.add(new JSONObject().put("errorCode", errorCode)
                    .put("errorMsg", errorMsg)
                    .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets p wait for the activator's link: a UDP socket on the address of the system property
     * freshair.link (host:port, default localhost:8191) hears the link datagrams. With port 0 a
     * free port is taken and written back into the property.
     */
    synchronized void waitForLink(PurifierStandIn p) {
        if (!waiting.contains(p)) {
            waiting.add(p);
        }
        if (link != null) {
            return;
        }
        String address = System.getProperty("freshair.link", "localhost:8191");
        String host = address.substring(0, address.lastIndexOf(':'));
        try {
            link = new DatagramSocket(new InetSocketAddress(host,
                    Integer.parseInt(address.substring(address.lastIndexOf(':') + 1))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("freshair.link", host + ":" + link.getLocalPort());
        final DatagramSocket socket = link;
        Thread t = new Thread(() -> listen(socket), "purifier-link");
        t.setDaemon(true);
        t.start();
    }

    private void listen(DatagramSocket socket) {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            try {
                JSONObject msg = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                List<PurifierStandIn> heard;
                synchronized (this) {
                    heard = new ArrayList<PurifierStandIn>(waiting);
                    waiting.clear();
                }
                for (PurifierStandIn p : heard) {
                    p.heardLink(msg, packet.getAddress());
                }
            } catch (JSONException | IOException e) {
                System.out.println("[devices] bad link datagram: " + e);
            }
        }
    }
}
