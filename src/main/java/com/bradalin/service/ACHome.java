/*
 * Immutable home record of id and name, set in the constructor and read through getters.
 */
package com.bradalin.service;

/**
 * 一个家庭
 */
public class ACHome {
    private final long homeId;
    private final String name;

    public ACHome(long homeId, long owner, String name) {
        this.homeId = homeId;
        this.name = name;
    }

    public long getHomeId() {
        return homeId;
    }

    public String getName() {
        return name;
    }
}
