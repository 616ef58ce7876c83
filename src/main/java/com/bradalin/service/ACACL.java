/*
 * Builds access rules for a cloud file: two public flags plus per-user allow and deny lists. The
 * lists are kept in ACObject tables keyed by operation name. setUserAccess and setUserDeny append
 * user ids, and toObject packs everything into the shape sent to the cloud.
 */
package com.bradalin.service;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件的访问权限：公开读写，以及按用户允许或禁止的读写
 */
public class ACACL {
    public enum OpType { READ, WRITE }

    private boolean publicRead;
    private boolean publicWrite;
    private final ACObject userAccess = new ACObject();
    private final ACObject userDeny = new ACObject();

    public void setPublicReadAccess(boolean allow) {
        publicRead = allow;
    }

    public void setPublicWriteAccess(boolean allow) {
        publicWrite = allow;
    }

    public void setUserAccess(OpType op, long userId) {
        add(userAccess, op, userId);
    }

    public void setUserDeny(OpType op, long userId) {
        add(userDeny, op, userId);
    }

    /**
     * The key is the lower-cased enum name, "read" or "write". The list is created on first use,
     * and ids are appended without a duplicate check, so adding user 7 twice stores 7 twice, boxed
     * as Long.
     */
    private static void add(ACObject table, OpType op, long userId) {
        String key = op.name().toLowerCase();
        List<Object> ids = table.getList(key);
        if (ids == null) {
            ids = new ArrayList<Object>();
            table.put(key, ids);
        }
        ids.add(userId);
    }

    /** 发往云端的形式 */
    public ACObject toObject() {
        // Puts the live userAccess and userDeny tables rather than copies, so later setUser calls
        // also change an object already returned.
        return new ACObject().put("publicRead", publicRead).put("publicWrite", publicWrite)
                .put("userAccess", userAccess).put("userDeny", userDeny);
    }
}
