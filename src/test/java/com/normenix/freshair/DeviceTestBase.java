/*
 * Adds purifier(), which creates a full-featured purifier in the cloud, has it join, and binds it
 * under a display name for the device tests.
 */
package com.normenix.freshair;

import static org.junit.Assert.assertTrue;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACUserDevice;

import standin.PurifierStandIn;

/**
 * Device jobs start from a signed-in account, as after LoginActivity, with purifiers made on the
 * stand-in.
 */
public abstract class DeviceTestBase extends CloudTestBase {

    /** Makes a purifier with every feature, online, bound to the signed-in account. */
    protected PurifierStandIn purifier(String physicalId, String name) throws InterruptedException {
        PurifierStandIn purifier = cloud.devices().addPurifier(physicalId, true, true, true);
        purifier.join();
        Reply<ACUserDevice> bound = new Reply<>();
        AC.bindMgr().bindDevice("100", physicalId, name, bound);
        // The bound id must equal the purifier's own deviceId, so later calls made with
        // p.deviceId() reach this device.
        assertTrue(bound.get().getDeviceId() == purifier.deviceId());
        return purifier;
    }
}
