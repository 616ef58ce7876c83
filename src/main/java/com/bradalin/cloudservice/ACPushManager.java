/*
 * Keeps at most one push session. connect obtains a sessionId and starts a pool thread that
 * long-polls with it. Each received message's payload goes to the current receiver on the main
 * thread. Clearing or replacing sessionId is the only stop signal, so disconnect or a poll error
 * ends the loop. watch and unwatch tag their requests with the current session and fail when there
 * is none.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACPushReceive;
import com.bradalin.service.ACPushTable;

import java.util.List;

/**
 * 实时推送，经云端服务 zc-push：connect 开一个会话并在后台长轮询(poll)，收到的每一行都在主线程
 * 交给 onReceive 设的回调。
 */
public class ACPushManager extends ACBaseManager implements ACPushMgr {
    /** 一次长轮询最多等多久(毫秒) */
    private static final int POLL_WAIT = 20000;

    /**
     * Null means not connected; the poll loop runs only while this still equals the session it
     * started with.
     */
    private volatile String sessionId;
    private volatile PayloadCallback<ACPushReceive> receiver;

    public ACPushManager() {
        super("zc-push", 1, false);
    }

    @Override
    public void connect(final VoidCallback callback) {
        if (notLogin(callback)) {
            return;
        }
        // Already connected: success is still posted to the main thread, so the callback always
        // arrives asynchronously.
        if (sessionId != null) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.success();
                }
            });
            return;
        }
        sendReq(msg("", "connect"), callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                // Rechecked because two connect calls can both reach the server; only the first
                // reply stores a session and starts polling.
                if (sessionId == null) {
                    sessionId = retMsg.getString("sessionId");
                    startPolling(sessionId);
                }
                callback.success();
            }
        });
    }

    private void startPolling(final String session) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                while (session.equals(sessionId)) {
                    ACMsg msg = msg("", "poll");
                    msg.put("sessionId", session);
                    // If the server holds a poll for the full wait, 20 s stays under the 30 s read
                    // timeout, so the poll completes rather than failing.
                    msg.put("wait", POLL_WAIT);
                    try {
                        List<ACObject> messages = call(msg, null).getList("messages");
                        for (ACObject m : messages) {
                            deliver(new ACPushReceive(m.getACObject("payload")));
                        }
                    } catch (ACException e) {
                        // An error on a stale session is dropped; on the current session it clears
                        // the session, which ends polling, and reports to the receiver if one is
                        // set.
                        if (session.equals(sessionId)) {
                            sessionId = null;
                            PayloadCallback<ACPushReceive> r = receiver;
                            if (r != null) {
                                postError(r, e);
                            }
                        }
                    }
                }
            }
        });
    }

    private void deliver(final ACPushReceive push) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The receiver is read at delivery time, so pushes that arrive while none is set
                // are dropped.
                PayloadCallback<ACPushReceive> r = receiver;
                if (r != null) {
                    r.success(push);
                }
            }
        });
    }

    /** 停止轮询；之后需要重新 connect */
    void disconnect() {
        // The poll loop sees this at its next check, after any poll in flight returns.
        sessionId = null;
    }

    @Override
    public void watch(ACPushTable table, VoidCallback callback) {
        send("watch", table, callback);
    }

    @Override
    public void unwatch(ACPushTable table, VoidCallback callback) {
        send("unwatch", table, callback);
    }

    private void send(String name, ACPushTable table, VoidCallback callback) {
        if (invalid(table == null || table.getClassName() == null || table.getClassName().length() <= 0, callback)
                || notLogin(callback)) {
            return;
        }
        String session = sessionId;
        if (session == null) {
            // Reported synchronously as NETWORK_ERROR, without contacting the server.
            callback.error(new ACException(ACException.NETWORK_ERROR, "push not connected"));
            return;
        }
        ACMsg msg = msg("", name);
        msg.put("sessionId", session);
        msg.put("className", table.getClassName());
        msg.put("primaryKey", table.getPrimaryKey());
        msg.put("opType", table.getOpType());
        sendReq(msg, callback);
    }

    @Override
    public void onReceive(PayloadCallback<ACPushReceive> callback) {
        receiver = callback;
    }
}
