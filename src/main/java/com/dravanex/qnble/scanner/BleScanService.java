/*
 * Shares one system BLE scan among many callers. The static methods start the service and send
 * start or stop commands as local broadcasts. commandReceiver, registered in onCreate, turns these
 * into addScan and removeScan, which maintain the set of active scan ids. The first id starts the
 * system scan, and emptying the set stops it. Every result is parsed into a ScanResult and
 * broadcast to all listeners, whichever id asked.
 */
package com.dravanex.qnble.scanner;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.NotificationBuild;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 后台扫描服务。多个调用方各用自己的扫描 id 同时扫描；停止一个 id 不影响其它 id，最后一个 id 停止时才停止系统扫描。
 * 扫描事件以本地广播发出：action_start_scan / action_stop_scan（extra_scan_id）、
 * action_scan_fail（extra_scan_fail_type）、action_device_appear（extra_device_appear，{@link ScanResult}）。
 */
public class BleScanService extends Service {

    private static final String TAG = "BleScanService";
    private static final String ACTION_SCAN_COMMAND = "com.dravanex.qnble.scanner.ACTION_SCAN_COMMAND";
    private static final String EXTRA_START = "extra_scan_start";
    private static final String EXTRA_NO_CHECK_GPS = "extra_no_check_gps";
    /**
     * 需要检测定位而定位功能未开启时的扫描失败码
     */
    public static final int SCAN_FAIL_LOCATION_CLOSED = 7;

    /**
     * Active ids in insertion order; they are added only after scanner is set, and onScanFailed
     * clears both together.
     */
    private final Set<String> scanIds = new LinkedHashSet<>();
    /**
     * Non-null while a system scan is running; addScan checks it to decide whether a new system
     * scan must be started.
     */
    private BluetoothLeScanner scanner;

    public static boolean start(Context context, String title, String content) {
        Intent intent = new Intent(context, BleScanService.class);
        intent.putExtra("notification_title", title);
        intent.putExtra("notification_desc", content);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Returns whether the system accepted the start request; any exception is logged
                // and gives false.
                return context.startForegroundService(intent) != null;
            }
            return context.startService(intent) != null;
        } catch (Exception e) {
            QNLogUtils.logAndWrite(TAG, "启动扫描服务失败:" + e);
            return false;
        }
    }

    /**
     * Commands are local broadcasts, so they reach only a service whose onCreate has already
     * registered the receiver; call start first.
     */
    public static void startScan(Context context, String scanId) {
        startScan(context, scanId, false);
    }

    public static void startScan(Context context, String scanId, boolean noCheckGps) {
        sendCommand(context, new Intent(ACTION_SCAN_COMMAND).putExtra("extra_scan_id", scanId)
                .putExtra(EXTRA_START, true).putExtra(EXTRA_NO_CHECK_GPS, noCheckGps));
    }

    public static void stopScan(Context context, String scanId) {
        sendCommand(context, new Intent(ACTION_SCAN_COMMAND).putExtra("extra_scan_id", scanId)
                .putExtra(EXTRA_START, false));
    }

    private static void sendCommand(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String scanId = intent.getStringExtra("extra_scan_id");
            if (scanId == null) {
                return;
            }
            if (intent.getBooleanExtra(EXTRA_START, false)) {
                // A missing start flag counts as a stop.
                addScan(scanId, intent.getBooleanExtra(EXTRA_NO_CHECK_GPS, false));
            } else {
                removeScan(scanId);
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            // Results without a scan record are still broadcast, with a null record.
            byte[] bytes = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            ScanResult scanResult = new ScanResult(result.getDevice(), ScanRecord.parseFromBytes(bytes), result.getRssi());
            send(new Intent("action_device_appear").putExtra("extra_device_appear", scanResult));
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan drops every id and the scanner reference without sending stop
            // broadcasts, so the next addScan starts a fresh system scan.
            scanIds.clear();
            scanner = null;
            sendFail(errorCode);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter(ACTION_SCAN_COMMAND));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // startForeground satisfies the requirement of startForegroundService, then
                // stopForeground(true) removes the notification at once while the service keeps
                // running.
                startForeground(1, new NotificationBuild(this).sendNotification(
                        intent.getStringExtra("notification_title"), intent.getStringExtra("notification_desc")));
                stopForeground(true);
            } catch (Exception e) {
                QNLogUtils.logAndWrite(TAG, "扫描服务前台通知失败:" + e);
            }
        }
        return START_NOT_STICKY;
    }

    private void addScan(String scanId, boolean noCheckGps) {
        // The location check runs for every id, even when a system scan is already running, unless
        // the caller opted out.
        if (!noCheckGps && !BleUtils.isLocationOpen(this)) {
            sendFail(SCAN_FAIL_LOCATION_CLOSED);
            return;
        }
        if (scanner == null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            // A disabled adapter yields no scanner and is reported as SCAN_FAILED_INTERNAL_ERROR.
            BluetoothLeScanner leScanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
            if (leScanner == null) {
                sendFail(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
                return;
            }
            try {
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanConfigManager.getInstance().getConfig().getScanMode()).build();
                // No filters are passed, so every advertising device is reported.
                leScanner.startScan(null, settings, scanCallback);
            } catch (SecurityException e) {
                QNLogUtils.error(TAG, "没有扫描权限:" + e);
                sendFail(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
                return;
            }
            // Assigned only after startScan returns, so a failed start leaves the service idle and
            // the id unregistered.
            scanner = leScanner;
        }
        // A duplicate id is stored once but still gets a start broadcast, and a single stop
        // removes it.
        scanIds.add(scanId);
        send(new Intent("action_start_scan").putExtra("extra_scan_id", scanId));
    }

    private void removeScan(String scanId) {
        // Unknown or already stopped ids do nothing and send no broadcast.
        if (!scanIds.remove(scanId)) {
            return;
        }
        if (scanIds.isEmpty()) {
            stopSystemScan();
        }
        send(new Intent("action_stop_scan").putExtra("extra_scan_id", scanId));
    }

    private void stopSystemScan() {
        if (scanner != null) {
            try {
                // Exceptions are logged and the reference is dropped anyway, so a later addScan
                // starts a new system scan.
                scanner.stopScan(scanCallback);
            } catch (Exception e) {
                QNLogUtils.error(TAG, "停止扫描失败:" + e);
            }
            scanner = null;
        }
    }

    private void sendFail(int code) {
        send(new Intent("action_scan_fail").putExtra("extra_scan_fail_type", code));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        stopSystemScan();
        // Every id still active gets a stop broadcast, so its caller learns the scan ended with
        // the service.
        for (String scanId : new ArrayList<>(scanIds)) {
            send(new Intent("action_stop_scan").putExtra("extra_scan_id", scanId));
        }
        scanIds.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
