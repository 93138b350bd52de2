package com.dravanex.scale.measure.ble;

import static com.dravanex.scale.measure.ble.BleScaleManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.SdkTestBase;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.manager.CallbackManager;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;
import com.yolanda.health.qnblesdk.out.QNWiFiConfig;
import com.yolanda.health.qnblesdk.utils.ConnectStateHolder;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A type-100 or 130 scale measured through QNBleApi.connectDevice: ScaleBleService, BleScaleManager
 * and QNDecoderImpl, with the scale played through the GATT shadows.
 */
public class GattScaleTest extends SdkTestBase {
    private static final String MAC = "C4:00:00:00:00:01";

    private final List<String> events = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();
    private final QNResultCallback cb = (code, msg) -> codes.add(code);
    private QNUser user;

    @Before
    public void setUp() {
        unlockSdk();
        LevelAdapterManager.getInstance().setLevelAdapter(null);
        Listener listener = new Listener();
        api.setBleConnectionChangeListener(listener);
        api.setDataListener(listener);
        user = user("male");
    }

    private QNUser user(String gender) {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        return api.buildUser("u1", 180, gender, birthday.getTime(), 72.0, cb);
    }

    private QNBleDevice device(int type, int flags) {
        return api.buildDevice(adapter.getRemoteDevice(MAC), -60, record("QN-Scale", scaleData(type, flags, 0x0123, 1, 0, 0)), cb);
    }

    private void connect(QNBleDevice device, BluetoothGattService layout) {
        connectDevice(device);
        accept(layout);
    }

    /** connectDevice stops ScaleBleService before starting it: on a phone that stop does nothing when it is not running. */
    private void connectDevice(QNBleDevice device) {
        api.connectDevice(device, user, cb);
        startOnly();
    }

    private void startOnly() {
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        pump();
    }

    /** The scale accepts with this layout and a battery service at 77 %. */
    private void accept(BluetoothGattService layout) {
        BluetoothGattService battery = gattService(BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID);
        battery.getCharacteristic(BATTERY_LEVEL_UUID).setValue(new byte[]{77});
        acceptConnection(MAC, layout, battery);
    }

    private void connect(QNBleDevice device) {
        connect(device, scaleLayout());
    }

