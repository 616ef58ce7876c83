/*
 * Immutable account record of user id and name, fixed once in the constructor.
 */
package com.bradalin.service;

/**
 * 登录、注册或重置密码后得到的帐号信息
 */
public class ACUserInfo {
    private final long userId;
    private final String name;

    public ACUserInfo(long userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
