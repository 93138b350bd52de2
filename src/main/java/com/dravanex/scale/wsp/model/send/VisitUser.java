/*
 * Holds the user index and key that identify one user on the scale, as a Parcelable whose two ints
 * are written and read in the same order.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 秤上的一个用户：用户序号和注册时设置的密钥（WSP 的 consent code，0~9999）
 */
public class VisitUser implements Parcelable {

    private final int userIndex;
    private final int key;

    public VisitUser(int userIndex, int key) {
        this.userIndex = userIndex;
        this.key = key;
    }

    /**
     * Must read userIndex and then key, matching writeToParcel. Swapping the order would exchange
     * the two values without any error.
     */
    protected VisitUser(Parcel in) {
        userIndex = in.readInt();
        key = in.readInt();
    }

    public static final Creator<VisitUser> CREATOR = new Creator<VisitUser>() {
        @Override
        public VisitUser createFromParcel(Parcel in) {
            return new VisitUser(in);
        }

        @Override
        public VisitUser[] newArray(int size) {
            return new VisitUser[size];
        }
    };

    public int getUserIndex() {
        return userIndex;
    }

    public int getKey() {
        return key;
    }

    @Override
    public String toString() {
        // Prints both fields as given; for example, userIndex 2 and key 1234 give
        // VisitUser{userIndex=2, key=1234}.
        return "VisitUser{userIndex=" + userIndex + ", key=" + key + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userIndex);
        dest.writeInt(key);
    }
}
