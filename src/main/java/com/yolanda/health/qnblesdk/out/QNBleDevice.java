/*
 * Records what one advertisement says about a scale or a wristband. parseFrom wraps a raw scan
 * record supplied by the app, checks it with ScanResultFilter and fills this object. getBleDevice
 * fills a new object without that check. Both paths, and the subclasses, go through fill, which
 * reads scale fields from the data and flags that ScaleBleUtils extracts; a wristband gets only
 * address, name, signal strength and type 200.
 */
package com.yolanda.health.qnblesdk.out;

import android.bluetooth.BluetoothDevice;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.wrist.utils.WristBleUtils;
import com.yolanda.health.qnblesdk.utils.ScanResultFilter;

/**
 * 扫描到的设备：秤（字段来自 {@link ScaleBleUtils} 说明的广播），或设备类型为 200 的手环
 */
public class QNBleDevice {

    private String mac;
    private String bluetoothName;
    private int rssi;
    private int deviceType;
    private String modeId;
    private int defaultAlgorithm;
    private boolean supportWifi;
    private boolean screenOn;

    /**
     * 从 App 自己扫描到的广播构建设备
     *
     * @return 本对象；不是本 SDK 的秤时为 null
     */
    public QNBleDevice parseFrom(BluetoothDevice device, int rssi, byte[] scanRecord) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi);
        // On this path fill never sees data shorter than FULL_LENGTH or an invalid address,
        // because such results return null here.
        if (!ScanResultFilter.accept(result)) {
            return null;
        }
        fill(result, true);
        return this;
    }

    /**
     * @param isScale 扫描结果是否为本 SDK 的秤；不是时按手环构建
     * @return 新的设备对象
     */
    public QNBleDevice getBleDevice(ScanResult scanResult, boolean isScale) {
        // The object this is called on is left unchanged and only serves to create the new device.
        QNBleDevice device = new QNBleDevice();
        device.fill(scanResult, isScale);
        return device;
    }

    /**
     * 从扫描结果填入设备的字段
     */
    protected void fill(ScanResult result, boolean isScale) {
        mac = result.getMac();
        bluetoothName = result.getLocalName();
        rssi = result.getRssi();
        // When isScale is false and the result is not a wristband, neither branch runs, so
        // deviceType and the scale fields keep whatever they held (0, null or false on a new
        // object).
        if (isScale) {
            byte[] data = ScaleBleUtils.scaleData(result);
            int flags = ScaleBleUtils.flags(result);
            // Byte 2, read unsigned, is the type code listed on getDeviceType; for example 0x82
            // gives 130.
            deviceType = data[2] & 0xFF;
            // Shorter data still yields type and flags, but modeId and defaultAlgorithm keep their
            // previous values.
            if (data.length >= ScaleBleUtils.FULL_LENGTH) {
                // The 16-bit value at offset 4 becomes four uppercase hex digits padded with
                // zeros, so 0xA3 gives "00A3".
                modeId = String.format("%04X", ScaleBleUtils.uint16(data, 4));
                defaultAlgorithm = data[6] & 0xFF;
            }
            supportWifi = (flags & ScaleBleUtils.FLAG_WIFI) != 0;
            screenOn = (flags & ScaleBleUtils.FLAG_SCREEN_ON) != 0;
        } else if (WristBleUtils.isWristDevice(result)) {
            deviceType = 200;
        }
    }

    public String getMac() {
        return mac;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * @return 设备类型：100 蓝牙秤，120/121 一对一广播秤，122/124 广播秤，123 厨房秤，130 双模秤，200 手环
     */
    public int getDeviceType() {
        return deviceType;
    }

    public String getModeId() {
        return modeId;
    }

    public int getDefaultAlgorithm() {
        return defaultAlgorithm;
    }

    public boolean isSupportWifi() {
        return supportWifi;
    }

    public boolean isScreenOn() {
        return screenOn;
    }
}
