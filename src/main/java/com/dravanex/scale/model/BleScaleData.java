/*
 * Holds one measurement: scale MAC, time, weight, impedance, and the BMI and body fat derived from
 * them. It travels as a Parcelable. WspDecoderAdapter fills the raw fields from scale packets.
 * ScaleMeasuredBean.generate copies them into a fresh instance and adds BMI and body fat. The
 * parcel constructor mirrors writeToParcel field for field, and a null measure time is encoded as
 * Long.MIN_VALUE.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 一次测量：秤给出的体重和阻抗，以及 {@link ScaleMeasuredBean#generate()} 算出的 BMI 和体脂率
 */
public class BleScaleData implements Parcelable {

    private String mac;
    private Date measureTime;
    /**
     * 体重，单位 kg
     */
    private double weight;
    /**
     * 生物电阻抗，单位 Ω；0 表示没有测到
     */
    private int resistance;
    /**
     * Body mass index in kg/m², rounded to one decimal by ScaleMeasuredBean.generate; stays 0
     * until generate sets it.
     */
    private double bmi;
    /**
     * 体脂率，单位 %
     */
    private double bodyfat;
    /**
     * 测量用户的性别，见 {@link BleUser#getGender()}
     */
    private int gender;

    public BleScaleData() {
    }

    /**
     * Must read in the writeToParcel order: mac, time, weight, resistance, bmi, bodyfat, gender.
     */
    protected BleScaleData(Parcel in) {
        mac = in.readString();
        long time = in.readLong();
        // Long.MIN_VALUE is the marker writeToParcel uses for a missing time, so a null Date comes
        // back as null.
        measureTime = time == Long.MIN_VALUE ? null : new Date(time);
        weight = in.readDouble();
        resistance = in.readInt();
        bmi = in.readDouble();
        bodyfat = in.readDouble();
        gender = in.readInt();
    }

    public static final Creator<BleScaleData> CREATOR = new Creator<BleScaleData>() {
        @Override
        public BleScaleData createFromParcel(Parcel in) {
            return new BleScaleData(in);
        }

        @Override
        public BleScaleData[] newArray(int size) {
            return new BleScaleData[size];
        }
    };

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getResistance() {
        return resistance;
    }

    public void setResistance(int resistance) {
        this.resistance = resistance;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public void setBodyfat(double bodyfat) {
        this.bodyfat = bodyfat;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        // Writes Long.MIN_VALUE for a null time, matching the check in the parcel constructor.
        dest.writeLong(measureTime == null ? Long.MIN_VALUE : measureTime.getTime());
        dest.writeDouble(weight);
        dest.writeInt(resistance);
        dest.writeDouble(bmi);
        dest.writeDouble(bodyfat);
        dest.writeInt(gender);
    }
}
