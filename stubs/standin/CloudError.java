package standin;

/**
 * Stand-in for the purifier cloud server: a refused call, answered as HTTP 400
 * {"errorCode": code, "error": message}.
 */
public class CloudError extends Exception {
    public final int code;

    public CloudError(int code, String message) {
        super(message);
        this.code = code;
    }
}
