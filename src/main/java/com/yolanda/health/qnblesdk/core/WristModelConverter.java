/*
 * Converts public SDK users and devices into wrist module objects. It returns null whenever the
 * input is null or unusable, so callers need a single null check.
 */
package com.yolanda.health.qnblesdk.core;

import com.dravanex.scale.model.BleUser;
import com.dravanex.wrist.model.WristBleUser;
import com.dravanex.wrist.model.WristDevice;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNUser;

/**
 * 把对外的设备、用户转成手环模块用的对象
 */
public class WristModelConverter {

    /**
     * @return 手环用户；用户为 null 或性别不合法时为 null
     */
    public static WristBleUser toWristUser(QNUser user) {
        BleUser bleUser = user == null ? null : user.toBleUser(user);
        if (bleUser == null) {
            return null;
        }
        // Gender is copied unchanged, so the BleUser coding carries over rather than the WSP
        // coding used for scales.
        return new WristBleUser(bleUser.getUserId(), bleUser.getHeight(), bleUser.getGender(), bleUser.getBirthday());
    }

    /**
     * @return 手环；设备为 null 或不是手环（设备类型 200）时为 null
     */
    public static WristDevice toWristDevice(QNBleDevice device) {
        // Any other device type, such as a scale, is rejected here instead of producing a
        // WristDevice from its MAC.
        if (device == null || device.getDeviceType() != 200) {
            return null;
        }
        return new WristDevice(device.getMac());
    }
}
