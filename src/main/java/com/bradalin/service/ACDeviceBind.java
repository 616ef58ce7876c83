/*
 * Immutable pair of a device's physical id and numeric sub-domain id, fixed in the constructor.
 */
package com.bradalin.service;

/**
 * 配网时应答的一台设备
 */
public class ACDeviceBind {
    private final String physicalDeviceId;
    private final long subDomainId;

    public ACDeviceBind(String physicalDeviceId, long subDomainId) {
        this.physicalDeviceId = physicalDeviceId;
        this.subDomainId = subDomainId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public long getSubDomainId() {
        return subDomainId;
    }
}
