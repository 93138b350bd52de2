/*
 * Snapshot of one measurement for the app. convertData copies the time, weight, BMI and body fat
 * from the service's BleScaleData and keeps references to the given device and user. It returns
 * this so it can be chained.
 */
package com.yolanda.health.qnblesdk.out;

import com.dravanex.scale.model.BleScaleData;

import java.util.Date;

/**
 * 一次测量的结果：体重 kg、BMI、体脂率 %，以及测量的设备和用户
 */
public class QNScaleData {

    private QNBleDevice device;
    private QNUser user;
    private Date measureTime;
    private double weight;
    private double bmi;
    private double bodyfat;

    /**
     * All fields stay 0 or null until this is called; nothing is computed, only copied.
     */
    public QNScaleData convertData(QNBleDevice device, BleScaleData data, QNUser user) {
        this.device = device;
        this.user = user;
        measureTime = data.getMeasureTime();
        weight = data.getWeight();
        bmi = data.getBmi();
        bodyfat = data.getBodyfat();
        return this;
    }

    public QNBleDevice getDevice() {
        return device;
    }

    public QNUser getUser() {
        return user;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public double getWeight() {
        return weight;
    }

    public double getBmi() {
        return bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }
}
