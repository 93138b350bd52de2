/*
 * Eager singleton whose getDevice returns a new, empty QNBleDevice on every call, never a shared
 * one.
 */
package com.yolanda.health.qnblesdk.out;

/**
 * 提供构建设备用的 {@link QNBleDevice}
 */
public class BleDeviceProvider {

    private static final BleDeviceProvider INSTANCE = new BleDeviceProvider();

    public static BleDeviceProvider getInstance() {
        return INSTANCE;
    }

    public QNBleDevice getDevice() {
        return new QNBleDevice();
    }
}
