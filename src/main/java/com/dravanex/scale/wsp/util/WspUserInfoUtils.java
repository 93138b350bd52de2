/*
 * Maps a BleUser to a WSP UserInfo, copying index, key, birthday and height and recoding gender.
 */
package com.dravanex.scale.wsp.util;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.model.send.UserInfo;

/**
 * 把用户转成写入双模秤的用户资料
 */
public class WspUserInfoUtils {

    public static UserInfo buildUserInfo(BleUser user) {
        // WSP 的性别编码：0 男，1 女
        int gender = user.getGender() == BleUser.GENDER_MALE ? 0 : 1;
        // Any gender other than GENDER_MALE becomes 1, whatever its value.
        return new UserInfo(user.getUserIndex(), user.getUserKey(), user.getBirthday(), gender, user.getHeight());
    }
}
