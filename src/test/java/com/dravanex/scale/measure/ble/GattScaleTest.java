/*
 * Drives GATT body scales end to end through the inherited api, recording every connection and
 * data callback as a string in Recorder so each test can compare the exact order the app hears.
 * Helpers build a user and a device from an advertising record, request the connection, and then
 * let the shadowed scale accept with a service layout plus a battery service. After that, send and
 * measure inject notification frames, and writtenTo reads back, in order, what the code wrote to
 * each characteristic. Result codes from every call given cb pile up in codes for the whole test.
 * setUp clears the level adapter and re-registers the recorder, so tests start from the default
 * bands.
 */
package com.dravanex.scale.measure.ble;

import static com.dravanex.scale.measure.ble.BleScaleManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.SdkTestBase;
import com.yolanda.health.qnblesdk.listener.*;
import com.yolanda.health.qnblesdk.manager.CallbackManager;
import com.yolanda.health.qnblesdk.out.*;
import com.yolanda.health.qnblesdk.utils.ConnectStateHolder;

import org.junit.Before;
import org.junit.Test;

import java.util.*;

/** GATT scales (100, 130) through QNBleApi, ScaleBleService and BleScaleManager. */
public class GattScaleTest extends SdkTestBase {
    /**
     * Every device, GATT lookup and notification in this class uses this one address, so all
     * frames reach the same connection.
     */
    private static final String MAC = "C4:00:00:00:00:01";

    private final Recorder recorder = new Recorder();
    /**
     * This aliases the recorder's list, so events.clear() also empties what the recorder holds.
     */
    private final List<String> events = recorder.events;
    private final List<Integer> codes = new ArrayList<>();
    /**
     * Every call given cb adds its code in call order, including build calls, so tests compare the
     * whole list and one extra answer makes them fail.
     */
    private final QNResultCallback cb = (code, msg) -> codes.add(code);
    /**
     * The normal layout has one notify and three write characteristics;
     * otherReportsReachTheirBroadcasts checks that each of the three gets its own writes.
     */
    private final BluetoothGattService layout = gattService(SERVICE_UUID, NOTIFY_UUID, WRITE_SCALE_UUID, WRITE_BLE_UUID, WRITE_MODEL_UUID);
    private QNUser user;

    @Before
    public void setUp() {
        unlockSdk();
        // The level adapter is reset before each test because levelsFromDefaultOrRegisteredAdapter
        // installs one that would otherwise stay registered.
        LevelAdapterManager.getInstance().setLevelAdapter(null);
        api.setBleConnectionChangeListener(recorder);
        api.setDataListener(recorder);
        user = user("male");
    }

    private QNUser user(String gender) {
        // The birthday is 30 × 366 days back, so the age stays a little over 30. The 30L keeps the
        // product in long, because 30·366·86 400 000 = 948 672 000 000 would overflow int.
        return api.buildUser("u1", 180, gender, new Date(System.currentTimeMillis() - 30L * 366 * 86400000), 72.0, cb);
    }

    private QNBleDevice device(int type, int flags) {
        // The 0x0123 in the record comes back as the bytes 0x01 0x23 written to the model
        // characteristic in otherReportsReachTheirBroadcasts.
        return api.buildDevice(adapter.getRemoteDevice(MAC), -60, record("QN-Scale", scaleData(type, flags, 0x0123, 1, 0, 0)), cb);
    }

    /**
     * The request and the scale's acceptance are split into two helpers, so
     * linkFailuresReachOnConnectError can connect without ever accepting.
     */
    private void connect(QNBleDevice device, BluetoothGattService layout) {
        connectDevice(device);
        accept(layout);
    }

    private void connectDevice(QNBleDevice device) {
        api.connectDevice(device, user, cb);
        pump();
    }

