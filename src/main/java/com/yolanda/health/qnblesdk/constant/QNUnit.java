/*
 * Integer constants 0 to 3 for the app-side weight unit; UnitConverter turns these into scale
 * units.
 */
package com.yolanda.health.qnblesdk.constant;

/**
 * 体重单位
 */
public interface QNUnit {

    int WEIGHT_UNIT_KG = 0;
    int WEIGHT_UNIT_LB = 1;
    int WEIGHT_UNIT_JIN = 2;
    int WEIGHT_UNIT_ST = 3;
}
