/*
 * Keeps uploaded bytes in memory under bucket/name, and hands out random download tokens that
 * serve those bytes until their expiry time.
 */
package standin;

import org.json.JSONObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the purifier cloud server's file storage (zc-file): uploaded bytes kept under
 * bucket/name, and download URLs on this server that serve them until they expire.
 */
class FileStore {
    private static class Link {
        String key;
        long expires;
    }

    private final Map<String, byte[]> stored = new HashMap<>();
    private final Map<String, Link> links = new HashMap<>();

    FileStore(CloudStandIn cloud) {
        cloud.handle("zc-file", "uploadFile", c -> {
            c.user();
            byte[] data = Base64.getDecoder().decode(c.body.getString("data"));
            synchronized (this) {
                stored.put(c.body.getString("bucket") + "/" + c.body.getString("name"), data);
            }
            return new JSONObject();
        });
        cloud.handle("zc-file", "getDownloadUrl", c -> {
            c.user();
            Link link = new Link();
            link.key = c.body.getString("bucket") + "/" + c.body.getString("name");
            link.expires = System.currentTimeMillis() + c.body.getLong("expireTime") * 1000;
            String token = cloud.randomToken();
            synchronized (this) {
                if (!stored.containsKey(link.key)) {
                    throw new CloudError(3002, "文件不存在: " + link.key);
                }
                links.put(token, link);
            }
            return new JSONObject().put("downloadUrl", cloud.url() + "/files/" + token);
        });
    }

    /** The bytes behind a download token, null when unknown or expired. */
    synchronized byte[] download(String token) {
        Link link = links.get(token);
        return link == null || link.expires < System.currentTimeMillis() ? null : stored.get(link.key);
    }
}
