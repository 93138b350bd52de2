/*
 * Holds the profile of the person being measured. initUser fills the fields and returns this, and
 * the longer overload also sets clothes weight. toBleUser maps the profile into the service's
 * BleUser. Shape and goal are kept for callers, but toBleUser does not copy them.
 */
package com.yolanda.health.qnblesdk.out;

import com.dravanex.scale.model.BleUser;
import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;

import java.util.Date;

/**
 * 测量的用户，由 {@link QNBleApi#buildUser} 构造
 */
public class QNUser {

    private String userId;
    /**
     * 身高，单位 cm
     */
    private int height;
    /**
     * "male" 或 "female"
     */
    private String gender;
    private Date birthday;
    /**
     * 0 普通模式，1 运动员模式
     */
    private int athleteType;
    /**
     * Both default to NONE, which AlgorithmResolver.resolve maps to 0.
     */
    private UserShape userShape = UserShape.SHAPE_NONE;
    private UserGoal userGoal = UserGoal.GOAL_NONE;
    /**
     * 服装重量，单位 kg
     */
    private double clothesWeight;

    /**
     * This form leaves clothesWeight alone, so reusing an object keeps an earlier clothes weight,
     * while a new object has 0.
     */
    public QNUser initUser(String userId, int height, String gender, Date birthday, int athleteType,
                           UserShape userShape, UserGoal userGoal) {
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthday = birthday;
        this.athleteType = athleteType;
        this.userShape = userShape;
        this.userGoal = userGoal;
        return this;
    }

    public QNUser initUser(String userId, int height, String gender, Date birthday, int athleteType,
                           UserShape userShape, UserGoal userGoal, double clothesWeight) {
        // Runs the shorter form first so both overloads share one set of assignments.
        initUser(userId, height, gender, birthday, athleteType, userShape, userGoal);
        this.clothesWeight = clothesWeight;
        return this;
    }

    /**
     * @return 服务使用的用户；性别不是 male 或 female 时为 null
     */
    public BleUser toBleUser(QNUser user) {
        // Reads only the argument's fields, never this object's.
        BleUser bleUser = new BleUser();
        // The comparison is case-sensitive, and a null gender is handled too: "Male" or null
        // returns null before any other field is copied.
        if ("male".equals(user.gender)) {
            bleUser.setGender(BleUser.GENDER_MALE);
        } else if ("female".equals(user.gender)) {
            bleUser.setGender(BleUser.GENDER_FEMALE);
        } else {
            return null;
        }
        bleUser.setUserId(user.userId);
        bleUser.setHeight(user.height);
        bleUser.setBirthday(user.birthday);
        bleUser.setAthleteType(user.athleteType);
        bleUser.setClothesWeight(user.clothesWeight);
        return bleUser;
    }

    public String getUserId() {
        return userId;
    }

    public int getHeight() {
        return height;
    }

    public String getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public UserShape getUserShape() {
        return userShape;
    }

    public UserGoal getUserGoal() {
        return userGoal;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }
}
