/*
 * Carries every cloud request. A manager subclass names its service and version, builds an ACMsg
 * with msg, and calls sendReq or sendForValue. Those methods run call on the shared pool and post
 * either the reply or an ACException back to the main thread. call does the blocking HTTP exchange
 * and adds login headers from AC's current account manager unless the manager is anonymous.
 * invalid and notLogin report synchronously on the caller's thread, while network errors always
 * arrive through the main thread.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Looper;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 把 ACMsg 以 JSON 经 HTTP 发给云端的一个服务：POST {云端地址}/{服务}/v{版本}/{消息名}。
 * 请求在后台线程上执行，回调都在主线程。云端地址取系统属性 freshair.cloud。
 */
public class ACBaseManager {
    /** 没有设置 freshair.cloud 时的云端地址（本机） */
    private static final String DEFAULT_CLOUD = "http://localhost:8190";

    /**
     * In this cached pool each request takes an idle or new thread, and the daemon threads do not
     * keep the process alive at exit.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ac-cloud");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Both values are milliseconds; a reply slower than READ_TIMEOUT becomes an IOException and so
     * a NETWORK_ERROR.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 30000;

    private final String service;
    private final int version;
    /** 为 true 时请求不带登录信息 */
    private final boolean anonymous;

    public ACBaseManager(String service, int version, boolean anonymous) {
        this.service = service;
        this.version = version;
        this.anonymous = anonymous;
    }

    /** 建一条子域为 subDomain、名为 name 的消息 */
    static ACMsg msg(String subDomain, String name) {
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName(name);
        return msg;
    }

    /**
     * 发送 msg，成功时调用 callback.success()，回复内容不读
     */
    protected void sendReq(ACMsg msg, final VoidCallback callback) {
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                callback.success();
            }
        });
    }

    /**
     * 发送 msg，成功时把回复交给 listener，失败时调用 callback.error，都在主线程
     */
    protected void sendReq(final ACMsg msg, final BaseCallback callback, final ACMsgListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks this pool thread for the whole exchange; plain requests get no
                    // progress reports.
                    final ACMsg reply = call(msg, null);
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.finish(reply);
                        }
                    });
                } catch (ACException e) {
                    // Error statuses, I/O failures and unparseable replies all arrive here as
                    // ACException and reach callback.error on the main thread.
                    postError(callback, e);
                }
            }
        });
    }

    /**
     * 发送 msg，把回复里 key 的值交给 callback
     */
    protected <T> void sendForValue(ACMsg msg, final String key, final PayloadCallback<T> callback) {
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                // The value passes through an unchecked cast to T, so a type mismatch shows up
                // where the caller uses the result, not here.
                callback.success(retMsg.<T>get(key));
            }
        });
    }

    static void postError(final BaseCallback callback, final ACException e) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.error(e);
            }
        });
    }

    static void runOnMain(Runnable r) {
        // Builds a new Handler on the main looper for each post; the runnables run on the main
        // thread in posting order.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * 在当前线程上发送 msg 并等回复。progress 不为空时，边写请求体边报告进度。
     */
    ACMsg call(ACMsg msg, final ProgressCallback progress) throws ACException {
        HttpURLConnection conn = null;
        try {
            // The property is read on every call, so a change takes effect on the next request.
            String base = System.getProperty("freshair.cloud", DEFAULT_CLOUD);
            URL url = new URL(base + "/" + service + "/v" + version + "/" + msg.getName());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("X-Zc-Sub-Domain", msg.getSubDomain());
            ACAccountManager account = AC.accountMgr();
            // The user-id and token headers are sent together, and only when a token is present.
            if (!anonymous && account.isLogin()) {
                conn.setRequestProperty("X-Zc-User-Id", String.valueOf(account.userId));
                conn.setRequestProperty("X-Zc-Token", account.token);
            }
            byte[] body = msg.toJSON().toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming declares the exact Content-Length and avoids buffering the
            // whole body inside the connection.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            int chunk = 8192;
            for (int off = 0; off < body.length; off += chunk) {
                out.write(body, off, Math.min(chunk, body.length - off));
                if (progress != null) {
                    // Percent of the body written so far: a 20000-byte body in 8192-byte chunks
                    // reports 40.96, 81.92 and 100.
                    final double done = 100.0 * Math.min(off + chunk, body.length) / body.length;
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            progress.progress(done);
                        }
                    });
                }
            }
            out.close();
            int status = conn.getResponseCode();
            // Error statuses carry their body on the error stream; when no stream is available,
            // the text is empty.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            // Only 200 counts as success; any other status below 400 is read and then still thrown
            // as HTTP plus the status.
            if (status == 200) {
                ACMsg reply = new ACMsg();
                reply.setName(msg.getName());
                reply.fromJSON(new JSONObject(text));
                return reply;
            }
            if (status == 400) {
                // A 400 body must hold an integer errorCode, while error is optional and becomes
                // empty if absent; a non-JSON body ends in the JSONException branch.
                JSONObject err = new JSONObject(text);
                throw new ACException(err.getInt("errorCode"), err.optString("error"));
            }
            throw new ACException(ACException.NETWORK_ERROR, "HTTP " + status);
        } catch (IOException e) {
            throw new ACException(ACException.NETWORK_ERROR, String.valueOf(e));
        } catch (JSONException e) {
            throw new ACException(ACException.NETWORK_ERROR, "bad reply: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        // Reads until read returns -1 at end of stream, then closes the stream.
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toByteArray();
    }

    /** 参数不合法：报告给 callback 并返回 true */
    static boolean invalid(boolean bad, BaseCallback callback) {
        if (bad) {
            // Reported immediately on the calling thread, not posted to the main thread.
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        }
        return bad;
    }

    /** 未登录：报告给 callback 并返回 true */
    static boolean notLogin(BaseCallback callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return true;
        }
        return false;
    }
}
