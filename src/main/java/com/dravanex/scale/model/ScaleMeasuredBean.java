/*
 * Pairs a measurement with the user who made it and derives body values. generate subtracts the
 * user's clothes weight and computes BMI from height. When impedance is present it also computes
 * body fat from the fat-free-mass formula. It returns a new pair built on a new BleScaleData,
 * leaving the original data untouched, while both pairs share the same user object. Both parts are
 * parcelled as nested Parcelables.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一次测量和测量它的用户
 */
public class ScaleMeasuredBean implements Parcelable {

    private BleScaleData data;
    private BleUser user;

    public ScaleMeasuredBean() {
    }

    public ScaleMeasuredBean(BleScaleData data, BleUser user) {
        this.data = data;
        this.user = user;
    }

    protected ScaleMeasuredBean(Parcel in) {
        // Reads the two nested objects in writeToParcel order, passing each class's own loader so
        // its CREATOR can be found.
        data = in.readParcelable(BleScaleData.class.getClassLoader());
        user = in.readParcelable(BleUser.class.getClassLoader());
    }

    public static final Creator<ScaleMeasuredBean> CREATOR = new Creator<ScaleMeasuredBean>() {
        @Override
        public ScaleMeasuredBean createFromParcel(Parcel in) {
            return new ScaleMeasuredBean(in);
        }

        @Override
        public ScaleMeasuredBean[] newArray(int size) {
            return new ScaleMeasuredBean[size];
        }
    };

    public BleScaleData getData() {
        return data;
    }

    public BleUser getUser() {
        return user;
    }

    /**
     * 按用户算出 BMI 和体脂率：体重先减去服装重量；BMI = 体重 / 身高²；有阻抗时体脂率由
     * 无脂体重（Sun 等 2003 年的生物电阻抗公式）得出，男 FFM = -10.68 + 0.65·H²/R + 0.26·W + 0.02·R，
     * 女 FFM = -9.53 + 0.69·H²/R + 0.17·W + 0.02·R（H 单位 cm，R 单位 Ω，W 单位 kg）。
     *
     * @return 带计算结果的测量；没有数据、用户、身高或体重时为 null
     */
    public ScaleMeasuredBean generate() {
        // A height of 0 or less would make the BMI divisor zero, so such users give null, as do a
        // missing measurement or user.
        if (data == null || user == null || user.getHeight() <= 0) {
            return null;
        }
        // Example: 70.4 kg on the scale with 0.4 kg of clothes gives 70.0 kg; clothes weighing as
        // much as the reading or more give null.
        double weight = data.getWeight() - user.getClothesWeight();
        if (weight <= 0) {
            return null;
        }
        BleScaleData result = new BleScaleData();
        result.setMac(data.getMac());
        result.setMeasureTime(data.getMeasureTime());
        result.setResistance(data.getResistance());
        result.setGender(user.getGender());
        result.setWeight(round(weight));
        // Example: 175 cm becomes 1.75 m; 70.0 / 3.0625 = 22.857, stored as 22.9.
        double heightM = user.getHeight() / 100.0;
        result.setBmi(round(weight / (heightM * heightM)));
        int r = data.getResistance();
        // Resistance 0 means no impedance was measured, so bodyfat stays 0 in the result.
        if (r > 0) {
            // Done in double so H²/R is not cut by integer division. Example: 175·175 / 500 =
            // 61.25; for a male at 70 kg, FFM = -10.68 + 39.81 + 18.2 + 10 = 57.33 kg.
            double h2r = user.getHeight() * (double) user.getHeight() / r;
            double ffm = user.getGender() == BleUser.GENDER_MALE
                    ? -10.68 + 0.65 * h2r + 0.26 * weight + 0.02 * r
                    : -9.53 + 0.69 * h2r + 0.17 * weight + 0.02 * r;
            // Clamped at 0, so an FFM above the weight never gives negative fat. Continuing the
            // example: (70 - 57.33) / 70 · 100 = 18.1.
            result.setBodyfat(round(Math.max(0, (weight - ffm) / weight * 100)));
        }
        return new ScaleMeasuredBean(result, user);
    }

    private static double round(double value) {
        // Rounds to one decimal: 22.857 becomes 228.57, Math.round gives 229, and dividing by 10
        // gives 22.9.
        return Math.round(value * 10) / 10.0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(data, flags);
        dest.writeParcelable(user, flags);
    }
}
