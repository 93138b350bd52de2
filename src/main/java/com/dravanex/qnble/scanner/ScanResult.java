/*
 * Parcelable scan hit carried in action_device_appear broadcasts. Only the device, the raw record
 * bytes and the RSSI are written. The receiving side rebuilds ScanRecord by parsing those bytes
 * again, so the local name and manufacturer data return without being parceled.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一次扫描到的设备：蓝牙设备、广播包、信号强度
 */
public class ScanResult implements Parcelable {

    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    protected ScanResult(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        // Reads must follow writeToParcel's order: device, record bytes, rssi. A null record was
        // written as a null array, which parses back to null.
        scanRecord = ScanRecord.parseFromBytes(in.createByteArray());
        rssi = in.readInt();
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            return new ScanResult(in);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        // Like getLocalName, a missing part gives null rather than an exception.
        return device == null ? null : device.getAddress();
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public String getLocalName() {
        return scanRecord == null ? null : scanRecord.getLocalName();
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeByteArray(scanRecord == null ? null : scanRecord.getBytes());
        dest.writeInt(rssi);
    }
}
