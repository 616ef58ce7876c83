/*
 * Wraps the changed-row ACObject of one push; the payload is returned as the same reference.
 */
package com.bradalin.service;

/**
 * 收到的一条推送：变化的行
 */
public class ACPushReceive {
    private final ACObject payload;

    public ACPushReceive(ACObject payload) {
        this.payload = payload;
    }

    public ACObject getPayload() {
        return payload;
    }
}
