/*
 * Delegates unit mapping entirely to UnitTransform.bleToBroadcast; the QNUnit value is not
 * range-checked here.
 */
package com.yolanda.health.qnblesdk.config;

import com.dravanex.scale.decoder.utils.UnitTransform;
import com.yolanda.health.qnblesdk.constant.QNUnit;

/**
 * App 的单位（{@link QNUnit}）转为秤配置的单位（BleScaleConfig：1 kg，2 lb，4 斤，8 st）
 */
public class UnitConverter {

    public static int toScaleUnit(int unit) {
        return UnitTransform.bleToBroadcast(unit);
    }
}