    /** The scale accepts, with a battery at 77 %. */
    private void accept(BluetoothGattService layout) {
        BluetoothGattService battery = gattService(BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID);
        // This battery value is what arrives as "electric 77", before any device state.
        battery.getCharacteristic(BATTERY_LEVEL_UUID).setValue(new byte[]{77});
        acceptConnection(MAC, layout, battery);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // The cast keeps only the low 8 bits, so 202 is stored as -54 and still equals the byte
        // the code writes for 202.
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private void send(int... frame) {
        notifyValue(MAC, SERVICE_UUID, NOTIFY_UUID, bytes(frame));
    }

    private void measure(int state, int weight, int resistance) {
        // The frame is 0x10, state, weight high/low, resistance high/low. For example, 7200 =
        // 0x1C20 gives 0x1C 0x20 and 500 = 0x01F4 gives 0x01 0xF4; bytes() drops the upper bits of
        // the unshifted value.
        send(0x10, state, weight >> 8, weight, resistance >> 8, resistance);
    }

    @Test
    public void measuresOnGattScale() {
        api.getConfig().setUnit(1);
        connect(device(100, 0), layout);
        assertEquals(List.of("connecting", "connected", "services"), events);
        events.clear();
        send(0x12, 0);
        // The 0x12 frame is answered with this write, which is the first one on the scale
        // characteristic.
        assertArrayEquals(bytes(0x13, 2), writtenTo(WRITE_SCALE_UUID).get(0));
        measure(6, 7000, 0);
        // A state-9 frame with a resistance yields the full data: 72.0 kg at 180 cm gives BMI 72 /
        // 1.8² = 22.22, shown as 22.2.
        measure(9, 7200, 500);
        // This stored-record frame carries 0x1B58 = 7000, which appears as one stored record of
        // 70.0.
        send(0x11, 0, 0x1B, 0x58, 0, 0, 0x65, 0, 0, 0);
        assertEquals(List.of("electric 77", "device 6", "state 6", "weight 70.0", "device 9", "state 9",
                "data 72.0 22.2 16.4", "stored 1 70.0"), events);
        // the user steps off and the scale drops the link: one disconnect
        BluetoothGatt gatt = gatt(MAC);
        // The link is dropped from the scale's side with GATT_SUCCESS, not through
        // api.disconnectDevice.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        pump();
        assertEquals("disconnected", events.get(events.size() - 1));
        // Exactly one "disconnected" must be heard even though both the GATT callback and the
        // service shutdown follow the drop.
        assertEquals(1, Collections.frequency(events, "disconnected"));
        assertNull(running(ScaleBleService.class));
    }

    @Test
    public void linkFailuresReachOnConnectError() {
        connectDevice(device(100, 0));
        // The first attempt is never accepted; after 10 s it ends as "error 1023" and
        // "disconnected" before the second attempt starts.
        idleFor(10_000);
        connectDevice(device(100, 0));
        BluetoothGatt gatt = gatt(MAC);
        // GATT status 133 is handed through unchanged as the error code.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        pump();
        assertEquals(List.of("connecting", "error 1023", "disconnected", "connecting", "error 133", "disconnected"), events);
        assertNull(running(ScaleBleService.class));
    }

    @Test
    public void levelsFromDefaultOrRegisteredAdapter() {
        user = user("female");
        connect(device(100, 0), layout);
        measure(9, 7200, 500);
        // female bands: 20.2 % fat is level 1 (3 for a man); BMI 22.2 is level 2
        assertArrayEquals(bytes(0x17, 0, 202, 1, 0, 222, 2), writtenTo(WRITE_SCALE_UUID).get(0));
        LevelAdapterManager.getInstance().setLevelAdapter(new FatAndBmiLevelAdapter() {
            // This adapter's levels replace the default bands: fat above 40 gives 5, and BMI is
            // always 6.
            public int getBodyfatLevel(BleScaleData data) { return data.getBodyfat() > 40 ? 5 : 0; }
            public int getBmiLevel(BleScaleData data) { return 6; }
        });
        // A state-6 frame comes first, so the 120 kg reading is a new measurement that makes the
        // second level frame.
        measure(6, 7000, 0);
        measure(9, 12000, 500);
        byte[] frame = writtenTo(WRITE_SCALE_UUID).get(1);
        // Index 3 holds the fat level and index 6 the BMI level, so 5 shows that the fat at 120 kg
        // exceeds 40 under this adapter.
        assertEquals(5, frame[3]);
        assertEquals(6, frame[6]);
    }

    @Test
    public void otherReportsReachTheirBroadcasts() {
        List<String> seen = new ArrayList<>();
        String p = "com.dravanex.scale.constant.";
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"GET_IS_SUPPORT_DATA", "WRITE_SCALE_MODEL", "WRITE_SCALE_MODEL_SUCCESS", "GET_STABLE_WEIGHT"}) {
            filter.addAction(p + "BROADCAST_" + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                // Each broadcast becomes "heart-support model stable-weight", with false, null and
                // 0.0 when the extra is absent.
                seen.add(i.getBooleanExtra(p + "IS_SUPPORT_HEART_DATA", false) + " " + i.getStringExtra(p + "EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL")
                        + " " + i.getDoubleExtra(p + "STABLE_WEIGHT", 0));
            }
        }, filter);
        connect(device(100, 0), layout);
        // In order, the four frames give the four strings: heart support, the model "0A0B" in hex,
        // model-write success, and state 7 with a stable 71.5.
        send(0x12, 1);
        send(0x14, 0x0A, 0x0B);
        send(0x16);
        measure(7, 7150, 0);
        assertEquals(List.of("true null 0.0", "false 0A0B 0.0", "false null 0.0", "false null 71.5"), seen);
        assertEquals(0x20, writtenTo(WRITE_BLE_UUID).get(0)[0]);
        assertArrayEquals(bytes(0x15, 0x01, 0x23), writtenTo(WRITE_MODEL_UUID).get(0));
    }

    @Test
    public void holtekScaleWritesOnItsOneCharacteristic() {
        // The alternative layout has a single write characteristic, so every write, including the
        // answer to 0x12, lands on it.
        connect(device(100, 0), gattService(HOLTEK_SERVICE_UUID, HOLTEK_NOTIFY_UUID, HOLTEK_WRITE_UUID));
        notifyValue(MAC, HOLTEK_SERVICE_UUID, HOLTEK_NOTIFY_UUID, bytes(0x12, 0));
        assertEquals(2, writtenTo(HOLTEK_WRITE_UUID).size());
        assertArrayEquals(bytes(0x13, 1), writtenTo(HOLTEK_WRITE_UUID).get(0));
    }

    @Test
    public void disconnectStopsServiceAndAnswersLater() {
        QNBleDevice device = device(100, 0);
        // Disconnecting before any connection is made still goes through the normal answer path.
        api.disconnectDevice(device, cb);
        connect(device, layout);
        // An address that was never connected leaves the real connection untouched.
        api.disconnectDevice("C4:00:00:00:00:02", cb);
        events.clear();
        api.disconnectDevice(MAC, cb);
        pump();
        assertNull(running(ScaleBleService.class));
        assertTrue(shadowOf(gatt(MAC)).isClosed());
        assertEquals(List.of("disconnected"), events);
        // At this point the list ends in 1003; the last disconnect's 0 only arrives after 200 ms
        // of idle time.
        assertEquals(List.of(0, 0, 0, 1003), codes);
        idleFor(200);
        assertEquals(List.of(0, 0, 0, 1003, 0), codes);
    }

    @Test
    public void bluetoothOffDisconnectsAndFailsPendingDfu() {
        connectDevice(device(100, 0));
        // The state is forced to 4 and a DFU callback is set, so turning Bluetooth off must both
        // fail that callback and reset the state.
        ConnectStateHolder.getInstance().setState(4);
        CallbackManager.getInstance().setDfuCallback(cb);
        events.clear();
        // codes is cleared after setup, so 1024 is the only answer left to check.
        codes.clear();
        // This is a global system broadcast, not a local one, as the adapter would send it.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        pump();
        assertEquals(List.of("disconnected"), events);
        assertEquals(List.of(1024), codes);
        assertEquals(0, ConnectStateHolder.getInstance().getState());
    }

    @Test
    public void wifiSetupOnDualModeScale() {
        // Type 130 with flag 0x02 is the dual-mode device that accepts Wi-Fi setup; the type-100
        // device is tried alongside it.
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
        pump();
        accept(layout);
        // Only the last setup, with a non-empty SSID and an 8-character password, answers 0 and
        // goes on to connect.
        assertEquals(List.of(0, 1021, 1022, 1022, 0), codes);
        assertArrayEquals("0home".getBytes(), writtenTo(WRITE_SCALE_UUID).get(0));
        // The SSID and password go as two ASCII writes prefixed '0' and '1'.
        assertArrayEquals("1secret12".getBytes(), writtenTo(WRITE_SCALE_UUID).get(1));
        send(0x32, 1);
        send(0x32, 0);
        // The two 0x32 frames together produce scale states 10, 11 and 12 as the last three
        // events.
        assertEquals(List.of("state 10", "state 11", "state 12"), events.subList(events.size() - 3, events.size()));
        // with the connection listener cleared, the setup still answers
        api.setBleConnectionChangeListener(null);
        api.connectDeviceSetWiFi(dual, user, wifi, cb);
        // With the listener removed, connectDeviceSetWiFi still reports its result through cb.
        assertEquals(0, (int) codes.get(codes.size() - 1));
        // The double decoder adapter is cleared so later tests do not inherit what the Wi-Fi setup
        // left in place.
        DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
    }

    /** Records what the app hears, in order. */
    public static class Recorder implements QNBleConnectionChangeListener, QNDataListener {
        /**
         * This list is public and final because the enclosing test aliases it as events.
         */
        public final List<String> events = new ArrayList<>();

        public void onConnecting(QNBleDevice d) { events.add("connecting"); }
        public void onConnected(QNBleDevice d) { events.add("connected"); }
        public void onServiceSearchComplete(QNBleDevice d) { events.add("services"); }
        public void onDisconnecting(QNBleDevice d) { events.add("disconnecting"); }
        public void onDisconnected(QNBleDevice d) { events.add("disconnected"); }
        public void onConnectError(QNBleDevice d, int code) { events.add("error " + code); }
        public void onDeviceStateChange(QNBleDevice d, int state) { events.add("device " + state); }
        public void onGetUnsteadyWeight(QNBleDevice d, double weight) { events.add("weight " + weight); }
        public void onGetScaleData(QNBleDevice d, QNScaleData s) { events.add("data " + s.getWeight() + " " + s.getBmi() + " " + s.getBodyfat()); }
        /**
         * Only the first stored record's weight is logged, so an empty list would throw here.
         */
        public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> l) { events.add("stored " + l.size() + " " + l.get(0).getWeight()); }
        public void onGetElectric(QNBleDevice d, int electric) { events.add("electric " + electric); }
        public void onScaleStateChange(QNBleDevice d, int status) { events.add("state " + status); }
    }
}
