/*
 * One record stored on the scale before it is matched to a user. getStoreData copies the device
 * address and the record's time, weight and resistance, then returns this. No body-composition
 * values are derived because no user is attached.
 */
package com.yolanda.health.qnblesdk.out;

import com.dravanex.scale.model.BleScaleData;

import java.util.Date;

/**
 * 秤上存储的一次测量：还没有对应的用户，只有秤测到的体重 kg 和阻抗 Ω
 */
public class QNScaleStoreData {

    private String mac;
    private Date measureTime;
    private double weight;
    private int resistance;

    public QNScaleStoreData getStoreData(BleScaleData data, QNBleDevice device) {
        mac = device.getMac();
        measureTime = data.getMeasureTime();
        weight = data.getWeight();
        resistance = data.getResistance();
        return this;
    }

    public String getMac() {
        return mac;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public double getWeight() {
        return weight;
    }

    public int getResistance() {
        return resistance;
    }
}
