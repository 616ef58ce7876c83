/*
 * Immutable room record of id and name, set in the constructor and read through getters.
 */
package com.bradalin.service;

/**
 * 家庭里的一个房间
 */
public class ACRoom {
    private final long roomId;
    private final String name;

    public ACRoom(long homeId, long roomId, long owner, String name) {
        this.roomId = roomId;
        this.name = name;
    }

    public long getRoomId() {
        return roomId;
    }

    public String getName() {
        return name;
    }
}
