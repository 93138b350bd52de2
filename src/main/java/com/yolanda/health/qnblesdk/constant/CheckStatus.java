/*
 * Lists every result code the SDK returns, pairing a numeric code with an English message. OK is
 * 0, and the errors run from 1001 to 1026, one apart, in declaration order.
 */
package com.yolanda.health.qnblesdk.constant;

/**
 * 接口调用的结果码
 */
public enum CheckStatus {
    /**
     * Only OK carries code 0, so getCode() == 0 is the success test.
     */
    OK(0, "success"),
    ERROR_NOT_INIT_SDK(1001, "the SDK is not initialised"),
    ERROR_INVALIDATE_APP_ID(1002, "invalid appId"),
    ERROR_ILLEGAL_ARGUMENT(1003, "illegal argument"),
    ERROR_BLUETOOTH_UNSUPPORTED(1004, "this phone does not support Bluetooth LE"),
    ERROR_BLUETOOTH_CLOSED(1005, "Bluetooth is off"),
    ERROR_LOCATION_PERMISSION(1006, "no location permission"),
    ERROR_FIRST_DATA_FILE_URI(1007, "the init file is missing or empty"),
    ERROR_INIT_FILE(1008, "the init file cannot be read"),
    ERROR_PACKAGE_NAME(1009, "this package is not allowed"),
    ERROR_MISS_DISCOVERY_LISTENER(1010, "no discovery listener is set"),
    ERROR_MISS_DATA_LISTENER(1011, "no data listener is set"),
    ERROR_START_SERVICE_BACKGROUND(1012, "the background service could not be started"),
    ERROR_CONNECT_WHEN_CONNECTING(1013, "the device is connecting"),
    ERROR_CONNECT_WHEN_HAS_CONNECTED(1014, "the device is already connected"),
    ERROR_USER_GENDER(1015, "gender must be male or female"),
    ERROR_USER_SHAPE_GOAL_TYPE(1016, "unsupported shape and goal"),
    ERROR_USER_ID_EMPTY(1017, "userId is empty"),
    /**
     * The 40–240 cm range exists here only as message text; this enum performs no check.
     */
    ERROR_USER_HEIGHT(1018, "height must be 40-240 cm"),
    ERROR_USER_BIRTHDAY(1019, "birthday is in the future"),
    ERROR_USER_ATHLETE_TYPE(1020, "athlete type must be 0 or 1"),
    ERROR_DEVICE_TYPE(1021, "wrong device type"),
    ERROR_WIFI_PARAMS(1022, "invalid WiFi name or password"),
    ERROR_BLE_CONNECT_OVERTIME(1023, "connection timed out"),
    ERROR_DFU_FAIL(1024, "firmware update failed"),
    ERROR_DEVICE_SEND_CMD_FAIL(1025, "sending the command failed"),
    ERROR_DEVICE_RESPONSE_OVERTIME(1026, "the device did not answer in time");

    /**
     * Each code is distinct, so searching values() by getCode() recovers exactly one constant.
     */
    private final int code;
    private final String msg;

    CheckStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
