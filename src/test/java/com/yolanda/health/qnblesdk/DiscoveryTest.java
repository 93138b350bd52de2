/*
 * Checks how device discovery reports scale advertisements to the app's listener and which status
 * codes its callback answers. Each test opens the licence gate in setUp, starts discovery through
 * startDiscovery, then plays advertisements with advertise and compares the recorded listener
 * calls in events and callback codes in results as whole ordered lists. Broadcast and kitchen
 * devices are also kept in devices so their decoded fields can be read back. The
 * enhanced-broadcast tests inspect what the shadow LE advertiser was asked to send.
 */
package com.yolanda.health.qnblesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.yolanda.health.qnblesdk.config.ConfigManager;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNUnit;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.out.QNBleBroadcastDevice;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNBleKitchenDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryTest extends SdkTestBase {

    /**
     * Three advertiser addresses that differ only in the last byte; the advertise-status test
     * reads A back as the first six bytes of the advertisement.
     */
    private static final String A = "C1:00:00:00:00:01", B = "C1:00:00:00:00:02", C = "C1:00:00:00:00:03";
    /**
     * Single-bit values for the flags byte of scaleData, combined with |, so PEEL | OVERLOAD gives
     * 0x50.
     */
    private static final int SCREEN_ON = 1, WIFI = 2, BOUND = 4, STEADY = 8, PEEL = 0x10, OVERLOAD = 0x40;

    /**
     * Listener calls in arrival order, as "start", "stop", "fail <code>", "device <mac> <type>",
     * "broadcast <mac>" or "kitchen <mac>"; the tests compare this whole list, so an extra or
     * missing event fails them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Broadcast and kitchen devices as received, so their fields can be read back by index.
     */
    private final List<Object> devices = new ArrayList<>();
    /**
     * Every code the SDK passes to callback, in order.
     */
    private final List<Integer> results = new ArrayList<>();
    private final QNResultCallback callback = (code, msg) -> results.add(code);

    private final QNBleDeviceDiscoveryListener listener = new QNBleDeviceDiscoveryListener() {
        public void onDeviceDiscover(QNBleDevice d) {
            events.add("device " + d.getMac() + " " + d.getDeviceType());
        }

        public void onBroadcastDeviceDiscover(QNBleBroadcastDevice d) {
            devices.add(d);
            events.add("broadcast " + d.getMac());
        }

        public void onKitchenDeviceDiscover(QNBleKitchenDevice d) {
            devices.add(d);
            events.add("kitchen " + d.getMac());
        }

        public void onStartScan() {
            events.add("start");
        }

        public void onStopScan() {
            events.add("stop");
        }

        public void onScanFail(int code) {
            events.add("fail " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        resetStatic(QNAdvertiseManager.class, "instance");
        unlockSdk();
    }

    /**
     * Sets the listener before starting, since a start without one answers
     * ERROR_MISS_DISCOVERY_LISTENER; pump runs the scan service the start asked for, and
     * idleFor(200) lets 200 ms of looper time pass before the test advertises.
     */
    private void startDiscovery() {
        api.setBleDeviceDiscoveryListener(listener);
        api.startBleDeviceDiscovery(callback);
        pump();
        idleFor(200);
    }

    /**
     * A scale advertisement named QN-Scale with model 0x0A0B, algorithm 2 and zero weight and
     * second value; scale(100, SCREEN_ON) gives category byte 100 and flags byte 1.
     */
    private static byte[] scale(int category, int flags) {
        return record("QN-Scale", scaleData(category, flags, 0x0A0B, 2, 0, 0));
    }

    /**
     * True while any scan callback, from discovery or from another scan id, is registered with the
     * shadow LE scanner.
     */
    private boolean systemScanRunning() {
        return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void discoveryReportsEachScaleOnceUntilStopped() {
        startDiscovery();
        assertEquals(List.of(CheckStatus.OK.getCode()), results);
        // A second scan id keeps the system scan alive, so the stop below can be seen to end only
        // discovery's reporting.
        BleScanService.startScan(app, "other-id");
        pump();
        advertise(A, -50, scale(100, SCREEN_ON));
        advertise(B, -60, scale(130, WIFI));
        // A record with a name and no manufacturer data is not reported, and the second
        // advertisement of A is dropped as a duplicate.
        advertise(C, -40, record("Phone", null));
        advertise(A, -50, scale(100, SCREEN_ON));
        api.stopBleDeviceDiscovery(callback);
        pump();
        // the other id still scans; the discovery no longer reports
        assertTrue(systemScanRunning());
        advertise(C, -50, scale(100, SCREEN_ON));
        assertEquals(List.of("start", "device " + A + " 100", "device " + B + " 130", "stop"), events);
        // Only when the last id stops does the shadow scanner lose its callbacks.
        BleScanService.stopScan(app, "other-id");
        pump();
        assertFalse(systemScanRunning());
    }

    @Test
    public void discoveryChecksAnswerInOrder() {
        // Each call adds one more failing condition and keeps the earlier ones, so the answers
        // show precedence: with permission denied and Bluetooth off the answer is
        // ERROR_BLUETOOTH_CLOSED, and with BLE also missing it is ERROR_BLUETOOTH_UNSUPPORTED.
        api.startBleDeviceDiscovery(callback);
        api.setBleDeviceDiscoveryListener(listener);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        api.startBleDeviceDiscovery(callback);
        shadowOf(adapter).setEnabled(false);
        api.startBleDeviceDiscovery(callback);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        api.startBleDeviceDiscovery(callback);
        pump();
        assertEquals(List.of(CheckStatus.ERROR_MISS_DISCOVERY_LISTENER.getCode(),
                CheckStatus.ERROR_LOCATION_PERMISSION.getCode(), CheckStatus.ERROR_BLUETOOTH_CLOSED.getCode(),
                CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED.getCode()), results);
        // No call passed its checks, so the scan service was never started.
        assertNull(running(BleScanService.class));
    }

    @Test
    public void duplicatesScreenOnDurationAndScanFailure() {
        // allowDuplicates reports every advertisement, onlyScreenOn drops those without the
        // SCREEN_ON bit, and duration sets the scan time.
        QNConfig config = api.getConfig();
        config.setAllowDuplicates(true);
        config.setOnlyScreenOn(true);
        config.setDuration(1000);
        startDiscovery();
        // Flags 0 means no SCREEN_ON, so this one is skipped; the next two are both reported,
        // giving three events with "start".
        advertise(A, -50, scale(100, 0));
        advertise(A, -50, scale(100, SCREEN_ON));
        advertise(A, -50, scale(100, SCREEN_ON));
        // With startDiscovery's 200 ms this is 3100 ms of looper time and no stop has come; by
        // 3200 ms the system scan has ended.
        idleFor(2900);
        assertEquals(3, events.size());
        idleFor(100);
        assertFalse(systemScanRunning());
        // With location services off, the second discovery yields only a fail event with
        // SCAN_FAIL_LOCATION_CLOSED and no "start".
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        startDiscovery();
        assertEquals(List.of("start", "device " + A + " 100", "device " + A + " 100", "stop",
                "fail " + BleScanService.SCAN_FAIL_LOCATION_CLOSED), events);
    }

    @Test
    public void discoveryWithoutConfigStartsWithoutTimeout() {
        // With no config set, the scan still runs after 10 s and the screen-on scale advertised
        // here is not reported.
        ConfigManager.getInstance().setConfig(null);
        startDiscovery();
        advertise(A, -50, scale(100, SCREEN_ON));
        idleFor(10000);
        assertTrue(systemScanRunning());
        assertEquals(List.of("start"), events);
    }

    @Test
    public void broadcastAndKitchenScalesInDiscovery() {
        startDiscovery();
        // Per the assertions below, the weight field 6543 reads as 65.43 and the second value 500
        // as resistance; the kitchen scale's 1234 reads as 123.4 and 50 as tare weight.
        advertise(A, -50, record("QN-Broadcast", scaleData(120, SCREEN_ON | STEADY, 0x0120, 1, 6543, 500)));
        advertise(B, -50, record("KitchenScale", scaleData(123, PEEL | OVERLOAD, 0x0123, 0, 1234, 50)));
        // C carries BOUND instead of STEADY and zero weight and produces no event, while A is
        // reported twice, first as a broadcast device and then as a plain device of type 120.
        advertise(C, -50, record("QN-Broadcast", scaleData(120, SCREEN_ON | BOUND, 0x0120, 1, 0, 0)));
        assertEquals(List.of("start", "broadcast " + A, "device " + A + " 120", "kitchen " + B), events);

        QNBleBroadcastDevice broadcast = (QNBleBroadcastDevice) devices.get(0);
        // Model id 0x0120 comes back as the four hex digits "0120".
        assertEquals("0120", broadcast.getModeId());
        assertEquals(65.43, broadcast.getWeight(), 1e-9);
        assertEquals(500, broadcast.getResistance());
        assertTrue(broadcast.isSteady());
        QNBleKitchenDevice kitchen = (QNBleKitchenDevice) devices.get(1);
        assertEquals(123.4, kitchen.getWeight(), 1e-9);
        assertEquals(50, kitchen.getTareWeight());
        assertTrue(kitchen.isPeel() && kitchen.isOverload());
        assertFalse(kitchen.isNegative() || kitchen.isSteady());
    }

    @Test
    public void buildDevicesFromTheAppsOwnScan() {
        BluetoothDevice device = adapter.getRemoteDevice(A);
        byte[] other = record("Phone", null);
        // buildDevice reads a result from the app's own scan: WIFI | SCREEN_ON makes isSupportWifi
        // and isScreenOn true, with model 0A0B and algorithm 2 from scaleData.
        QNBleDevice scale = api.buildDevice(device, -55, scale(130, WIFI | SCREEN_ON), callback);
        assertEquals(A + " QN-Scale -55 130 0A0B 2 true true", scale.getMac() + " " + scale.getBluetoothName() + " "
                + scale.getRssi() + " " + scale.getDeviceType() + " " + scale.getModeId() + " "
                + scale.getDefaultAlgorithm() + " " + scale.isSupportWifi() + " " + scale.isScreenOn());
        assertNull(api.buildDevice(device, -55, other, callback));

        assertEquals(121, api.buildBroadcastDevice(device, -55, scale(121, 0), callback).getDeviceType());
        assertNull(api.buildBroadcastDevice(device, -55, scale(100, 0), callback));
        assertNull(api.buildBroadcastDevice(device, -55, other, callback));
        assertEquals(A, api.buildKitchenDevice(device, -55, scale(123, 0), callback).getMac());
        assertNull(api.buildKitchenDevice(device, -55, scale(120, 0), callback));
        assertNull(api.buildKitchenDevice(device, -55, record("QN", new byte[]{0x51, 0x4E, 123}), callback));
        // Eight build calls give seven codes: the successful buildDevice answers nothing, then the
        // Phone record gives illegal, broadcast 121 ok, category 100 device type, the Phone record
        // illegal, kitchen 123 ok, category 120 device type, and three bytes of manufacturer data
        // illegal.
        int ok = CheckStatus.OK.getCode(), type = CheckStatus.ERROR_DEVICE_TYPE.getCode(),
                illegal = CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode();
        assertEquals(List.of(illegal, ok, type, illegal, ok, type, illegal), results);
    }

    @Test
    public void enhancedBroadcastAdvertisesTheUnitWhileDiscovering() {
        // Enhanced broadcast makes discovery start one advertisement whose manufacturer data is
        // six address bytes, two model bytes and one unit byte; here all are zero except the unit
        // byte, 2 for WEIGHT_UNIT_LB.
        api.getConfig().setEnhanceBleBroadcast(true);
        api.getConfig().setUnit(QNUnit.WEIGHT_UNIT_LB);
        startDiscovery();
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 2}, shadowOf(advertiser).getLastAdvertisingData()
                .getManufacturerSpecificData().get(QNAdvertiseManager.MANUFACTURER_ID));
        // Stopping discovery also stops that advertisement.
        api.stopBleDeviceDiscovery(callback);
        pump();
        assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());
    }

    @Test
    public void advertiseStatusReachesTheCallback() {
        List<String> status = new ArrayList<>();
        AdvertiseStatusCallback statusCallback = new AdvertiseStatusCallback() {
            public void onStartSuccess() {
                status.add("success");
            }

            public void onStartFailure() {
                status.add("failure");
            }
        };
        // setUp reset the manager, so getInstance builds it with this status callback.
        QNAdvertiseManager manager = QNAdvertiseManager.getInstance(statusCallback);
        // The data is the six bytes of A, model "1A2B" as 0x1A 0x2B, and 8, the unit byte
        // UnitTransform gives for stone.
        manager.advertise(app, A, "1A2B", UnitTransform.bleToBroadcast(QNUnit.WEIGHT_UNIT_ST));
        assertArrayEquals(new byte[]{(byte) 0xC1, 0, 0, 0, 0, 1, 0x1A, 0x2B, 8}, shadowOf(adapter.getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getManufacturerSpecificData().get(QNAdvertiseManager.MANUFACTURER_ID));
        pump();
        // A null address, and then Bluetooth off, each end in onStartFailure after the first
        // success.
        manager.advertise(app, null, "0000", 1);
        shadowOf(adapter).setEnabled(false);
        manager.advertise(app, B, "0000", 1);
        assertEquals(List.of("success", "failure", "failure"), status);
    }
}
