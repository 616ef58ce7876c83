/*
 * Holds only the physical id of a locally found device. ACConstant.deviceFinds collects these
 * objects.
 */
package com.bradalin.service;

/**
 * 在本地网络里发现的一台设备
 */
public class ACDeviceFind {
    private final String physicalDeviceId;

    public ACDeviceFind(String physicalDeviceId) {
        this.physicalDeviceId = physicalDeviceId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }
}
