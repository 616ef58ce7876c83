package standin;

import org.json.JSONObject;

/**
 * Stand-in for the purifier cloud server: one client request as a handler sees it.
 */
public class Call {
    /** The caller's user id, 0 when the request carries no valid login. */
    private final long userId;
    /** The request body, {} when it was empty. */
    public final JSONObject body;

    Call(long userId, JSONObject body) {
        this.userId = userId;
        this.body = body;
    }

    /** The caller's user id; refuses a call without login. */
    public long user() throws CloudError {
        if (userId == 0) {
            throw new CloudError(3014, "签名已失效");
        }
        return userId;
    }
}
