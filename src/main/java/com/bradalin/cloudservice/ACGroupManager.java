/*
 * Manages homes, rooms, home members and device placement for the logged-in account by turning
 * each call into a named ACMsg request sent through the inherited sendReq. Every public method
 * follows the same path: check its arguments, then check AC.accountMgr().isLogin(), send either
 * failure straight to callback.error and return, and only then fill and send a message. Methods
 * that return data pass an ACMsgListener whose finish reads the reply's "home", "room" or "device"
 * object, or its "homes", "rooms", "devices" or "users" list, and builds ACHome, ACRoom,
 * ACUserDevice or ACHomeUser values for callback.success. The class declares no fields of its own;
 * the only shared state it reads is ACConstant.deviceFinds, used by the two WithStatus listings.
 */
package com.bradalin.cloudservice;

import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACGroupMgr;
import com.bradalin.service.ACHome;
import com.bradalin.service.ACHomeUser;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACRoom;
import com.bradalin.service.ACUserDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ACGroupMgr on top of ACBaseManager, which supplies sendReq. Every method is void and
 * hands its result or error only to the callback it was given.
 */
public class ACGroupManager extends ACBaseManager implements ACGroupMgr {
    /**
     * The three constructor arguments are passed unchanged to ACBaseManager, and none of them is
     * read again in this class.
     */
    public ACGroupManager() {
        super("zc-bind", 1, false);
    }

