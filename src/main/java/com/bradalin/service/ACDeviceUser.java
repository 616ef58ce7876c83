/*
 * Immutable record of one bound user: the numeric id, the name and a type code, all set once in
 * the constructor and read through getters.
 */
package com.bradalin.service;

/**
 * 绑定了某台设备的一个用户
 */
public class ACDeviceUser {
    private final long userId;
    private final String name;
    private final int userType;

    public ACDeviceUser(long userId, String name, int userType) {
        this.userId = userId;
        this.name = name;
        this.userType = userType;
    }

    public long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    /** 1 为管理员，其余为普通用户 */
    public int getUserType() {
        return userType;
    }
}
