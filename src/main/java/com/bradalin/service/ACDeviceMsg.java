/*
 * Immutable frame holding a message code, raw bytes and a description. The content array is stored
 * and returned as the same reference, so changes made by either side are shared.
 */
package com.bradalin.service;

/**
 * 发给设备或设备应答的一帧：消息码和字节内容
 */
public class ACDeviceMsg {
    private final int code;
    private final byte[] content;
    private final String description;

    public ACDeviceMsg(int code, byte[] content, String description) {
        this.code = code;
        this.content = content;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public byte[] getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }
}
