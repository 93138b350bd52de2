/*
 * Maps body fat and BMI to levels 1 to 4 by counting the thresholds reached. The male table is
 * used only for GENDER_MALE, and every other gender value uses the female table.
 */
package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

/**
 * 默认等级，1 偏低、2 标准、3 偏高、4 过高。BMI 按 WHO 的分级：18.5、25、30；体脂率按 Gallagher 等
 * （2000）20-39 岁的分级：男 8%、20%、25%，女 21%、33%、39%。
 */
public class DefaultFatAndBmiLevelAdapter implements FatAndBmiLevelAdapter {

    private static final double[] BMI_BANDS = {18.5, 25, 30};
    private static final double[] MALE_FAT_BANDS = {8, 20, 25};
    private static final double[] FEMALE_FAT_BANDS = {21, 33, 39};

    @Override
    public int getBodyfatLevel(BleScaleData data) {
        return level(data.getBodyfat(), data.getGender() == BleUser.GENDER_MALE ? MALE_FAT_BANDS : FEMALE_FAT_BANDS);
    }

    @Override
    public int getBmiLevel(BleScaleData data) {
        return level(data.getBmi(), BMI_BANDS);
    }

    private static int level(double value, double[] bands) {
        int level = 1;
        for (double band : bands) {
            // Thresholds are inclusive: BMI 25 reaches 18.5 and 25, giving 3, and female body fat
            // 20 reaches none, giving 1.
            if (value >= band) {
                level++;
            }
        }
        return level;
    }
}
