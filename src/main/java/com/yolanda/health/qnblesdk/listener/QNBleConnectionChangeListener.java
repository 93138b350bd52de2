/*
 * Listener for a device's connection lifecycle, from connecting through service search to
 * disconnecting and disconnected. It also has an error callback carrying a code and a callback for
 * device state changes.
 */
package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleDevice;

/**
 * 设备连接状态的监听
 */
public interface QNBleConnectionChangeListener {

    void onConnecting(QNBleDevice device);

    void onConnected(QNBleDevice device);

    void onServiceSearchComplete(QNBleDevice device);

    void onDisconnecting(QNBleDevice device);

    void onDisconnected(QNBleDevice device);

    void onConnectError(QNBleDevice device, int errorCode);

    /**
     * @param state 测量状态 5-9，或手环就绪时的 4
     */
    void onDeviceStateChange(QNBleDevice device, int state);
}
