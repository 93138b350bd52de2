/*
 * Runs as an Android service that listens for kitchen-scale Bluetooth advertisements and turns
 * them into weight readings. onStartCommand starts the shared scan service, builds the presenter
 * and FoodScaleDecoder, and starts scanning under the FOODFIT_BROADCAST_SCAN_ID id after 500 ms.
 * Scan events come back as local broadcasts to scanReceiver, which locks onto the address of a
 * device advertising as "KitchenScale" and hands its advertisement bytes to the decoder. The
 * decoder reports through this class's MeasureListener methods, which pass state changes and data
 * to the presenter or send them out as a local broadcast.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.NotificationBuild;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.MeasureListener;
import com.dravanex.scale.decoder.ScaleDecoder;
import com.dravanex.scale.decoder.impl.FoodScaleDecoder;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * @Description: 蓝牙广播数据服务类-用于解析固件蓝牙广播出来的测量信息
 */
public class ScaleFoodBroadcastService extends BleScanService implements MeasureListener {

    private static final String logTag = ScaleFoodBroadcastService.class.getSimpleName();

    /**
     * Null until the first "KitchenScale" advertisement arrives and set to "" by onGetData, so in
     * both cases scanReceiver drops advertisements until a "KitchenScale" advertisement sets it
     * again.
     */
    private String deviceAddress;
    /**
     * The decoder is given this same instance, and scanReceiver later writes the locked device's
     * MAC into it.
     */
    private BleScale scale = new BleScale();
    private BleUser user = new BleUser();

    private MeasurePresenter measurePresenter;
    private ScaleDecoder decoder;

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    /**
     * @param title:前台通知栏标题
     * @param content:前台通知栏内容
     */
    public static void startFoodScan(Context context, String title, String content) {
        Intent intent = new Intent(context, ScaleFoodBroadcastService.class);
        intent.putExtra("notification_title", title);
        intent.putExtra("notification_desc", content);
        // From API 26 on, a service started from the background must go through
        // startForegroundService, and onStartCommand then calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopFoodScan(Context context) {
        // The scan under this id is stopped before the service, and onDestroy then drops the
        // presenter, decoder and receiver.
        stopScan(context, "FOODFIT_BROADCAST_SCAN_ID");
        Intent intent = new Intent();
        intent.setClass(context, ScaleFoodBroadcastService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        // The receiver is registered once per service instance and stays registered until
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null == intent) {
            // A null intent gets no restart request, so a restart without extras does not try to
            // set up the scan.
            return START_NOT_STICKY;
        }
        String titleMsg = intent.getStringExtra("notification_title");
        String descMsg = intent.getStringExtra("notification_desc");
        if (titleMsg == null || descMsg == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(1, new NotificationBuild(this).sendNotification(titleMsg, descMsg));
                stopForeground(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(logTag, "厨房秤服务启动失败");
        }
        // A failed start is only logged, and the presenter, decoder and delayed scan below are
        // still set up.
        if (!BleScanService.start(this, titleMsg, descMsg)) {
            QNLogUtils.logAndWrite(logTag, "onCreate--启动扫描服务失败");
        }

        scale.setScaleCategory(123);

        // deviceAddress is normally still null here, and the presenter receives the real address
        // later through setDeviceAddress in scanReceiver.
        measurePresenter = new MeasurePresenter(deviceAddress, this);
        decoder = new FoodScaleDecoder(this, scale, user, this);


        // The delayed start is posted on the handler, so onDestroy cancels it if the service ends
        // within the 500 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan(ScaleFoodBroadcastService.this, "FOODFIT_BROADCAST_SCAN_ID");
            }
        }, 500);


        // If the process is killed, the system restarts the service with the last intent, so the
        // notification extras are present again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onMeasureStateChange(int measureState) {
        if (null != measurePresenter) {
            measurePresenter.onMeasureStateChange(measureState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double measuredCount) {
        if (null != measurePresenter) {
            measurePresenter.onGetRealTimeWeight(weight, measuredCount);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        // Clearing the address after a full measurement makes scanReceiver ignore advertisements
        // until a "KitchenScale" advertisement locks on again.
        deviceAddress = "";
        if (null != measurePresenter) {
            measurePresenter.onGetData(data);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> dataList) {
        if (null != measurePresenter) {
            measurePresenter.onGetStoreData(dataList);
        }
    }

    @Override
    public void onDestroy() {
        if (null != measurePresenter) {
            // Sends state 0 to the presenter before the reference is dropped, so it hears the end
            // of the session.
            measurePresenter.onMeasureStateChange(0);
        }

        measurePresenter = null;
        decoder = null;
        if (null != handler) {
            // Passing null removes every pending callback and message, including the delayed
            // startScan.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "action_start_scan":
                        String startScanID = intent.getStringExtra("extra_scan_id");
                        // Broadcasts for other scan ids are ignored, so scans run by other
                        // components do not change this service's state.
                        if (startScanID == null || !startScanID.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                            return;
                        }
                        onMeasureStateChange(5);
                        break;
                    case "action_stop_scan":
                        String stopScanID = intent.getStringExtra("extra_scan_id");
                        if (stopScanID == null || !stopScanID.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                            return;
                        }
                        break;
                    case "action_device_appear":
                        ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                        // A start without notification texts stops the service before the
                        // presenter and decoder exist; advertisements until its end are dropped.
                        if (scanResult == null || null == measurePresenter || null == decoder) {
                            return;
                        }

                        // Example: an advertisement named "KitchenScale" from MAC A sets
                        // deviceAddress, the presenter address and the scale MAC to A before the
                        // checks below, so the same advertisement passes them and is decoded.
                        if ("KitchenScale".equals(scanResult.getLocalName())) {
                            deviceAddress = scanResult.getMac();
                            measurePresenter.setDeviceAddress(deviceAddress);
                            scale.setMac(deviceAddress);
                        }

                        if (TextUtils.isEmpty(deviceAddress)) {
                            return;
                        }
                        // Once an address is set, advertisements from any other MAC are dropped,
                        // even when they come from another device named "KitchenScale".
                        if(!scanResult.getMac().equals(deviceAddress)){
                            return;
                        }
                        // State 5 is sent before each decoded advertisement, the same state that a
                        // matching start-scan broadcast sends.
                        onMeasureStateChange(5);
                        byte[] scanData = scanResult.getScanRecord().getBytes();
                        // Empty or missing scan-record bytes are skipped, so the decoder only ever
                        // receives a non-empty array.
                        if (null != scanData && scanData.length > 0) {

                            decoder.decodeData(scanData, scanResult);
                        }
                        break;
                    case "action_scan_fail":
                        int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                        if (failType == 0) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void getFoodScaleData(boolean weightPeel, boolean negative, boolean overload,
                                 double weight, int tareWeight, ScanResult scanResult) {

        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        // Receivers must read the tare value under the EXTRA_SCALE_VERSION key.
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", weightPeel);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", negative);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", overload);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", tareWeight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", scanResult);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
