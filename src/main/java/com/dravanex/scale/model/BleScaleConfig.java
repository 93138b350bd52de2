/*
 * Holds the unit the scale should display, which is 1 (kg) until a caller sets another of the
 * listed codes.
 */
package com.dravanex.scale.model;

/**
 * 秤的配置
 */
public class BleScaleConfig {

    /**
     * 秤显示的单位：1 kg，2 lb，4 斤，8 st
     */
    private int scaleUnit = 1;

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }
}
