/*
 * Immutable record of one home member's type code and nick name, fixed by the constructor.
 */
package com.bradalin.service;

/**
 * 家庭的一个成员
 */
public class ACHomeUser {
    private final long userType;
    private final String nickName;

    public ACHomeUser(long userId, long homeId, long userType, String phone, String email, String nickName) {
        this.userType = userType;
        this.nickName = nickName;
    }

    /** 1 为家庭的管理员，0 为成员 */
    public long getUserType() {
        return userType;
    }

    public String getNickName() {
        return nickName;
    }
}
