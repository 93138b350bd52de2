/*
 * Plain holder for scan and unit settings. Every field starts at false or 0, and the setters store
 * values exactly as given. The rules in the field comments, such as the 3000 ms minimum duration,
 * are therefore applied by the code that reads the values, not here.
 */
package com.yolanda.health.qnblesdk.out;

/**
 * SDK 的配置，App 通过 QNBleApi.getConfig() 取得后修改
 */
public class QNConfig {

    /**
     * 是否每次扫描到同一设备都回调
     */
    private boolean allowDuplicates;

    /**
     * 是否只回调亮屏的设备
     */
    private boolean onlyScreenOn;

    /**
     * 扫描时长，单位 ms；0 表示不自动停止，小于 3000 按 3000
     */
    private int duration;

    /**
     * 体重单位，见 {@link com.yolanda.health.qnblesdk.constant.QNUnit}
     */
    private int unit;

    /**
     * 扫描时是否不检测定位功能
     */
    private boolean notCheckGPS;

    /**
     * 扫描时手机是否同时发出广播（增强广播秤的连接）
     */
    private boolean enhanceBleBroadcast;

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public boolean isOnlyScreenOn() {
        return onlyScreenOn;
    }

    public void setOnlyScreenOn(boolean onlyScreenOn) {
        this.onlyScreenOn = onlyScreenOn;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * No clamping happens here: 1500 or a negative value is stored unchanged.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public boolean isNotCheckGPS() {
        return notCheckGPS;
    }

    public void setNotCheckGPS(boolean notCheckGPS) {
        this.notCheckGPS = notCheckGPS;
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    public void setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
        this.enhanceBleBroadcast = enhanceBleBroadcast;
    }
}
