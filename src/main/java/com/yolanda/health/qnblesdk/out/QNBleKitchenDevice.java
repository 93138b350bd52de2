/*
 * Reads a kitchen scale's weighing from its advertisement after fill has set the shared device
 * fields. Weight and tare come from the same two 16-bit slots the broadcast scale uses. Weight is
 * divided by ten rather than a hundred, and four status bits come from the flag byte. buildData
 * must run before the getters mean anything.
 */
package com.yolanda.health.qnblesdk.out;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * 扫描到的厨房秤（123）和它广播里的称量，字段见 {@link ScaleBleUtils}
 */
public class QNBleKitchenDevice extends QNBleDevice {

    private double weight;
    private int tareWeight;
    private boolean peel;
    private boolean negative;
    private boolean overload;
    private boolean steady;

    public void buildData(ScanResult scanResult) {
        fill(scanResult, true);
        byte[] data = ScaleBleUtils.scaleData(scanResult);
        int flags = ScaleBleUtils.flags(scanResult);
        // Tenths of a gram, so 1234 gives 123.4 g. The value has no sign; only the negative flag
        // says whether the weight is below zero.
        weight = ScaleBleUtils.uint16(data, 7) / 10.0;
        // Tare stays as the raw whole-gram value and is not scaled.
        tareWeight = ScaleBleUtils.uint16(data, 9);
        peel = (flags & ScaleBleUtils.FLAG_PEEL) != 0;
        negative = (flags & ScaleBleUtils.FLAG_NEGATIVE) != 0;
        overload = (flags & ScaleBleUtils.FLAG_OVERLOAD) != 0;
        steady = (flags & ScaleBleUtils.FLAG_STEADY) != 0;
    }

    /**
     * @return 重量，单位 g（负重量时为其绝对值，见 {@link #isNegative()}）
     */
    public double getWeight() {
        return weight;
    }

    /**
     * @return 去皮重量，单位 g
     */
    public int getTareWeight() {
        return tareWeight;
    }

    public boolean isPeel() {
        return peel;
    }

    public boolean isNegative() {
        return negative;
    }

    public boolean isOverload() {
        return overload;
    }

    public boolean isSteady() {
        return steady;
    }
}
