/*
 * Exercises group management through AC.groupMgr(): homes, rooms, the devices in them, share codes
 * and members. It also covers the checks made before sending and the status marks given to devices
 * found on the local network. Most steps go through value and done, which send one call with a
 * fresh Reply and wait for its answer, so each step finishes before the next begins.
 * ACConstant.deviceFinds is a static list shared by every test, so it is cleared after each one.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACGroupMgr;
import com.bradalin.service.ACHome;
import com.bradalin.service.ACHomeUser;
import com.bradalin.service.ACRoom;
import com.bradalin.service.ACUserDevice;
import com.normenix.freshair.CloudTestBase;

import org.junit.After;
import org.junit.Test;

import java.util.List;

import standin.PurifierStandIn;

/** Homes, rooms, their devices and members through AC.groupMgr(), against the stand-in. */
public class ACGroupManagerTest extends CloudTestBase {

    @After
    public void forgetFoundDevices() {
        ACConstant.deviceFinds.clear();
    }

    @Test
    public void homesRoomsDevicesAndMembers() throws Exception {
        // 13500000002 is used only later, to join the home through its share code.
        signUp("13500000002", "小李");
        signUp("13500000001", "老王");
        // Device h1 is first set up on the cloud so that addDeviceToHome can name it.
        cloud.devices().addPurifier("h1", true, true, true).join();
        ACGroupMgr groups = AC.groupMgr();

        ACHome home = value(r -> groups.createHome("我的家", r));
        List<ACHome> homes = value(groups::listHomes);
        assertEquals("我的家", homes.get(0).getName());
        long homeId = home.getHomeId();
        ACRoom room = value(r -> groups.createRoom(homeId, "客厅", r));
        ACUserDevice device = value(r -> groups.addDeviceToHome("100", "h1", homeId, "客厅净化器", r));
        done(r -> groups.moveDeviceToRoom(device.getDeviceId(), homeId, room.getRoomId(), r));
        List<ACUserDevice> inRoom = value(r -> groups.listRoomDevices(homeId, room.getRoomId(), r));
        // The listing shows the physical id and the name given when the device was added, which
        // confirms the move into the room.
        assertEquals("h1 客厅净化器", inRoom.get(0).getPhysicalDeviceId() + " " + inRoom.get(0).getName());
        done(r -> groups.changeRoomName(homeId, room.getRoomId(), "主卧", r));
        List<ACRoom> rooms = value(r -> groups.listRooms(homeId, r));
        assertEquals("主卧", rooms.get(0).getName());

        // The creating account fetches the share code, and the other account then redeems it.
        String code = value(r -> groups.getHomeShareCode(homeId, r));
        login("13500000002");
        assertEquals("我的家", this.<ACHome>value(r -> groups.joinHomeWithShareCode(code, r)).getName());
        List<ACHomeUser> users = value(r -> groups.listHomeUsers(homeId, r));
        // The members are listed with the creating account first at type 1, followed by the
        // account that joined at type 0.
        assertEquals("老王 1, 小李 0", users.get(0).getNickName() + " " + users.get(0).getUserType() + ", "
                + users.get(1).getNickName() + " " + users.get(1).getUserType());

        login("13500000001");
        // Deleting the home as its creator leaves that account's home list empty.
        done(r -> groups.deleteHome(homeId, r));
        assertTrue(this.<List<ACHome>>value(groups::listHomes).isEmpty());
    }

    /** Bad arguments and a missing login fail at once, before anything goes to the cloud. */
    @Test
    public void badArgumentsAndNoLoginFailUnsent() {
        ACGroupMgr groups = AC.groupMgr();
        Reply<List<ACHome>> homes = new Reply<>();
        groups.listHomes(homes);
        // The error is read at once, so these refusals arrive before the call returns.
        assertEquals(ACException.NO_LOGIN, homes.error.getErrorCode());
        Reply<Object> rename = new Reply<>();
        // No one is signed in, yet an empty room name gives INVALID_PARAMETERS rather than
        // NO_LOGIN. So the argument check wins over the login check.
        groups.changeRoomName(1, 1, "", rename);
        assertEquals(ACException.INVALID_PARAMETERS, rename.error.getErrorCode());
        Reply<List<ACUserDevice>> devices = new Reply<>();
        // A room id of 0 is refused in the same way.
        groups.listRoomDevicesWithStatus(1, 0, devices);
        assertEquals(ACException.INVALID_PARAMETERS, devices.error.getErrorCode());
    }

    /**
     * The status lists mark a device also found on the local network: offline (0) becomes 2,
     * online becomes 3; a device not found keeps the cloud's status.
     */
    @Test
    public void statusListsMarkLocallyFoundDevices() throws Exception {
        signUp("13500000001", "老王");
        ACGroupMgr groups = AC.groupMgr();
        long homeId = this.<ACHome>value(r -> groups.createHome("我的家", r)).getHomeId();
        long roomId = this.<ACRoom>value(r -> groups.createRoom(homeId, "客厅", r)).getRoomId();
        for (String id : new String[]{"s1", "s2", "s3"}) {
            // Each device is put on the cloud, added to the home and moved into the room. Only s2
            // is then set offline.
            PurifierStandIn p = cloud.devices().addPurifier(id, true, true, true);
            p.join();
            ACUserDevice d = value(r -> groups.addDeviceToHome("100", id, homeId, id, r));
            done(r -> groups.moveDeviceToRoom(d.getDeviceId(), homeId, roomId, r));
            if (id.equals("s2")) {
                p.setOnline(false);
            }
        }
        // s1 and s2 count as found on the local network, and s3 does not.
        ACConstant.deviceFinds.add(new ACDeviceFind("s1"));
        ACConstant.deviceFinds.add(new ACDeviceFind("s2"));

        // s1 is online and found, so it becomes 3. s2 is offline and found, so it becomes 2. s3 is
        // not found and keeps its cloud status, 1.
        assertEquals("s1 3, s2 2, s3 1", statuses(value(r -> groups.listHomeDevicesWithStatus(homeId, r))));
        // The room listing applies the same marking as the home listing.
        assertEquals("s1 3, s2 2, s3 1", statuses(value(r -> groups.listRoomDevicesWithStatus(homeId, roomId, r))));
    }

    /**
     * Joins each device's physical id and status, separated by commas, so a whole list can be
     * compared in one assertion.
     */
    private static String statuses(List<ACUserDevice> devices) {
        StringBuilder s = new StringBuilder();
        for (ACUserDevice d : devices) {
            s.append(s.length() > 0 ? ", " : "").append(d.getPhysicalDeviceId()).append(' ').append(d.getStatus());
        }
        return s.toString();
    }

    /**
     * Lets a lambda or method reference stand for one manager call that takes a Reply.
     */
    private interface Call<T> {
        void send(Reply<T> result);
    }

    /** Sends a call and returns what its callback got; fails on a cloud error. */
    private <T> T value(Call<T> call) throws InterruptedException {
        Reply<T> result = new Reply<>();
        call.send(result);
        return result.get();
    }

    private void done(Call<Object> call) throws InterruptedException {
        // Used for calls whose answer carries no value. The result is dropped, but a cloud error
        // still fails the test through value.
        value(call);
    }
}
