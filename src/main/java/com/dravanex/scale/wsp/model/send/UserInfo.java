/*
 * Carries the user profile to be written to the scale as a Parcelable. The five fields are written
 * and read back in one fixed order, with the birthday flattened to epoch milliseconds.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 写入秤的用户资料：先以 userIndex 和 key 取得授权，再写生日、性别（WSP 的编码：0 男，1 女）和身高（cm）
 */
public class UserInfo implements Parcelable {

    private final int userIndex;
    private final int key;
    private final Date birthday;
    private final int gender;
    private final int height;

    public UserInfo(int userIndex, int key, Date birthday, int gender, int height) {
        this.userIndex = userIndex;
        this.key = key;
        this.birthday = birthday;
        this.gender = gender;
        this.height = height;
    }

    /**
     * Reads in exactly the order writeToParcel writes: userIndex, key, birthday millis, gender,
     * height. All but birthday are ints, so reordering either side silently swaps values instead
     * of failing.
     */
    protected UserInfo(Parcel in) {
        userIndex = in.readInt();
        key = in.readInt();
        birthday = new Date(in.readLong());
        gender = in.readInt();
        height = in.readInt();
    }

    /**
     * Lets Android recreate single UserInfo objects and arrays of them from a Parcel.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public int getUserIndex() {
        return userIndex;
    }

    public int getKey() {
        return key;
    }

    public Date getBirthday() {
        return birthday;
    }

    public int getGender() {
        return gender;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userIndex);
        dest.writeInt(key);
        // Requires a non-null birthday, because getTime() on null throws and no null marker is
        // written.
        dest.writeLong(birthday.getTime());
        dest.writeInt(gender);
        dest.writeInt(height);
    }
}
