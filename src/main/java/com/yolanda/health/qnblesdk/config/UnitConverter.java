package com.yolanda.health.qnblesdk.config;

import com.yolanda.health.qnblesdk.constant.QNUnit;

/**
 * App 的单位（{@link QNUnit}）转为秤配置的单位（BleScaleConfig：1 kg，2 lb，4 斤，8 st）
 */
public class UnitConverter {

    public static int toScaleUnit(int unit) {
        switch (unit) {
            case QNUnit.WEIGHT_UNIT_LB:
                return 2;
            case QNUnit.WEIGHT_UNIT_JIN:
                return 4;
            case QNUnit.WEIGHT_UNIT_ST:
                return 8;
            default:
                return 1;
        }
    }
}
