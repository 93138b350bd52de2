/*
 * Runs one scan session from scanner broadcasts. A start broadcast with the SDK's scan ID opens
 * the session, clears the cached devices and arms a timeout that calls stopScan; a stop or fail
 * broadcast closes the session. While the scanning flag is set, each advertisement that passes the
 * wrist/scale filter is built into a QNBleDevice, and broadcast-type and kitchen-type devices also
 * get their own callbacks. Other devices reach onDeviceDiscover according to QNConfig: with
 * duplicates allowed every sighting is reported, otherwise only the first per MAC, and
 * onlyScreenOn drops devices whose screen is off.
 */
package com.yolanda.health.qnblesdk.wristcmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.wrist.utils.WristBleUtils;
import com.yolanda.health.qnblesdk.config.ConfigManager;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.out.BleDeviceProvider;
import com.yolanda.health.qnblesdk.out.QNBleApi;
import com.yolanda.health.qnblesdk.out.QNBleBroadcastDevice;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNBleKitchenDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;
import com.yolanda.health.qnblesdk.utils.ScanResultFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描设备的广播接收器
 *
 */
public class DeviceReceiver extends BroadcastReceiver implements AdvertiseStatusCallback {

    /**
     * Devices seen in the current session, looked up by MAC through findDeviceIndex. Start, stop
     * and fail broadcasts all clear the list.
     */
    private List<QNBleDevice> devices = new ArrayList<>();
    private Handler           handler;
    private Context           context;
    /**
     * Only the start broadcast sets this. Stop and fail broadcasts clear it.
     */
    private boolean           scanning;
    /**
     * Posted on the handler when a scan starts. Start, stop and fail all remove it first, so a
     * timeout left from an earlier session cannot end a new one.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };
    private QNBleDeviceDiscoveryListener listener;

    private QNConfig config;

    public DeviceReceiver(@NonNull QNBleDeviceDiscoveryListener listener, @NonNull Handler handler, @NonNull Context context) {

        this.listener = listener;
        this.handler  = handler;
        this.context  = context;

        // The config is captured once here. If it is null, every advertisement is dropped and no
        // scan timeout is armed.
        this.config = ConfigManager.getInstance().getConfig();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()){
            case "action_device_appear":
                if (!scanning) {//防止扫描停止了还有设备被回调出来
                    return;
                }
                ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");

                if (scanResult == null) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--scanResult==null");
                    return;
                }

                // 一对一广播秤已处于连接不再回调
                if (ScaleBleUtils.checkoutBroadCastConnected(scanResult)) {
                    QNLogUtils.log("DeviceReceiver","mDeviceReceivery,一对一广播秤已处于连接，不再回调");
                    return;
                }

                // 设备过滤
                QNBleDevice qnBleDevice = BleDeviceProvider.getInstance().getDevice();
                boolean isScale = ScaleBleUtils.isQNScale(scanResult);

                // Wrist devices always pass. Anything else must be a QN scale that
                // ScanResultFilter accepts; for example, a QN scale the filter rejects is dropped.
                if (!WristBleUtils.isWristDevice(scanResult) && (!isScale || !ScanResultFilter.accept(scanResult))) {
                    return;
                }

                QNBleDevice device = qnBleDevice.getBleDevice(scanResult, isScale);
                // -1 means this MAC has not yet been cached in the current session.
                int position = findDeviceIndex(device);

                if (config == null) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                    return;
                }

                // Type 120 is reported as a broadcast device and then continues through the normal
                // discovery below. Type 123 is reported only as a kitchen device.
                if (device.getDeviceType() == 120) {
                    QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
                    broadcastDevice.buildData(context, scanResult);
                    listener.onBroadcastDeviceDiscover(broadcastDevice);
                } else if (device.getDeviceType() == 123) {
                    QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                    kitchenDevice.buildData(scanResult);
                    listener.onKitchenDeviceDiscover(kitchenDevice);
                    return;
                }

                // With duplicates allowed, each passing sighting replaces the cached entry and is
                // reported again.
                if (config.isAllowDuplicates()) {
                    if (config.isOnlyScreenOn()) {
                        if (device.isScreenOn()) {
                            updateDeviceList(device, position);
                            listener.onDeviceDiscover(device);
                        }
                    } else {
                        updateDeviceList(device, position);
                        listener.onDeviceDiscover(device);
                    }
                } else {
                    // Without duplicates, only an uncached MAC is reported. With onlyScreenOn, a
                    // first sighting with the screen off is not cached, so the same device is
                    // still reported later when an advertisement shows the screen on.
                    if (position == -1) {
                        if (config.isOnlyScreenOn()) {
                            if (device.isScreenOn()) {
                                updateDeviceList(device, position);
                                listener.onDeviceDiscover(device);
                            }
                        } else {
                            updateDeviceList(device, position);
                            listener.onDeviceDiscover(device);
                        }
                    }
                }
                // This is logged even when the device was not reported.
                QNLogUtils.logAndWrite("DeviceReceiver", "扫描到的设备：" + device.getMac() + "--" + device.getBluetoothName());

                break;
            case "action_stop_scan":
                String scanID = intent.getStringExtra("extra_scan_id");
                // Only scans started with QNBleApi.SCAN_ID are handled.
                if (scanID == null || !scanID.equals(QNBleApi.SCAN_ID)) {
                    // 只处理本 SDK 发起的扫描
                    return;
                }

                // Clearing the list and the flag ends the session, so advertisements that arrive
                // later are ignored by the scanning check above.
                devices.clear();
                listener.onStopScan();
                scanning = false;

                // Cancelling the timeout keeps a later stopScan call from being sent after the
                // scan has already stopped.
                handler.removeCallbacks(scanTimeoutTask);

                QNLogUtils.log("DeviceReceiver", "停止扫描，清除设备缓存");
                break;
            case "action_start_scan":
                scanID = intent.getStringExtra("extra_scan_id");

                if (scanID == null || !scanID.equals(QNBleApi.SCAN_ID)) {
                    // 只处理本 SDK 发起的扫描
                    return;
                }

                // Each start opens a fresh session: the device list is emptied, so previously seen
                // MACs count as new again.
                scanning = true;
                devices.clear();
                listener.onStartScan();

                handler.removeCallbacks(scanTimeoutTask);
                // 0, or no config, means no timeout. Any other value below 3000 is raised to 3000,
                // so 1500 and -500 both become 3000, while 5000 stays 5000.
                int duration = config == null ? 0 : config.getDuration();
                // 如果小于3000，则为3000
                if (duration != 0 && duration < 3000) {
                    duration = 3000;
                }
                if (duration != 0) {
                    handler.postDelayed(scanTimeoutTask, duration);
                }
                QNLogUtils.log("DeviceReceiver", "开始扫描，清除设备缓存");
                break;
            case "action_scan_fail":
                scanning = false;
                devices.clear();
                handler.removeCallbacks(scanTimeoutTask);
                // A missing code reads as 0. Code 6 is neither reported nor logged, but the
                // session is closed anyway. Fail broadcasts are not checked for the scan ID.
                int code = intent.getIntExtra("extra_scan_fail_type", 0);
                if (code != 6) {
                    listener.onScanFail(code);
                    QNLogUtils.companyLog("DeviceReceiver", "扫描反馈码:" + code);
                }
                break;

        }
    }

    /**
     * Asks BleScanService to stop the scan with the SDK's scan ID and cancels the timeout. The
     * scanning flag and device list are reset only when the stop broadcast arrives.
     */
    public void stopScan() {
        BleScanService.stopScan(context, QNBleApi.SCAN_ID);
        handler.removeCallbacks(scanTimeoutTask);
    }

    /**
     * A linear search that compares MACs and returns the first matching index, or -1.
     */
    private int findDeviceIndex(QNBleDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getMac().equals(device.getMac())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the entry at the index, or appends it when the index is -1.
     */
    private void updateDeviceList(QNBleDevice device, int position) {
        if (position > -1) {
            devices.set(position, device);
        } else {
            devices.add(device);
        }
    }

    @Override
    public void onStartSuccess() {

    }

    @Override
    public void onStartFailure() {

    }
}
