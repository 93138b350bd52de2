/*
 * Provides the shared Robolectric host for the SDK tests: a fresh QNBleApi per test, a pump that
 * plays Android's service lifecycle, and helpers that fake scale advertisements and GATT peers.
 * Tests call api, then pump or idleFor so posted work and started services run. advertise hands a
 * ScanResult to every registered scan callback; acceptConnection and notifyValue drive a GATT peer
 * through the shadow's callbacks. Service controllers live in a per-test map keyed by class name,
 * and writes collects the phone's characteristic writes once a connection has been accepted.
 */
package com.yolanda.health.qnblesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.out.QNBleApi;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The host's part in every test: a phone with Bluetooth LE on and permissions granted, services run
 * as Android would run them, the main looper idled, and the scale or band played through
 * Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * The standard Client Characteristic Configuration Descriptor UUID; each characteristic from
     * gattService gets one so notifications can be enabled.
     */
    protected static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected Application app;
    protected QNBleApi api;
    protected BluetoothAdapter adapter;
    /**
     * Controllers of the services now created, keyed by class name; pump adds on start and removes
     * on destroy, and running reads from it.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /** Every characteristic write the phone made, in order: (uuid, bytes). */
    protected final List<Pair<UUID, byte[]>> writes = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        // Statics outlive a test, so both singletons are nulled and built again for this test's
        // Application, and the gate is closed before getInstance below.
        resetStatic(LocalBroadcastManager.class, "mInstance");
        resetStatic(Class.forName("com.yolanda.health.qnblesdk.out.QNBleApi$SingletonHolder"), "instance");
        QNBleApi.hasInitSuc = false;
        QNBleApi.checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
        app = RuntimeEnvironment.getApplication();
        // The phone has BLE, an enabled adapter, the location and Bluetooth runtime permissions,
        // and location on; tests switch one of these off to reach a failure.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        api = QNBleApi.getInstance(app);
    }

    /**
     * Sets a static field to null by reflection; the field must be static, since set(null, ...) on
     * an instance field throws NullPointerException.
     */
    protected static void resetStatic(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The test's own call that opens the licence gate; nothing in the SDK can do this. */
    protected void unlockSdk() {
        // Both are set because gated calls answer with the stored checkStatus while the gate is
        // closed.
        QNBleApi.hasInitSuc = true;
        QNBleApi.checkStatus = CheckStatus.OK;
    }

    /**
     * Lets time pass on the main looper, running services started or stopped before and meanwhile,
     * as Android runs a start at once and not only after the time has passed.
     */
    protected void idleFor(long millis) {
        pump();
        // Advances the clock, running delayed posts that fall due within millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /**
     * Does what Android does between events until nothing is left: runs posted work and local
     * broadcasts, destroys the running services that were stopped (a stop of a service that is not
     * running does nothing), creates and starts the services that were started, and destroys those
     * that stopped themselves.
     */
    protected void pump() {
        // Each pass may start or stop more services, so passes repeat until one changes nothing.
        boolean more = true;
        while (more) {
            // Runs everything already due on the main looper, including local broadcasts delivered
            // there.
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            // Stops come before starts, so a service stopped and started in one pass is destroyed
            // and created anew; stopping a service not in the map returns false and forces no
            // further pass.
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                more |= destroy(intent.getComponent().getClassName());
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<?> controller = services.get(name);
                // Created once per name: a start of a running service only gets another
                // startCommand.
                if (controller == null) {
                    controller = Robolectric.buildService(serviceClass(name), intent).create();
                    services.put(name, controller);
                }
                // Every start passes flags 0 and start id 1; more is set because onStartCommand
                // may post work or start or stop other services.
                controller.withIntent(intent).startCommand(0, 1);
                more = true;
            }
            // Iterates over a copy because destroy removes entries from the map.
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    more |= destroy(name);
                }
            }
        }
    }

    /**
     * Removes and destroys the controller; returns false when that service was not running.
     */
    private boolean destroy(String name) {
        ServiceController<?> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
        return controller != null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T running(Class<T> cls) {
        ServiceController<?> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** A scan record: the complete local name (if any) and manufacturer data (if any). */
    protected static byte[] record(String name, byte[] manufacturerData) {
        // Each AD structure is length, type and data, where length counts the type byte plus the
        // data: "QN-Scale" gives 9, 0x09, then 8 name bytes. The length uses the char count, which
        // equals the byte count for the ASCII names used here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (name != null) {
            out.write(name.length() + 1);
            out.write(0x09);
            out.writeBytes(name.getBytes());
        }
        if (manufacturerData != null) {
            out.write(manufacturerData.length + 1);
            // 0xFF is the manufacturer-specific data type; a null name or null data leaves that
            // structure out, so record(null, null) is empty.
            out.write(0xFF);
            out.writeBytes(manufacturerData);
        }
        return out.toByteArray();
    }

    /** Manufacturer data in the layout of ScaleBleUtils' javadoc. */
    protected static byte[] scaleData(int category, int flags, int modelId, int algorithm, int weight, int second) {
        // Eleven bytes: two fixed lead bytes, category, flags, model id high and low, algorithm,
        // weight high and low, and the second value high and low. Each int is cut to one byte or
        // 16 bits, so weight 6543 = 0x198F gives 0x19, 0x8F.
        return new byte[]{0x51, 0x4E, (byte) category, (byte) flags, (byte) (modelId >> 8), (byte) modelId,
                (byte) algorithm, (byte) (weight >> 8), (byte) weight, (byte) (second >> 8), (byte) second};
    }

    /** The scale or band advertises: every running scan of the phone sees it. */
    protected void advertise(String mac, int rssi, byte[] scanRecord) {
        // getRemoteDevice parses the address, so mac must be a valid Bluetooth address.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, 0);
        // Iterates over a copy because a callback may stop its scan and change the list; with no
        // scan running nothing is delivered.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Pumps so whatever the SDK posted for this result runs before the test checks events.
        pump();
    }

    /** A GATT service whose characteristics can be read, written and notified, each with a CCCD. */
    protected static BluetoothGattService gattService(UUID uuid, UUID... characteristics) {
        // A primary service; each characteristic has the read, write, notify and indicate
        // properties.
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The last GATT the phone opened to this address. */
    protected BluetoothGatt gatt(String mac) {
        // Null when the phone never opened a GATT to mac.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /**
     * The device accepts the phone's connection and offers these services; from then on every write
     * is recorded in {@link #writes}.
     */
    protected BluetoothGatt acceptConnection(String mac, BluetoothGattService... offered) {
        // The phone must already have opened a GATT to mac; services and their notifications are
        // added before notifyConnection, so a discovery started from the connection callback finds
        // them.
        BluetoothGatt gatt = gatt(mac);
        for (BluetoothGattService service : offered) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
        }
        // The wrap comes before the connection, so writes from then on are recorded and earlier
        // ones are not.
        BluetoothGattCallback callback = new Recorder(shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(callback);
        shadowOf(gatt).notifyConnection(mac);
        pump();
        return gatt;
    }

    /** The device notifies the phone of a new value of one of its characteristics. */
    protected void notifyValue(String mac, UUID service, UUID characteristic, byte[] value) {
        // Expects the service to have been offered through acceptConnection, since the
        // characteristic is looked up on the gatt.
        BluetoothGatt gatt = gatt(mac);
        BluetoothGattCharacteristic c = gatt.getService(service).getCharacteristic(characteristic);
        c.setValue(value);
        // The callback here is the Recorder, which forwards to the SDK.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        pump();
    }

    /** The bytes the phone wrote to one characteristic, in order. */
    protected List<byte[]> writtenTo(UUID characteristic) {
        // Keeps the order of writes; a uuid never written gives an empty list.
        List<byte[]> result = new ArrayList<>();
        for (Pair<UUID, byte[]> write : writes) {
            if (write.first.equals(characteristic)) {
                result.add(write.second);
            }
        }
        return result;
    }

    /** Records each write, then hands every callback to the SDK's own. */
    private class Recorder extends BluetoothGattCallback {
        /**
         * The SDK's own callback, taken from the shadow before the Recorder replaces it.
         */
        private final BluetoothGattCallback target;

        Recorder(BluetoothGattCallback target) {
            this.target = target;
        }

        /**
         * Callbacks not overridden here fall to BluetoothGattCallback's empty defaults and do not
         * reach the SDK.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            target.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            target.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            target.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // The bytes are cloned and recorded before forwarding, so the record keeps what was
            // written even if the array changes later.
            writes.add(Pair.create(c.getUuid(), c.getValue().clone()));
            target.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            target.onCharacteristicChanged(gatt, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            target.onDescriptorWrite(gatt, d, status);
        }
    }
}
