/*
 * Decides whether a scan result has enough data to build a scale device.
 */
package com.yolanda.health.qnblesdk.utils;

import android.bluetooth.BluetoothAdapter;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * 只留下能构建出设备的扫描结果：地址有效，且秤的厂商数据带齐了 {@link ScaleBleUtils} 说明的全部字段
 */
public class ScanResultFilter {

    public static boolean accept(ScanResult result) {
        byte[] data = ScaleBleUtils.scaleData(result);
        // The null check comes first, so length is never read on missing data. An address that
        // checkBluetoothAddress rejects also fails.
        return data != null && data.length >= ScaleBleUtils.FULL_LENGTH
                && BluetoothAdapter.checkBluetoothAddress(result.getMac());
    }
}