    private static BluetoothGattService scaleLayout() {
        return gattService(SERVICE_UUID, NOTIFY_UUID, WRITE_SCALE_UUID, WRITE_BLE_UUID, WRITE_MODEL_UUID);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private void send(int... frame) {
        notifyValue(MAC, SERVICE_UUID, NOTIFY_UUID, bytes(frame));
    }

    private void measure(int state, int weight, int resistance) {
        send(0x10, state, weight >> 8, weight, resistance >> 8, resistance);
    }

    private byte[] last(java.util.UUID characteristic) {
        List<byte[]> written = writtenTo(characteristic);
        return written.get(written.size() - 1);
    }

    @Test
    public void measuresOnGattScale() {
        api.getConfig().setUnit(1);
        connect(device(100, 0));
        assertEquals(List.of("connecting", "connected", "services"), events.stream().distinct().toList());
        events.clear();
        send(0x12, 0);
        assertArrayEquals(bytes(0x13, 2), writtenTo(WRITE_SCALE_UUID).get(0));
        measure(6, 7000, 0);
        measure(9, 7200, 500);
        send(0x11, 0, 0x1B, 0x58, 0, 0, 0x65, 0, 0, 0);
        assertEquals(List.of("electric 77", "device 6", "state 6", "weight 70.0", "device 9", "state 9",
                "data 72.0 22.2 16.4", "stored 1 70.0"), events);
        assertEquals(List.of(0, 0), codes);
    }

    @Test
    public void linkFailuresReachOnConnectError() {
        connectDevice(device(100, 0));
        idleFor(10_000);
        assertEquals(List.of("connecting", "error 1023", "disconnected"), events);
        assertNull(running(ScaleBleService.class));
        events.clear();
        connectDevice(device(100, 0));
        BluetoothGatt gatt = gatt(MAC);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        pump();
        assertEquals(List.of("connecting", "error 133", "disconnected"), events.stream().distinct().toList());
        assertNull(running(ScaleBleService.class));
    }

    @Test
    public void finalMeasurementWritesLevelsFromDefaultOrRegisteredAdapter() {
        user = user("female");
        connect(device(100, 0));
        measure(9, 7200, 500);
        // 20.2 % body fat is level 1 in the female bands (level 3 in the male ones), BMI 22.2 level 2
        assertArrayEquals(bytes(0x17, 0, 202, 1, 0, 222, 2), last(WRITE_SCALE_UUID));
        LevelAdapterManager.getInstance().setLevelAdapter(new FatAndBmiLevelAdapter() {
            @Override
            public int getBodyfatLevel(BleScaleData data) {
                return data.getBodyfat() > 40 ? 5 : 0;
            }

            @Override
            public int getBmiLevel(BleScaleData data) {
                return data.getBmi() > 35 ? 6 : 0;
            }
        });
        measure(6, 7000, 0);
        measure(9, 12000, 500);
        byte[] frame = last(WRITE_SCALE_UUID);
        assertEquals(5, frame[3]);
        assertEquals(6, frame[6]);
    }

    @Test
    public void scaleReportsReachTheirBroadcastsAndCharacteristics() {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"GET_IS_SUPPORT_DATA", "WRITE_SCALE_MODEL", "WRITE_SCALE_MODEL_SUCCESS", "GET_STABLE_WEIGHT"}) {
            filter.addAction("com.dravanex.scale.constant.BROADCAST_" + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                seen.add(i.getAction().replace("com.dravanex.scale.constant.BROADCAST_", "") + " " + i.getBooleanExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", false)
                        + " " + i.getStringExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL")
                        + " " + i.getDoubleExtra("com.dravanex.scale.constant.STABLE_WEIGHT", 0));
            }
        }, filter);
        connect(device(100, 0));
        send(0x12, 1);
        send(0x14, 0x0A, 0x0B);
        send(0x16);
        measure(7, 7150, 0);
        assertEquals(List.of("GET_IS_SUPPORT_DATA true null 0.0", "WRITE_SCALE_MODEL false 0A0B 0.0",
                "WRITE_SCALE_MODEL_SUCCESS false null 0.0", "GET_STABLE_WEIGHT false null 71.5"), seen);
        assertEquals(0x20, writtenTo(WRITE_BLE_UUID).get(0)[0]);
        assertArrayEquals(bytes(0x15, 0x01, 0x23), writtenTo(WRITE_MODEL_UUID).get(0));
    }

    @Test
    public void holtekScaleTakesEveryWriteOnItsOneCharacteristic() {
        connect(device(100, 0), gattService(HOLTEK_SERVICE_UUID, HOLTEK_NOTIFY_UUID, HOLTEK_WRITE_UUID));
        notifyValue(MAC, HOLTEK_SERVICE_UUID, HOLTEK_NOTIFY_UUID, bytes(0x12, 0));
        List<byte[]> written = writtenTo(HOLTEK_WRITE_UUID);
        assertEquals(2, written.size());
        assertArrayEquals(bytes(0x13, 1), written.get(0));
        assertEquals(0x20, written.get(1)[0]);
        assertTrue(events.contains("electric 77"));
    }

    @Test
    public void disconnectStopsTheServiceAndAnswers200msLater() {
        QNBleDevice device = device(100, 0);
        api.disconnectDevice(device, cb);
        connect(device);
        api.disconnectDevice("C4:00:00:00:00:02", cb);
        events.clear();
        api.disconnectDevice(MAC, cb);
        pump();
        assertNull(running(ScaleBleService.class));
        assertTrue(shadowOf(gatt(MAC)).isClosed());
        assertEquals("disconnected", events.get(events.size() - 1));
        assertEquals(List.of(0, 0, 0, 1003), codes);
        idleFor(200);
        assertEquals(List.of(0, 0, 0, 1003, 0), codes);
    }

    @Test
    public void bluetoothOffDisconnectsAndFailsPendingDfu() {
        connectDevice(device(100, 0));
        ConnectStateHolder.getInstance().setState(4);
        CallbackManager.getInstance().setDfuCallback(cb);
        events.clear();
        codes.clear();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        pump();
        assertEquals(List.of("disconnected"), events);
        assertEquals(List.of(1024), codes);
        assertEquals(0, ConnectStateHolder.getInstance().getState());
        assertNull(CallbackManager.getInstance().getDfuCallback());
    }

    @Test
    public void wifiSetupOnDualModeScale() {
        QNBleDevice dual = device(130, 0x02);
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid("");
        wifi.setPwd("secret12");
        api.connectDeviceSetWiFi(device(100, 0), user, wifi, cb);
        api.connectDeviceSetWiFi(dual, user, wifi, cb);
        wifi.setSsid("home");
        wifi.setPwd("p".repeat(65));
        api.connectDeviceSetWiFi(dual, user, wifi, cb);
        wifi.setPwd("secret12");
        api.connectDeviceSetWiFi(dual, user, wifi, cb);
        startOnly();
        accept(scaleLayout());
        assertEquals(List.of(0, 1021, 1022, 1022, 0), codes);
        assertArrayEquals("\u0030home".getBytes(), writtenTo(WRITE_SCALE_UUID).get(0));
        assertArrayEquals("\u0031secret12".getBytes(), writtenTo(WRITE_SCALE_UUID).get(1));
        send(0x32, 1);
        send(0x32, 0);
        assertEquals(List.of("state 10", "state 11", "state 12"), events.subList(events.size() - 3, events.size()));
    }

    private class Listener implements QNBleConnectionChangeListener, QNDataListener {
        public void onConnecting(QNBleDevice d) { events.add("connecting"); }
        public void onConnected(QNBleDevice d) { events.add("connected"); }
        public void onServiceSearchComplete(QNBleDevice d) { events.add("services"); }
        public void onDisconnecting(QNBleDevice d) { events.add("disconnecting"); }
        public void onDisconnected(QNBleDevice d) { events.add("disconnected"); }
        public void onConnectError(QNBleDevice d, int code) { events.add("error " + code); }
        public void onDeviceStateChange(QNBleDevice d, int state) { events.add("device " + state); }
        public void onGetUnsteadyWeight(QNBleDevice d, double weight) { events.add("weight " + weight); }
        public void onGetScaleData(QNBleDevice d, QNScaleData s) { events.add("data " + s.getWeight() + " " + s.getBmi() + " " + s.getBodyfat()); }
        public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> l) { events.add("stored " + l.size() + " " + l.get(0).getWeight()); }
        public void onGetElectric(QNBleDevice d, int electric) { events.add("electric " + electric); }
        public void onScaleStateChange(QNBleDevice d, int status) { events.add("state " + status); }
    }
}
