/*
 * GATT side of a Bluetooth scale. During service discovery it finds the characteristics of
 * whichever service layout the scale uses, then enables notifications on the notify
 * characteristic. Notifications and battery reads are routed to a BleScaleCallback. writeScale,
 * writeBle and writeModel pick their characteristic from the callback's isHoltek, so the callback
 * must remember the setHoltek call. The BleManager callbacks field must implement
 * BleScaleCallback, because every access casts it.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;

import java.util.UUID;

/**
 * 蓝牙秤的 GATT 连接。秤有两种服务布局（UUID 均为 0000xxxx-0000-1000-8000-00805f9b34fb）：
 * <pre>
 * 普通秤   服务 FFE0：FFE1 通知（秤发来的帧），FFE3 写秤命令，FFE4 写蓝牙模块命令，FFE5 写型号
 * Holtek 秤 服务 FFF0：FFF1 通知（秤发来的帧），FFF2 写（所有命令都写到这里）
 * 电量     服务 180F（Battery Service）：2A19 电量（uint8，百分比），可读
 * </pre>
 * 只有 FFF0 布局的秤回调 setHoltek()，之后的写按 isHoltek() 选特征值。
 */
public class BleScaleManager extends BleManager {

    public static final UUID SERVICE_UUID = uuid(0xFFE0);
    public static final UUID NOTIFY_UUID = uuid(0xFFE1);
    public static final UUID WRITE_SCALE_UUID = uuid(0xFFE3);
    public static final UUID WRITE_BLE_UUID = uuid(0xFFE4);
    public static final UUID WRITE_MODEL_UUID = uuid(0xFFE5);
    public static final UUID HOLTEK_SERVICE_UUID = uuid(0xFFF0);
    public static final UUID HOLTEK_NOTIFY_UUID = uuid(0xFFF1);
    public static final UUID HOLTEK_WRITE_UUID = uuid(0xFFF2);
    public static final UUID BATTERY_SERVICE_UUID = uuid(0x180F);
    public static final UUID BATTERY_LEVEL_UUID = uuid(0x2A19);

    /**
     * Adds to the base callbacks the incoming scale data, the layout choice and the battery level.
     */
    public interface BleScaleCallback extends BleManager.Callbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);

        void setHoltek();

        boolean isHoltek();

        void onGetBatteryInfo(int battery);
    }

    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic scaleCharacteristic;
    private BluetoothGattCharacteristic bleCharacteristic;
    private BluetoothGattCharacteristic modelCharacteristic;
    private BluetoothGattCharacteristic holtekCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;

    public BleScaleManager(Context context) {
        super(context);
    }

    private static UUID uuid(int shortUuid) {
        // Expands a 16-bit UUID into the Bluetooth base UUID; for example, 0xFFE1 gives
        // 0000ffe1-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    private BleScaleCallback scaleCallback() {
        // The cast throws ClassCastException if the manager was given callbacks that don't
        // implement BleScaleCallback.
        return (BleScaleCallback) callbacks;
    }

    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        // The battery lookup runs first and covers both layouts; a missing battery service leaves
        // batteryCharacteristic null.
        BluetoothGattService battery = gatt.getService(BATTERY_SERVICE_UUID);
        batteryCharacteristic = battery == null ? null : battery.getCharacteristic(BATTERY_LEVEL_UUID);
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        // The FFE0 layout takes priority when it is present. Only the notify and scale-command
        // characteristics are required, so bleCharacteristic and modelCharacteristic may stay
        // null.
        if (service != null) {
            notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
            scaleCharacteristic = service.getCharacteristic(WRITE_SCALE_UUID);
            bleCharacteristic = service.getCharacteristic(WRITE_BLE_UUID);
            modelCharacteristic = service.getCharacteristic(WRITE_MODEL_UUID);
            return notifyCharacteristic != null && scaleCharacteristic != null;
        }
        // The FFF0 layout is tried only when FFE0 is absent.
        service = gatt.getService(HOLTEK_SERVICE_UUID);
        if (service == null) {
            return false;
        }
        notifyCharacteristic = service.getCharacteristic(HOLTEK_NOTIFY_UUID);
        holtekCharacteristic = service.getCharacteristic(HOLTEK_WRITE_UUID);
        if (notifyCharacteristic == null || holtekCharacteristic == null) {
            return false;
        }
        // setHoltek is called only after both FFF0 characteristics are found, so a partial FFF0
        // service never switches the write target.
        scaleCallback().setHoltek();
        return true;
    }

    @Override
    protected void initialize() {
        // Runs only after the service check passes, so notifyCharacteristic is set from whichever
        // layout matched.
        enableNotifications(notifyCharacteristic);
    }

    @Override
    protected void onCharacteristicNotified(BluetoothGattCharacteristic characteristic) {
        scaleCallback().onReceiveData(characteristic);
    }

    @Override
    protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        if (BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
            // The battery byte is read as an unsigned 8-bit value at offset 0, so 0x55 gives 85
            // percent.
            scaleCallback().onGetBatteryInfo(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        }
    }

    public void writeScale(byte[] data) {
        // On the Holtek layout every command, whatever its kind, goes to FFF2.
        writeCharacteristic(scaleCallback().isHoltek() ? holtekCharacteristic : scaleCharacteristic, data);
    }

    public void writeBle(byte[] data) {
        writeCharacteristic(scaleCallback().isHoltek() ? holtekCharacteristic : bleCharacteristic, data);
    }

    public void writeModel(byte[] data) {
        writeCharacteristic(scaleCallback().isHoltek() ? holtekCharacteristic : modelCharacteristic, data);
    }

    /**
     * @return 是否排入了读电量；秤没有电量服务时为 false
     */
    public boolean requestBattery() {
        return readCharacteristic(batteryCharacteristic);
    }
}
