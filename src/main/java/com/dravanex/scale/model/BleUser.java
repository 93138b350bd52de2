/*
 * Describes the person being measured: the body data used by the body-fat formula, and the index
 * and key that identify the user on the scale. It travels as a Parcelable. getAge turns the
 * birthday into whole years. ScaleMeasuredBean reads height, gender and clothes weight from this
 * object, and WspDecoderAdapter writes a new index into it after a successful registration.
 * Booleans are parcelled as single bytes and a null birthday as Long.MIN_VALUE.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

/**
 * 测量的用户。userIndex 与 userKey 为 -1 时表示秤上还没有这个用户。
 */
public class BleUser implements Parcelable {

    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_MALE = 1;

    private String userId;
    /**
     * userIndex and userKey both start at -1, the "not yet on the scale" marker; a successful
     * registration reply replaces the index.
     */
    private int userIndex = -1;
    private int userKey = -1;
    private boolean visitorMode;
    private boolean needSyncUserInfo;
    /**
     * 身高，单位 cm
     */
    private int height;
    /**
     * Holds GENDER_FEMALE (0) or GENDER_MALE (1); ScaleMeasuredBean.generate uses the female
     * formula for any value other than GENDER_MALE.
     */
    private int gender;
    private Date birthday;
    private int athleteType;
    /**
     * 服装重量，单位 kg，计算时从体重里减去
     */
    private double clothesWeight;

    public BleUser() {
    }

    /**
     * Reads fields in exactly the writeToParcel order; each boolean comes back from one byte, and
     * any nonzero byte means true.
     */
    protected BleUser(Parcel in) {
        userId = in.readString();
        userIndex = in.readInt();
        userKey = in.readInt();
        visitorMode = in.readByte() != 0;
        needSyncUserInfo = in.readByte() != 0;
        height = in.readInt();
        gender = in.readInt();
        long time = in.readLong();
        birthday = time == Long.MIN_VALUE ? null : new Date(time);
        athleteType = in.readInt();
        clothesWeight = in.readDouble();
    }

    public static final Creator<BleUser> CREATOR = new Creator<BleUser>() {
        @Override
        public BleUser createFromParcel(Parcel in) {
            return new BleUser(in);
        }

        @Override
        public BleUser[] newArray(int size) {
            return new BleUser[size];
        }
    };

    /**
     * @return 到今天的整岁数；没有生日时为 0
     */
    public int getAge() {
        // A missing birthday gives age 0 instead of failing.
        if (birthday == null) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        // Starts from the difference in calendar years, then subtracts one if this year's birthday
        // has not come yet; a birthday later than today gives a negative age.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // && binds tighter than ||, so the test reads: an earlier month, or the same month and an
        // earlier day. Example: born on the 15th of a month and checked on the 10th of that month,
        // 34 years later: 34, minus one, gives 33.
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getUserKey() {
        return userKey;
    }

    public void setUserKey(int userKey) {
        this.userKey = userKey;
    }

    public boolean isVisitorMode() {
        return visitorMode;
    }

    public void setVisitorMode(boolean visitorMode) {
        this.visitorMode = visitorMode;
    }

    public boolean isNeedSyncUserInfo() {
        return needSyncUserInfo;
    }

    public void setNeedSyncUserInfo(boolean needSyncUserInfo) {
        this.needSyncUserInfo = needSyncUserInfo;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public void setClothesWeight(double clothesWeight) {
        this.clothesWeight = clothesWeight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(userIndex);
        dest.writeInt(userKey);
        dest.writeByte((byte) (visitorMode ? 1 : 0));
        dest.writeByte((byte) (needSyncUserInfo ? 1 : 0));
        dest.writeInt(height);
        dest.writeInt(gender);
        // Long.MIN_VALUE marks a null birthday, matching the check in the parcel constructor.
        dest.writeLong(birthday == null ? Long.MIN_VALUE : birthday.getTime());
        dest.writeInt(athleteType);
        dest.writeDouble(clothesWeight);
    }
}
