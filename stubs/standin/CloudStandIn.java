package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the purifier cloud server: a plain HTTP server on a loopback port that keeps its
 * state in memory and answers the cloud client's messages by name (POST /{service}/v{n}/{name},
 * JSON in and out). This file holds the server, the registry of handlers and the accounts
 * (zc-account); push, weather and files live beside it, devices and homes in Devices.
 */
public class CloudStandIn {
    /** Answers one call; a CloudError becomes HTTP 400. */
    public interface Handler {
        JSONObject handle(Call c) throws CloudError, JSONException;
    }

    private static class User {
        long id;
        String phone;
        String password;
        String name;
        JSONObject profile = new JSONObject();
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private long nextUserId = 1;

    private final Push push;
    private final Weather weather;
    private final FileStore files;
    private final Devices devices;

    /** A server on 127.0.0.1:port (0 picks a free port); start() opens it. */
    public CloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        registerAccounts();
        push = new Push(this);
        weather = new Weather(this);
        files = new FileStore(this);
        devices = new Devices(this);
    }

    public void start() {
        server.start();
        log("listening on " + url());
    }

    public void stop() {
        devices.stop();
        push.stop();
        server.stop(0);
        executor.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Devices devices() {
        return devices;
    }

    public Weather weather() {
        return weather;
    }

    /** Registers the answer to POST /{service}/v{n}/{name}. */
    public synchronized void handle(String service, String name, Handler h) {
        handlers.put(service + "/" + name, h);
    }

    /** Delivers row to every push session watching className with a matching primary key. */
    void publish(String className, JSONObject row) {
        push.publish(className, row);
    }

    void log(String line) {
        System.out.println("[cloud] " + line);
    }

    String randomToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String[] parts = ex.getRequestURI().getPath().substring(1).split("/");
            if ("GET".equals(ex.getRequestMethod()) && parts.length == 2 && parts[0].equals("files")) {
                byte[] data = files.download(parts[1]);
                reply(ex, data == null ? 404 : 200, data == null ? new byte[0] : data, "application/octet-stream");
                return;
            }
            Handler h;
            synchronized (this) {
                h = parts.length == 3 ? handlers.get(parts[0] + "/" + parts[2]) : null;
            }
            if (h == null) {
                throw new CloudError(3010, "请求方法不存在: " + ex.getRequestURI().getPath());
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            replyJson(ex, 200, h.handle(new Call(userOf(ex), body)));
        } catch (CloudError e) {
            replyError(ex, e.code, e.getMessage());
        } catch (JSONException e) {
            replyError(ex, 3002, "请求参数不合法: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            replyError(ex, 3000, "系统内部错误: " + e);
        }
    }

    /** The logged-in user named by the request's headers, 0 when none or the token is unknown. */
    private synchronized long userOf(HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst("X-Zc-User-Id");
        Long owner = tokens.get(ex.getRequestHeaders().getFirst("X-Zc-Token"));
        return owner != null && String.valueOf(owner).equals(id) ? owner : 0;
    }

    private void replyError(HttpExchange ex, int code, String message) throws IOException {
        try {
            replyJson(ex, 400, new JSONObject().put("errorCode", code).put("error", message));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void replyJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        reply(ex, status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private void reply(HttpExchange ex, int status, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    // ---- accounts (zc-account) ----

    /** The user whose phone is phone, 0 if none. */
    public synchronized long userIdOf(String phone) {
        User u = byAccount(phone);
        return u == null ? 0 : u.id;
    }

    public synchronized String nameOf(long userId) {
        User u = users.get(userId);
        return u == null ? "" : u.name;
    }

    public synchronized String phoneOf(long userId) {
        User u = users.get(userId);
        return u == null ? "" : u.phone;
    }

    /** The last verify code sent to phone (null if none is pending). */
    public synchronized String lastVerifyCode(String phone) {
        return verifyCodes.get(phone);
    }

    private User byAccount(String phone) {
        for (User u : users.values()) {
            if (phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    private User known(String account) throws CloudError {
        User u = byAccount(account);
        if (u == null) {
            throw new CloudError(3501, "帐号不存在");
        }
        return u;
    }

    private void checkCode(String account, String code) throws CloudError {
        if (!code.equals(verifyCodes.get(account))) {
            throw new CloudError(3505, "验证码错误");
        }
    }

    private JSONObject loggedIn(User u) throws JSONException {
        String token = randomToken();
        tokens.put(token, u.id);
        return new JSONObject().put("userId", u.id).put("name", u.name).put("token", token);
    }

    private void account(String name, Handler h) {
        handle("zc-account", name, c -> {
            synchronized (CloudStandIn.this) {
                return h.handle(c);
            }
        });
    }

    private void registerAccounts() {
        account("checkExist", c -> new JSONObject().put("exist", byAccount(c.body.getString("account")) != null));
        account("sendVerifyCode", c -> {
            String account = c.body.getString("account");
            String code = String.format("%06d", random.nextInt(1000000));
            verifyCodes.put(account, code);
            log("verify code for " + account + ": " + code);
            return new JSONObject();
        });
        account("checkVerifyCode", c -> new JSONObject().put("valid",
                c.body.getString("verifyCode").equals(verifyCodes.get(c.body.getString("account")))));
        account("register", c -> {
            JSONObject b = c.body;
            String phone = b.getString("phone");
            if (byAccount(phone) != null) {
                throw new CloudError(3502, "帐号已存在");
            }
            checkCode(phone, b.getString("verifyCode"));
            verifyCodes.remove(phone);
            User u = new User();
            u.id = nextUserId++;
            u.phone = phone;
            u.password = b.getString("password");
            u.name = b.optString("nickName");
            users.put(u.id, u);
            log("registered user " + u.id + " " + phone);
            return loggedIn(u);
        });
        account("login", c -> {
            User u = known(c.body.getString("account"));
            if (!u.password.equals(c.body.getString("password"))) {
                throw new CloudError(3504, "密码错误");
            }
            return loggedIn(u);
        });
        account("resetPassword", c -> {
            String account = c.body.getString("account");
            User u = known(account);
            checkCode(account, c.body.getString("verifyCode"));
            verifyCodes.remove(account);
            u.password = c.body.getString("password");
            return loggedIn(u);
        });
        account("changePassword", c -> {
            User u = users.get(c.user());
            if (!u.password.equals(c.body.getString("oldPassword"))) {
                throw new CloudError(3504, "密码错误");
            }
            u.password = c.body.getString("newPassword");
            return new JSONObject();
        });
        account("changeNickName", c -> {
            users.get(c.user()).name = c.body.getString("nickName");
            return new JSONObject();
        });
        account("getUserProfile", c -> new JSONObject().put("profile",
                new JSONObject(users.get(c.user()).profile.toString())));
        account("setUserProfile", c -> {
            Devices.merge(users.get(c.user()).profile, c.body.getJSONObject("profile"));
            return new JSONObject();
        });
    }

    /**
     * Starts the stand-in on the port of the system property freshair.cloud.port (default 8190),
     * with one purifier waiting for the activator's link, and runs until killed.
     */
    public static void main(String[] args) throws Exception {
        CloudStandIn cloud = new CloudStandIn(Integer.getInteger("freshair.cloud.port", 8190));
        cloud.start();
        cloud.devices().addPurifier("purifier-1", true, true, true).waitForLink();
        Thread.currentThread().join();
    }
}