    /**
     * Creates a home named homeName and reports it as an ACHome built from the reply's "home"
     * object. The name check calls length(), so an empty name goes to callback.error with
     * INVALID_PARAMETERS, while a null name throws NullPointerException before any callback runs.
     */
    @Override
    public void createHome(String homeName, final PayloadCallback<ACHome> callback) {
        if (homeName.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        // The login check comes after the argument check, so a bad argument is reported as
        // INVALID_PARAMETERS even when no one is logged in. This order holds in every method
        // below; listHomes has no argument to check and only checks login.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // Each call builds a fresh message: setName gives the request's operation name and each
        // put adds one named field. Every request in this file is built this way, and the put keys
        // must match what the reply handling and the server use.
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("createHome");
        acMsg.put("name", homeName);
        // The callback goes to sendReq together with a listener. finish receives the reply message
        // and is the only place in this method that calls callback.success.
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                // Reads homeId, owner and name from the nested "home" object. The same three keys
                // are read in joinHomeWithShareCode and for each entry in listHomes.
                ACObject home = retMsg.getACObject("home");
                long homeId = home.getLong("homeId");
                long ownerId = home.getLong("owner");
                String name = home.getString("name");
                ACHome homeInfo = new ACHome(homeId, ownerId, name);
                callback.success(homeInfo);
            }
        });
    }

    /**
     * Deletes a home by id; an id of zero or below is refused before any request is built. Uses
     * the two-argument sendReq because there is no payload to parse, so the VoidCallback receives
     * no data.
     */
    @Override
    public void deleteHome(long homeId, final VoidCallback callback) {
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("deleteHome");
        acMsg.put("homeId", homeId);
        sendReq(acMsg, callback);
    }

    /**
     * Creates a room in an existing home. Both a positive homeId and a non-empty roomName are
     * required, and failing either check yields a single INVALID_PARAMETERS error.
     */
    @Override
    public void createRoom(long homeId, String roomName, final PayloadCallback<ACRoom> callback) {
        if (homeId <= 0 || roomName.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("createRoom");
        acMsg.put("homeId", homeId);
        acMsg.put("name", roomName);
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                ACObject room = retMsg.getACObject("room");
                // The reply's room object carries its home's id under "homeId". It is stored as
                // groupId and passed as the first ACRoom argument, ahead of roomId, owner and
                // name. listRooms uses the same mapping.
                long groupId = room.getLong("homeId");
                long roomId = room.getLong("roomId");
                long ownerId = room.getLong("owner");
                String name = room.getString("name");
                ACRoom roomInfo = new ACRoom(groupId, roomId, ownerId, name);
                callback.success(roomInfo);
            }
        });
    }

    /**
     * Deletes a room. Both homeId and roomId are checked, and both are sent with the request.
     */
    @Override
    public void deleteRoom(long homeId, long roomId, final VoidCallback callback) {
        if (homeId <= 0 || roomId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("deleteRoom");
        acMsg.put("homeId", homeId);
        acMsg.put("roomId", roomId);
        sendReq(acMsg, callback);
    }

    /**
     * Adds a device to a home by its physical id and sub-domain. Only subDomain, physicalDeviceId
     * and homeId are checked; name is put into the request without any check.
     */
    @Override
    public void addDeviceToHome(String subDomain, String physicalDeviceId, long homeId, String name, final PayloadCallback<ACUserDevice> callback) {
        if (subDomain.length() <= 0 || physicalDeviceId.length() <= 0 || homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // This overload is the only method here that builds its message from a caller-supplied
        // sub-domain.
        ACMsg acMsg = ACMsg.getACMsg(subDomain);
        acMsg.setName("addDeviceToHome");
        acMsg.put("physicalDeviceId", physicalDeviceId);
        acMsg.put("homeId", homeId);
        acMsg.put("name", name);
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                // Rebuilds the device from nine reply fields. The locals physicalDeviceId and
                // subDomain read here shadow the method parameters, so the ACUserDevice holds the
                // values from the reply, not the ones the caller sent.
                ACObject acDevice = retMsg.getACObject("device");
                String aesKey = acDevice.getString("aesKey");
                long deviceId = acDevice.getLong("deviceId");
                long ownerId = acDevice.getLong("owner");
                String deviceName = acDevice.getString("name");
                String physicalDeviceId = acDevice.getString("physicalDeviceId");
                long subDomainId = acDevice.getLong("subDomainId");
                String subDomain = acDevice.getString("subDomainName");
                long gatewayDeviceId = acDevice.getLong("gatewayDeviceId");
                long rootId = acDevice.getLong("rootId");

                // ACUserDevice takes its arguments in this order: deviceId, owner, name,
                // subDomainId, sub-domain name, aesKey, physicalDeviceId, gatewayDeviceId, rootId.
                // That differs from the order the fields are read above, so keep the two apart
                // when editing.
                ACUserDevice device = new ACUserDevice(deviceId, ownerId, deviceName, subDomainId, subDomain, aesKey,
                        physicalDeviceId, gatewayDeviceId, rootId);
                callback.success(device);
            }
        });
    }

    /**
     * Adds a device by its numeric deviceId. The message carries deviceId where the other overload
     * sends physicalDeviceId, and the reply is parsed field for field like that overload's.
     */
    @Override
    public void addDeviceToHome(long deviceId, long homeId, String name, final PayloadCallback<ACUserDevice> callback) {
        if (deviceId <= 0 || homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("addDeviceToHome");
        acMsg.put("deviceId", deviceId);
        acMsg.put("homeId", homeId);
        acMsg.put("name", name);
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                ACObject acDevice = retMsg.getACObject("device");
                String aesKey = acDevice.getString("aesKey");
                // This local deviceId, read from the reply, shadows the parameter, so the returned
                // device carries the id from the reply.
                long deviceId = acDevice.getLong("deviceId");
                long ownerId = acDevice.getLong("owner");
                String deviceName = acDevice.getString("name");
                String physicalDeviceId = acDevice.getString("physicalDeviceId");
                long subDomainId = acDevice.getLong("subDomainId");
                String subDomain = acDevice.getString("subDomainName");
                long gatewayDeviceId = acDevice.getLong("gatewayDeviceId");
                long rootId = acDevice.getLong("rootId");

                ACUserDevice device = new ACUserDevice(deviceId, ownerId, deviceName, subDomainId, subDomain, aesKey,
                        physicalDeviceId, gatewayDeviceId, rootId);
                callback.success(device);
            }
        });
    }

    /**
     * Removes a device from a home, and both ids must be positive. This is a separate operation
     * from removeDeviceFromRoom, which also takes a roomId.
     */
    @Override
    public void deleteDeviceFromHome(long deviceId, long homeId, final VoidCallback callback) {
        if (deviceId <= 0 || homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("deleteDeviceFromHome");
        acMsg.put("deviceId", deviceId);
        acMsg.put("homeId", homeId);
        sendReq(acMsg, callback);
    }

    /**
     * Moves a device into a room of a home. All three ids are checked and sent, and the reply has
     * no payload for the callback.
     */
    @Override
    public void moveDeviceToRoom(long deviceId, long homeId, long roomId, final VoidCallback callback) {
        if (deviceId <= 0 || homeId <= 0 || roomId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("moveDeviceToRoom");
        acMsg.put("deviceId", deviceId);
        acMsg.put("homeId", homeId);
        acMsg.put("roomId", roomId);
        sendReq(acMsg, callback);
    }

    /**
     * Sends the same three fields as moveDeviceToRoom under the "removeDeviceFromRoom" name; only
     * the message name tells the two requests apart.
     */
    @Override
    public void removeDeviceFromRoom(long deviceId, long homeId, long roomId, final VoidCallback callback) {
        if (deviceId <= 0 || homeId <= 0 || roomId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("removeDeviceFromRoom");
        acMsg.put("deviceId", deviceId);
        acMsg.put("homeId", homeId);
        acMsg.put("roomId", roomId);
        sendReq(acMsg, callback);
    }

    /**
     * Requests a share code for the home and passes the reply's "shareCode" string to the
     * callback. Unlike the other replies, this value is read directly from the top-level message,
     * not from a nested object.
     */
    @Override
    public void getHomeShareCode(long homeId, final PayloadCallback<String> callback) {
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("getHomeShareCode");
        acMsg.put("homeId", homeId);
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                String shareCode = retMsg.getString("shareCode");
                callback.success(shareCode);
            }
        });
    }

    /**
     * Makes the same request as the one-argument overload plus a "timeout" field. The timeout is
     * not checked, so zero or a negative value is sent as given.
     */
    @Override
    public void getHomeShareCode(long homeId, int timeout, final PayloadCallback<String> callback) {
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("getHomeShareCode");
        acMsg.put("homeId", homeId);
        acMsg.put("timeout", timeout);
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                String shareCode = retMsg.getString("shareCode");
                callback.success(shareCode);
            }
        });
    }

    /**
     * Joins the home a share code belongs to and returns that home, parsed the same way as the
     * reply in createHome. An empty code is refused before any request is built.
     */
    @Override
    public void joinHomeWithShareCode(String shareCode, final PayloadCallback<ACHome> callback) {
        if (shareCode.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("joinHomeWithShareCode");
        acMsg.put("shareCode", shareCode);
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                ACObject home = retMsg.getACObject("home");
                long homeId = home.getLong("homeId");
                long ownerId = home.getLong("owner");
                String name = home.getString("name");
                ACHome homeInfo = new ACHome(homeId, ownerId, name);
                callback.success(homeInfo);
            }
        });
    }

    /**
     * Adds a member to a home, identified by an account string rather than a user id. The account
     * must be non-empty, and the reply carries nothing back to the callback.
     */
    @Override
    public void addUserToHome(long homeId, String account, final VoidCallback callback) {
        if (homeId <= 0 || account.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("addUserToHome");
        acMsg.put("homeId", homeId);
        acMsg.put("account", account);
        sendReq(acMsg, callback);
    }

    /**
     * Removes a member by numeric userId, whereas addUserToHome identifies the member by an
     * account string; both ids must be positive.
     */
    @Override
    public void removeUserFromHome(long homeId, long userId, final VoidCallback callback) {
        if (homeId <= 0 || userId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("removeUserFromHome");
        acMsg.put("homeId", homeId);
        acMsg.put("userId", userId);
        sendReq(acMsg, callback);
    }

    /**
     * Lists the logged-in account's homes. With no arguments, the login check is the only local
     * check.
     */
    @Override
    public void listHomes(final PayloadCallback<List<ACHome>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("listHomes");
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                // Each entry in "homes" becomes one ACHome, in reply order. An empty list produces
                // success with an empty result.
                List<ACObject> homes = retMsg.getList("homes");
                List<ACHome> result = new ArrayList<ACHome>();
                for (ACObject home : homes) {
                    long homeId = home.getLong("homeId");
                    long ownerId = home.getLong("owner");
                    String name = home.getString("name");

                    ACHome homeInfo = new ACHome(homeId, ownerId, name);
                    result.add(homeInfo);
                }
                callback.success(result);
            }
        });
    }

    /**
     * Lists the rooms of one home; homeId must be positive.
     */
    @Override
    public void listRooms(long homeId, final PayloadCallback<List<ACRoom>> callback) {
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("listRooms");
        acMsg.put("homeId", homeId);
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                // Each room is mapped as in createRoom, and the result keeps the order of the
                // reply list.
                List<ACObject> rooms = retMsg.getList("rooms");
                List<ACRoom> result = new ArrayList<ACRoom>();
                for (ACObject room : rooms) {
                    long groupId = room.getLong("homeId");
                    long roomId = room.getLong("roomId");
                    long ownerId = room.getLong("owner");
                    String name = room.getString("name");

                    ACRoom roomInfo = new ACRoom(groupId, roomId, ownerId, name);
                    result.add(roomInfo);
                }
                callback.success(result);
            }
        });
    }

    /**
     * Lists a home's devices without status. No "status" field is sent or read, and setStatus is
     * never called on these devices.
     */
    @Override
    public void listHomeDevices(long homeId, final PayloadCallback<List<ACUserDevice>> callback) {
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("listHomeDevices");
        acMsg.put("homeId", homeId);
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                List<ACObject> devices = retMsg.getList("devices");
                List<ACUserDevice> result = new ArrayList<ACUserDevice>();
                for (ACObject dev : devices) {
                    String aesKey = dev.getString("aesKey");
                    long deviceId = dev.getLong("deviceId");
                    long ownerId = dev.getLong("owner");
                    String physicalDeviceId = dev.getString("physicalDeviceId");
                    long subDomainId = dev.getLong("subDomainId");
                    String subDomain = dev.getString("subDomainName");
                    String deviceName = dev.getString("name");
                    long gatewayDeviceId = dev.getLong("gatewayDeviceId");
                    long rootId = dev.getLong("rootId");

                    ACUserDevice device = new ACUserDevice(deviceId, ownerId, deviceName, subDomainId, subDomain, aesKey,
                            physicalDeviceId, gatewayDeviceId, rootId);
                    result.add(device);
                }
                callback.success(result);
            }
        });
    }

    /**
     * Uses the same "listHomeDevices" operation name as listHomeDevices but adds status=true, then
     * reads a "status" field for each device and merges it with locally found devices.
     */
    @Override
    public void listHomeDevicesWithStatus(long homeId, final PayloadCallback<List<ACUserDevice>> callback) {
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("listHomeDevices");
        acMsg.put("homeId", homeId);
        acMsg.put("status", true);
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                List<ACObject> devices = retMsg.getList("devices");
                List<ACUserDevice> result = new ArrayList<ACUserDevice>();
                for (ACObject dev : devices) {
                    String aesKey = dev.getString("aesKey");
                    long deviceId = dev.getLong("deviceId");
                    long ownerId = dev.getLong("owner");
                    String physicalDeviceId = dev.getString("physicalDeviceId");
                    long subDomainId = dev.getLong("subDomainId");
                    String subDomain = dev.getString("subDomainName");
                    String deviceName = dev.getString("name");
                    long gatewayDeviceId = dev.getLong("gatewayDeviceId");
                    long rootId = dev.getLong("rootId");
                    // status is read as a long so it can be compared with the ACUserDevice
                    // constants, and it is narrowed with an int cast when it is stored.
                    long status = dev.getLong("status");

                    // A null or empty ACConstant.deviceFinds list leaves the status from the reply
                    // unchanged.
                    if (ACConstant.deviceFinds != null && ACConstant.deviceFinds.size() > 0) {
                        for (ACDeviceFind deviceFind : ACConstant.deviceFinds) {
                            // A device counts as locally found when a deviceFind has an equal
                            // physicalDeviceId. For example, if the reply says OFFLINE and a match
                            // exists, the status becomes LOCAL_ONLINE; if the reply says anything
                            // else and a match exists, it becomes BOTH_ONLINE; with no match, the
                            // reply's value stays.
                            if (deviceFind.getPhysicalDeviceId().equals(physicalDeviceId)) {
                                if (status == ACUserDevice.OFFLINE) {
                                    status = ACUserDevice.LOCAL_ONLINE;
                                } else {
                                    status = ACUserDevice.BOTH_ONLINE;
                                }
                            }
                        }
                    }

                    ACUserDevice device = new ACUserDevice(deviceId, ownerId, deviceName, subDomainId, subDomain, aesKey,
                            physicalDeviceId, gatewayDeviceId, rootId);
                    // setStatus is called after construction because the constructor takes no
                    // status argument.
                    device.setStatus((int) status);
                    result.add(device);
                }
                callback.success(result);
            }
        });
    }

    /**
     * groupId here is the room id and is sent under the "roomId" key. Both ids must be positive,
     * and the devices get no status.
     */
    @Override
    public void listRoomDevices(long homeId, long groupId, final PayloadCallback<List<ACUserDevice>> callback) {
        if (homeId <= 0 || groupId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("listRoomDevices");
        acMsg.put("homeId", homeId);
        acMsg.put("roomId", groupId);
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                List<ACObject> devices = retMsg.getList("devices");
                List<ACUserDevice> result = new ArrayList<ACUserDevice>();
                for (ACObject dev : devices) {
                    String aesKey = dev.getString("aesKey");
                    long deviceId = dev.getLong("deviceId");
                    long ownerId = dev.getLong("owner");
                    String physicalDeviceId = dev.getString("physicalDeviceId");
                    long subDomainId = dev.getLong("subDomainId");
                    String subDomain = dev.getString("subDomainName");
                    String deviceName = dev.getString("name");
                    long gatewayDeviceId = dev.getLong("gatewayDeviceId");
                    long rootId = dev.getLong("rootId");

                    ACUserDevice device = new ACUserDevice(deviceId, ownerId, deviceName, subDomainId, subDomain, aesKey,
                            physicalDeviceId, gatewayDeviceId, rootId);
                    result.add(device);
                }
                callback.success(result);
            }
        });
    }

    @Override
    public void listRoomDevicesWithStatus(long homeId, long groupId, final PayloadCallback<List<ACUserDevice>> callback) {
        if (homeId <= 0 || groupId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        // Makes the same request as listRoomDevices plus status=true, and applies the same
        // local-discovery merge as listHomeDevicesWithStatus.
        acMsg.setName("listRoomDevices");
        acMsg.put("status", true);
        acMsg.put("homeId", homeId);
        acMsg.put("roomId", groupId);
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                List<ACObject> devices = retMsg.getList("devices");
                List<ACUserDevice> result = new ArrayList<ACUserDevice>();
                for (ACObject dev : devices) {
                    String aesKey = dev.getString("aesKey");
                    long deviceId = dev.getLong("deviceId");
                    long ownerId = dev.getLong("owner");
                    String physicalDeviceId = dev.getString("physicalDeviceId");
                    long subDomainId = dev.getLong("subDomainId");
                    String subDomain = dev.getString("subDomainName");
                    String deviceName = dev.getString("name");
                    long gatewayDeviceId = dev.getLong("gatewayDeviceId");
                    long rootId = dev.getLong("rootId");
                    long status = dev.getLong("status");

                    if (ACConstant.deviceFinds != null && ACConstant.deviceFinds.size() > 0) {
                        for (ACDeviceFind deviceFind : ACConstant.deviceFinds) {
                            if (deviceFind.getPhysicalDeviceId().equals(physicalDeviceId)) {
                                // Same rule as in listHomeDevicesWithStatus: when a match exists,
                                // OFFLINE becomes LOCAL_ONLINE and any other status becomes
                                // BOTH_ONLINE.
                                if (status == ACUserDevice.OFFLINE) {
                                    status = ACUserDevice.LOCAL_ONLINE;
                                } else {
                                    status = ACUserDevice.BOTH_ONLINE;
                                }
                            }
                        }
                    }

                    ACUserDevice device = new ACUserDevice(deviceId, ownerId, deviceName, subDomainId, subDomain, aesKey,
                            physicalDeviceId, gatewayDeviceId, rootId);
                    device.setStatus((int) status);
                    result.add(device);
                }
                callback.success(result);
            }
        });
    }

    /**
     * Lists the members of a home, with their user type, phone, email and nickname taken from each
     * "users" entry.
     */
    @Override
    public void listHomeUsers(long homeId, final PayloadCallback<List<ACHomeUser>> callback) {
        if (homeId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("listHomeUsers");
        acMsg.put("homeId", homeId);
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                List<ACObject> users = retMsg.getList("users");
                List<ACHomeUser> result = new ArrayList<ACHomeUser>();
                for (ACObject u : users) {
                    long userId = u.getLong("userId");
                    // This homeId is read from each user entry and shadows the method parameter,
                    // so each ACHomeUser carries the id from the reply.
                    long homeId = u.getLong("homeId");
                    // userType is read as a long and passed to ACHomeUser unchanged; this file
                    // gives its values no meaning.
                    long type = u.getLong("userType");
                    String phone = u.getString("phone");
                    String email = u.getString("email");
                    String nickName = u.getString("nickName");

                    ACHomeUser user = new ACHomeUser(userId, homeId, type, phone, email, nickName);
                    result.add(user);
                }
                callback.success(result);
            }
        });
    }

    /**
     * Renames a home. An empty name is refused before any request is built, and the reply carries
     * no payload.
     */
    @Override
    public void changeHomeName(long homeId, String name, final VoidCallback callback) {
        if (homeId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("changeHomeName");
        acMsg.put("homeId", homeId);
        acMsg.put("name", name);
        sendReq(acMsg, callback);
    }

    /**
     * Renames a room. As in listRoomDevices, groupId is the room id and is sent under "roomId";
     * all three arguments are checked.
     */
    @Override
    public void changeRoomName(long homeId, long groupId, String name, final VoidCallback callback) {
        if (homeId <= 0 || groupId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("changeRoomName");
        acMsg.put("homeId", homeId);
        acMsg.put("roomId", groupId);
        acMsg.put("name", name);
        sendReq(acMsg, callback);
    }

}
