/*
 * Drives the phone's BLE advertiser to send a 9-byte manufacturer payload to broadcast scales. A
 * single shared instance holds the current advertiser and the last status callback passed to
 * getInstance. advertise stops any running advertisement, checks Bluetooth and the MAC, packs the
 * payload and starts non-connectable low-latency advertising; stop ends it. Every failure, whether
 * reported by the system or detected locally, goes through one AdvertiseCallback, which logs it,
 * clears advertiser and notifies the status callback.
 */
package com.dravanex.scale.measure.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;

/**
 * 手机发给广播秤的广播。厂商数据（厂商 id 0x4E51）依次为：
 * <pre>
 * 0-5   秤的 MAC（"00:00:00:00:00:00" 表示所有秤）
 * 6-7   code（4 位十六进制）
 * 8     单位：1 kg，2 lb，4 斤，8 st（见 UnitTransform.bleToBroadcast）
 * </pre>
 * 同一时间只发一条广播，再次 advertise 时先停掉上一条。没有可用的广播器或 MAC 无效时回调 onStartFailure。
 */
public class QNAdvertiseManager {

    public static final int MANUFACTURER_ID = 0x4E51;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static QNAdvertiseManager instance;

    /**
     * Replaced on every getInstance call, even with null, so events go to the callback of the most
     * recent caller.
     */
    private AdvertiseStatusCallback statusCallback;
    private BluetoothLeAdvertiser advertiser;

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            if (statusCallback != null) {
                statusCallback.onStartSuccess();
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
            QNLogUtils.logAndWrite("QNAdvertiseManager", "发广播失败:" + errorCode);
            // Clearing advertiser makes a later stop a no-op for a start that failed.
            advertiser = null;
            if (statusCallback != null) {
                statusCallback.onStartFailure();
            }
        }
    };

    public static synchronized QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        if (instance == null) {
            instance = new QNAdvertiseManager();
        }
        instance.statusCallback = callback;
        return instance;
    }

    public void advertise(Context context, String mac, String code, int unit) {
        stop(context);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // The advertiser is requested only from an enabled adapter, and it can still be null on
        // hardware that cannot advertise.
        BluetoothLeAdvertiser leAdvertiser = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeAdvertiser();
        if (leAdvertiser == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            // Local failures reuse the system callback with a feature-unsupported code, so the
            // status callback sees them as an ordinary failed start.
            advertiseCallback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
            return;
        }
        byte[] data = new byte[9];
        // checkBluetoothAddress has already ensured six colon-separated hex pairs, and each pair
        // is parsed into one byte, so "AB" becomes 0xAB.
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            data[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        // The code is parsed as hex and stored high byte first, so "12AB" gives the bytes 12 AB.
        int value = Integer.parseInt(code, 16);
        data[6] = (byte) (value >> 8);
        data[7] = (byte) value;
        data[8] = (byte) unit;
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .build();
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .addManufacturerData(MANUFACTURER_ID, data)
                .build();
        try {
            leAdvertiser.startAdvertising(settings, advertiseData, advertiseCallback);
            // advertiser is set only after the start call returns without an exception, so stop
            // can later cancel that advertisement.
            advertiser = leAdvertiser;
        } catch (SecurityException e) {
            // A missing Bluetooth permission throws SecurityException, which is reported as an
            // internal-error failure.
            advertiseCallback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR);
        }
    }

    public void stop(Context context) {
        // There is nothing to stop when no start was issued, or when the last one failed or was
        // already stopped.
        if (advertiser == null) {
            return;
        }
        try {
            advertiser.stopAdvertising(advertiseCallback);
        } catch (Exception e) {
            QNLogUtils.error("QNAdvertiseManager", "停止广播失败:" + e);
        }
        // Cleared even if stopping threw, so the next call does not try to stop the same
        // advertiser again.
        advertiser = null;
    }
}
