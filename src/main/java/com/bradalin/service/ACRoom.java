package com.bradalin.service;

/**
 * 家庭里的一个房间
 */
public class ACRoom {
    private final long homeId;
    private final long roomId;
    private final long owner;
    private final String name;

    public ACRoom(long homeId, long roomId, long owner, String name) {
        this.homeId = homeId;
        this.roomId = roomId;
        this.owner = owner;
        this.name = name;
    }

    public long getHomeId() {
        return homeId;
    }

    public long getRoomId() {
        return roomId;
    }

    public long getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }
}
