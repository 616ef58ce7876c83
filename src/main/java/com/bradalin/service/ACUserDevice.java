/*
 * Holds one device's identity, ownership, name, key and connection state as a serializable value
 * object, with public fields mirrored by plain getters and setters. The status field takes one of
 * the four constants below and starts as OFFLINE. Neither constructor sets it, so only setStatus
 * or a direct field write changes it, and toString prints every field but masks the key.
 */
package com.bradalin.service;

import java.io.Serializable;

/**
 * 这个类包含了设备信息
 *
 */
public class ACUserDevice implements Serializable
{
    /**
     * Fixed so that serialized instances stay readable by this class as long as the value is left
     * unchanged, even if fields are added.
     */
    private static final long serialVersionUID = 16777219L;
    /**
     * 设备离线标识
     */
    public static final int OFFLINE = 0;

    /**
     * 设备外网在线标识，表示在APP所在的局域网内无法发现的设备
     */
    public static final int NETWORK_ONLINE = 1;

    /**
     * 表示设备在APP所在的局域网内，仅本地连接通道可用
     */
    public static final int LOCAL_ONLINE = 2;

    /**
     * 本地网络与外网都在线表示，表示通道被共用
     */
    public static final int BOTH_ONLINE = 3;


    /**
     * Numeric id of the device; the no-arg constructor leaves it, like every other long field, at
     * 0.
     */
    public long deviceId;
    public String subDomain;
    public long subDomainId;
    public long gatewayDeviceId;
    /**
     * 设备关联的物理ID
     */
    public String physicalDeviceId;
    /**
     * Numeric id of the owning user, printed by toString as owner.
     */
    public long owner;
    /**
     * 设备名称，用户设置
     */
    public String name;
    /**
     * 硬件秘钥
     */
    public String aesKey;
    public long rootId;

    /**
     * 设备状态，如下
     * getStatus() == {@link #OFFLINE} 离线
     * getStatus() == {@link #NETWORK_ONLINE} 外网在线
     * getStatus() == {@link #LOCAL_ONLINE} 本地在线
     * getStatus() == {@link #BOTH_ONLINE} 本地网络与外网都在线表示，表示通道被共用
     */
    public int status = OFFLINE;

    /**
     * Leaves every string null, every long 0 and status OFFLINE, for callers that fill fields
     * through the setters.
     */
    public ACUserDevice(){}

    /**
     * Arguments come in a different order from the fields: owner and name precede subDomainId and
     * subDomain, and the key precedes the physical id. Status is not an argument and stays
     * OFFLINE.
     */
    public ACUserDevice(long deviceId, long owner, String name, long subDomainId, String subDomain, String aesKey, String physicalDeviceId, long gatewayDeviceId, long rootId) {
        this.deviceId = deviceId;
        this.owner = owner;
        this.subDomainId = subDomainId;
        this.subDomain = subDomain;
        this.name = name;
        this.aesKey = aesKey;
        this.physicalDeviceId = physicalDeviceId;
        this.gatewayDeviceId = gatewayDeviceId;
        this.rootId = rootId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getOwner() {
        return owner;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public void setSubDomainId(long subDomainId) {
        this.subDomainId = subDomainId;
    }

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public void setPhysicalDeviceId(String physicalDeviceId) {
        this.physicalDeviceId = physicalDeviceId;
    }

    public long getGatewayDeviceId() {
        return gatewayDeviceId;
    }

    public void setGatewayDeviceId(long gatewayDeviceId) {
        this.gatewayDeviceId = gatewayDeviceId;
    }

    public int getStatus() {
        return status;
    }

    synchronized

    public void setStatus(int status) {
        this.status = status;
    }

    public long getRootId() {
        return rootId;
    }

    public void setRootId(long rootId) {
        this.rootId = rootId;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    @Override
    public String toString()
    {
        // Numbers and status appear raw, so status prints as 0 to 3 rather than a name; strings
        // are quoted, and a null string prints as null inside the quotes.
        return "ACUserDevice{" +
                "deviceId=" + deviceId +
                ", subDomainId=" + subDomainId +
                ", subDomain='" + subDomain + '\'' +
                ", physicalDeviceId='" + physicalDeviceId + '\'' +
                ", gatewayDeviceId=" + gatewayDeviceId +
                ", name='" + name + '\'' +
                ", owner=" + owner +
                // the device's secret key is left out, as this text may reach a log
                ", aesKey=" + (aesKey == null ? null : "<hidden>") +
                ", rootId=" + rootId +
                ", status=" + status +
                '}';
    }

}
