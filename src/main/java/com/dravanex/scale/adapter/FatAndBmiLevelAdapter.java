/*
 * Declares how a body-fat rate and a BMI are turned into the level numbers that get written to the
 * scale.
 */
package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

/**
 * 给体脂率和 BMI 定等级，等级写给秤显示
 */
public interface FatAndBmiLevelAdapter {

    int getBodyfatLevel(BleScaleData data);

    int getBmiLevel(BleScaleData data);
}
