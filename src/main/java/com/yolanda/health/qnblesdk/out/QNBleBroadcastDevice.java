/*
 * Builds a one-to-one broadcast scale and the measurement in its advertisement: fill sets the
 * common device fields, then weight, resistance and the steady flag come from the same scale data.
 * The getters return 0 or false until buildData has run.
 */
package com.yolanda.health.qnblesdk.out;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * 扫描到的一对一广播秤（120/121）和它广播里的测量，字段见 {@link ScaleBleUtils}
 */
public class QNBleBroadcastDevice extends QNBleDevice {

    private double weight;
    private int resistance;
    private boolean steady;

    public void buildData(Context context, ScanResult scanResult) {
        fill(scanResult, true);
        byte[] data = ScaleBleUtils.scaleData(scanResult);
        // The unsigned 16-bit value at offset 7 is in hundredths of a kilogram, so 6050 gives 60.5
        // kg.
        weight = ScaleBleUtils.uint16(data, 7) / 100.0;
        resistance = ScaleBleUtils.uint16(data, 9);
        steady = (ScaleBleUtils.flags(scanResult) & ScaleBleUtils.FLAG_STEADY) != 0;
    }

    /**
     * @return 体重，单位 kg
     */
    public double getWeight() {
        return weight;
    }

    /**
     * @return 阻抗，单位 Ω；0 表示没有测到
     */
    public int getResistance() {
        return resistance;
    }

    /**
     * @return 体重是否已稳定（测量完成）
     */
    public boolean isSteady() {
        return steady;
    }
}
