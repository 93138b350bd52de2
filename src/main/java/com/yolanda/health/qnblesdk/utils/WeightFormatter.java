/*
 * Formats a kilogram weight as display text for a scale unit code.
 */
package com.yolanda.health.qnblesdk.utils;

import java.util.Locale;

/**
 * 把 kg 体重按秤配置的单位（1 kg，2 lb，4 斤，8 st）转为显示文本：
 * kg、lb、斤保留一位小数，如 "60.5"；st 显示为 英石:磅，磅保留一位小数，如 "9:7.4"
 */
public class WeightFormatter {

    private static final double LB_PER_KG = 2.2046226218;

    public static String format(double kg, int scaleUnit) {
        switch (scaleUnit) {
            case 2:
                return String.format(Locale.US, "%.1f", kg * LB_PER_KG);
            case 4:
                return String.format(Locale.US, "%.1f", kg * 2);
            case 8:
                // Rounding to tenths of a pound before splitting keeps the result from showing
                // 14.0 pounds. For 60 kg: 132.277 lb gives 1323 tenths, which is 9 stone with 63
                // left over, so the text is "9:6.3".
                long tenthLb = Math.round(kg * LB_PER_KG * 10);
                return String.format(Locale.US, "%d:%.1f", tenthLb / 140, (tenthLb % 140) / 10.0);
            default:
                return String.format(Locale.US, "%.1f", kg);
        }
    }
}
