package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the purifier cloud server's push service (zc-push): sessions, the tables each
 * watches, and a long poll that hands over the rows published since the last poll.
 */
class Push {
    private static final long MAX_WAIT = 30000;

    private static class Watch {
        String className;
        JSONObject primaryKey;
        int opType;
    }

    private static class Session {
        final List<Watch> watches = new ArrayList<>();
        final JSONArray queue = new JSONArray();
    }

    private final Map<String, Session> sessions = new HashMap<>();
    private boolean stopped;

    Push(CloudStandIn cloud) {
        cloud.handle("zc-push", "connect", c -> {
            c.user();
            String id = cloud.randomToken();
            synchronized (this) {
                sessions.put(id, new Session());
            }
            return new JSONObject().put("sessionId", id);
        });
        cloud.handle("zc-push", "watch", c -> {
            Watch w = new Watch();
            w.className = c.body.getString("className");
            w.primaryKey = c.body.optJSONObject("primaryKey");
            w.opType = c.body.optInt("opType");
            synchronized (this) {
                session(c).watches.add(w);
            }
            return new JSONObject();
        });
        cloud.handle("zc-push", "unwatch", c -> {
            String className = c.body.getString("className");
            JSONObject key = c.body.optJSONObject("primaryKey");
            synchronized (this) {
                session(c).watches.removeIf(w -> w.className.equals(className) && sameKey(w.primaryKey, key));
            }
            return new JSONObject();
        });
        cloud.handle("zc-push", "poll", c -> {
            long until = System.currentTimeMillis() + Math.min(c.body.optLong("wait", MAX_WAIT), MAX_WAIT);
            synchronized (this) {
                Session s = session(c);
                long left;
                while (s.queue.length() == 0 && !stopped && (left = until - System.currentTimeMillis()) > 0) {
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                JSONObject answer = new JSONObject().put("messages", new JSONArray(s.queue.toString()));
                while (s.queue.length() > 0) {
                    s.queue.remove(0);
                }
                return answer;
            }
        });
    }

    private Session session(Call c) throws CloudError, JSONException {
        c.user();
        Session s = sessions.get(c.body.getString("sessionId"));
        if (s == null) {
            throw new CloudError(3014, "签名已失效");
        }
        return s;
    }

    synchronized void publish(String className, JSONObject row) {
        try {
            for (Session s : sessions.values()) {
                for (Watch w : s.watches) {
                    if (w.className.equals(className) && matches(w.primaryKey, row)) {
                        s.queue.put(new JSONObject().put("className", className).put("opType", w.opType)
                                .put("payload", new JSONObject(row.toString())));
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        notifyAll();
    }

    synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    /** Every field of key is in row with the same value (numbers compared by value). */
    private static boolean matches(JSONObject key, JSONObject row) {
        if (key == null) {
            return true;
        }
        for (Iterator<String> it = key.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!same(key.opt(k), row.opt(k))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameKey(JSONObject a, JSONObject b) {
        return a == null || b == null ? a == b : a.length() == b.length() && matches(a, b);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }
}
