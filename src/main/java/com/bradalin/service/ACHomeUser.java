package com.bradalin.service;

/**
 * 家庭的一个成员
 */
public class ACHomeUser {
    private final long userId;
    private final long homeId;
    private final long userType;
    private final String phone;
    private final String email;
    private final String nickName;

    public ACHomeUser(long userId, long homeId, long userType, String phone, String email, String nickName) {
        this.userId = userId;
        this.homeId = homeId;
        this.userType = userType;
        this.phone = phone;
        this.email = email;
        this.nickName = nickName;
    }

    public long getUserId() {
        return userId;
    }

    public long getHomeId() {
        return homeId;
    }

    public long getUserType() {
        return userType;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getNickName() {
        return nickName;
    }
}
