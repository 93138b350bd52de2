/*
 * Manages the GATT link to a dual-mode scale on top of the library BleManager. On service
 * discovery it indexes every characteristic by UUID, and it accepts the device only if weight
 * measurement and user control point exist; it then turns on indications and notifications. write
 * and read look characteristics up in that map and go through the base class queue. Incoming
 * values go to the Callback, with two special cases. A successful consent reply also fires
 * onReadyReadWeightAndBodyData. Reading the database change increment writes it back incremented
 * and reports that user sync is complete.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 双模秤的 GATT 连接：蓝牙公开的 Weight Scale Profile（Weight Scale 0x181D、Body Composition 0x181B、
 * User Data 0x181C、Current Time 0x1805 服务）加上一个
 * 自有特征值（格式见 {@link com.dravanex.scale.wsp.command.WspCommandSender}）。
 * 秤的通知和指示以 {@link #DATA_NOTIFY}、读到的值以 {@link #DATA_READ} 交给 {@link Callback#onReceiveData}。
 */
public class WspBleManager extends BleManager {

    /**
     * Bluetooth SIG 16-bit ids expanded onto the Bluetooth base UUID.
     */
    public static final UUID WEIGHT_SCALE_SERVICE = uuid16(0x181D);
    public static final UUID WEIGHT_MEASUREMENT = uuid16(0x2A9D);
    public static final UUID BODY_COMPOSITION_SERVICE = uuid16(0x181B);
    public static final UUID BODY_COMPOSITION_MEASUREMENT = uuid16(0x2A9C);
    public static final UUID USER_DATA_SERVICE = uuid16(0x181C);
    public static final UUID USER_CONTROL_POINT = uuid16(0x2A9F);
    public static final UUID DATABASE_CHANGE_INCREMENT = uuid16(0x2A99);
    public static final UUID DATE_OF_BIRTH = uuid16(0x2A85);
    public static final UUID GENDER = uuid16(0x2A8C);
    public static final UUID HEIGHT = uuid16(0x2A8E);
    public static final UUID CURRENT_TIME_SERVICE = uuid16(0x1805);
    public static final UUID CURRENT_TIME = uuid16(0x2A2B);
    /**
     * 自有特征值，放在 Weight Scale 服务里，可写、可通知
     */
    public static final UUID VENDOR = UUID.fromString("d7a90001-5e1c-4b8a-9f3e-51a6c2b70001");

    /**
     * 秤主动发来的值（通知或指示）：实时测量和应答
     */
    public static final int DATA_NOTIFY = 1;
    /**
     * 手机读到的值：秤存储的测量记录
     */
    public static final int DATA_READ = 2;

    /**
     * The base class callbacks object is cast to this interface on every incoming value, so
     * whatever supplies the callbacks must implement it, or a ClassCastException follows.
     */
    public interface Callback extends BleManager.Callbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic, int dataStatus);

        /**
         * 秤已授权当前用户，可以读取体重和人体成分数据
         */
        void onReadyReadWeightAndBodyData();

        /**
         * 用户资料已写入秤
         */
        void syncUserInfoComplete();
    }

    /**
     * Cleared and refilled on each service discovery, so after a reconnect it holds only the
     * current GATT's characteristics; write, read and initialize all look characteristics up here.
     */
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

    public WspBleManager(Context context) {
        super(context);
    }

    private static UUID uuid16(int id) {
        // Example: 0x181D becomes 0000181d-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    /**
     * 把数据写到秤的特征值，按顺序排队执行；秤没有这个特征值时不写
     */
    public void write(UUID characteristic, byte[] data) {
        writeCharacteristic(characteristics.get(characteristic), data);
    }

    /**
     * 读取秤的特征值，读到的值交给 {@link Callback#onReceiveData}
     */
    public void read(UUID characteristic) {
        readCharacteristic(characteristics.get(characteristic));
    }

    /**
     * 丢掉还没交给服务的 GATT 回调，服务销毁后不再收到它们
     */
    public void release() {
        // Passing null to Handler.removeCallbacksAndMessages removes every pending callback and
        // message, whatever its token.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        characteristics.clear();
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                characteristics.put(characteristic.getUuid(), characteristic);
            }
        }
        // Body composition, user data, current time and vendor characteristics may be absent; only
        // these two decide whether the device is accepted.
        return characteristics.containsKey(WEIGHT_MEASUREMENT) && characteristics.containsKey(USER_CONTROL_POINT);
    }

    @Override
    protected void initialize() {
        // Weight, body composition and control point values arrive as indications, and vendor
        // replies as notifications.
        enableIndications(characteristics.get(WEIGHT_MEASUREMENT));
        enableIndications(characteristics.get(BODY_COMPOSITION_MEASUREMENT));
        enableIndications(characteristics.get(USER_CONTROL_POINT));
        enableNotifications(characteristics.get(VENDOR));
    }

    @Override
    protected void onCharacteristicNotified(BluetoothGattCharacteristic characteristic) {
        // The consent check runs before forwarding, so the ready callback fires before the decoder
        // sees the same reply.
        byte[] value = characteristic.getValue();
        // 授权（Consent，0x02）成功的应答：20 02 01
        if (USER_CONTROL_POINT.equals(characteristic.getUuid()) && value.length >= 3
                && value[0] == 0x20 && value[1] == 0x02 && value[2] == 0x01) {
            ((Callback) callbacks).onReadyReadWeightAndBodyData();
        }
        ((Callback) callbacks).onReceiveData(characteristic, DATA_NOTIFY);
    }

    @Override
    protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        if (DATABASE_CHANGE_INCREMENT.equals(characteristic.getUuid())) {
            // 用户资料写完后读回 Database Change Increment，按 WSP 的约定加一写回，通知秤资料已变
            int next = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0) + 1;
            // Written back little-endian, low byte first. Example: a read value of 5 is written as
            // 06 00 00 00.
            writeCharacteristic(characteristic, new byte[]{(byte) next, (byte) (next >> 8), (byte) (next >> 16), (byte) (next >> 24)});
            ((Callback) callbacks).syncUserInfoComplete();
            // Returning here keeps this read away from onReceiveData.
            return;
        }
        ((Callback) callbacks).onReceiveData(characteristic, DATA_READ);
    }
}
