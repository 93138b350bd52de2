package com.yolanda.health.qnblesdk.listener;

import java.util.UUID;

/**
 * App 自己的蓝牙连接：{@link com.yolanda.health.qnblesdk.out.QNBleProtocolHandler} 要写给秤或从秤读的，
 * 都经它发出。特征值见 BleScaleManager 的说明。
 */
public interface QNBleProtocolDelegate {

    /**
     * 把数据写到秤的这个特征值
     */
    void writeData(UUID characteristic, byte[] data);

    /**
     * 读秤的这个特征值，读到的值交给 QNBleProtocolHandler.receiveBleData
     */
    void readData(UUID characteristic);
}
