/*
 * Immutable wrist band user record; the constructor stores id, height, gender and birthday as
 * given, and no getters are exposed.
 */
package com.dravanex.wrist.model;

import java.util.Date;

/**
 * 手环的用户
 */
public class WristBleUser {

    private final String userId;
    private final int height;
    /**
     * 与 BleUser 相同：1 男、0 女
     */
    private final int gender;
    private final Date birthday;

    public WristBleUser(String userId, int height, int gender, Date birthday) {
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthday = birthday;
    }
}
