/*
 * Measures with scales that report through advertising packets instead of a connection.
 * onStartCommand stores scale and user, asks the shared BleScanService to scan under the id
 * BROADCAST_SCAN_ID, and builds a decoder by scale category. A local broadcast receiver then feeds
 * each scan record from the scale's MAC into that decoder. For categories other than 124, the
 * first matching record marks the scale connected, and only then do decoder callbacks reach the
 * MeasurePresenter. A 5-second timer on the main looper is armed when the scan starts and reset by
 * each record, and it stops the service once the scale falls silent.
 */
package com.dravanex.scale.measure.broadcast;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.NotificationBuild;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.qnble.utils.ServiceUtils;
import com.dravanex.scale.decoder.ScaleDecoderBase;
import com.dravanex.scale.decoder.ScaleDecoderListener;
import com.dravanex.scale.decoder.broadcast.BroadcastBodyDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastExtendedDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastScaleDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastScaleListener;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class ScaleBroadcastService extends Service implements BroadcastScaleListener, ScaleDecoderListener {
    /**
     * 解析秤数据
     */
    private ScaleDecoderBase decoder;
    private BleUser user;
    private BleScale scale;
    private MeasurePresenter presenter;
    private String mac;
    /**
     * False until onDeviceConnected runs, and reset only in onDestroy; it gates every presenter
     * callback except state 5.
     */
    private boolean connected;

    /**
     * Main-looper handler that carries both the idle stop timer and the delayed scan start, so
     * removeCallbacks on it cancels a pending stop.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted 5000 ms ahead; if no matching advertisement reschedules it, the service stops itself.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    /**
     * 启动广播秤服务
     *
     * @param context              上下文
     * @param scale                当前连接设备
     * @param user                 当前用户
     * @param noCheckGpsPermission 是否不检测定位权限
     * @param notificationTitle    前台服务通知标题
     * @param notificationDesc     前台服务通知内容
     * @return true->启动成功, false->启动失败
     */
    public static boolean start(Context context, BleScale scale, BleUser user, boolean noCheckGpsPermission, String notificationTitle, String notificationDesc) {
        Intent intent = new Intent(context, ScaleBroadcastService.class);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION", noCheckGpsPermission);
        intent.putExtra("notification_title", notificationTitle);
        intent.putExtra("notification_desc", notificationDesc);
        // Only the start call sits inside the try; its exceptions are printed, logged and turned
        // into false.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return context.startForegroundService(intent) != null;
            } else {
                return context.startService(intent) != null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("ScaleBroadcastService", e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * 停止广播秤服务
     *
     * @param context 上下文
     * @return true->停止成功, false->停止失败
     */
    public static boolean stop(Context context) {
        // No try here, so an exception from stopService reaches the caller.
        return context.stopService(new Intent(context, ScaleBroadcastService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per instance in onCreate and unregistered in onDestroy; the receiver
        // field is already set at construction, before onCreate runs.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        filter.addAction("action_device_appear");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing notification text ends the start without asking for a restart.
        if (intent == null) return START_NOT_STICKY;
        String title = intent.getStringExtra("notification_title");
        String message = intent.getStringExtra("notification_desc");
        if (title == null || message == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationBuild notificationBuild = new NotificationBuild(this);
                Notification notification = notificationBuild.sendNotification(title, message);
                // Meets the Android O start rule, then leaves the foreground state at once and
                // removes the notification.
                startForeground(1, notification);
                stopForeground(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("ScaleBroadcastService", "广播秤前台服务启动失败");
        }
        BleUser user = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
        BleScale scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
        boolean noCheckGpsPermission = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION", false);

        // A start without user or scale always stops the service, even one that is already
        // running.
        if (user == null || scale == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // A start for a scale of another category releases the old decoder, so that the block
        // below builds the decoder of the new category.
        if (decoder != null && this.scale.getScaleCategory() != scale.getScaleCategory()) {
            if (decoder instanceof BroadcastScaleDecoder) {
                ((BroadcastScaleDecoder) decoder).release();
            } else if (decoder instanceof BroadcastExtendedDecoder) {
                ((BroadcastExtendedDecoder) decoder).release();
            }
            decoder = null;
        }

        this.user = user;
        this.scale = scale;
        // mac is taken before startScan and the presenter update, so the presenter is built or
        // retargeted for this scale.
        this.mac = scale.getMac();

        // The scan is requested again on every start, including repeated starts for the same
        // scale.
        startScan(noCheckGpsPermission, title, message);

        if (presenter == null) {
            presenter = new MeasurePresenter(mac, this);
        } else {
            presenter.setDeviceAddress(mac);
        }

        // The decoder is created for the category of the start command. Later starts for the same
        // category only swap scale and user on it. Categories other than 120, 121, 122 and 124
        // leave it null, and their advertisements end the service as a device error.
        if (decoder == null) {
            //创建不同分支的解析
            if (scale.getScaleCategory() == 121 || scale.getScaleCategory() == 120) {
                decoder = new BroadcastScaleDecoder(this, scale, user, this);
            } else if (scale.getScaleCategory() == 122) {
                decoder = new BroadcastBodyDecoder(this, scale, user, this);
            } else if (scale.getScaleCategory() == 124) {
                decoder = new BroadcastExtendedDecoder(this, scale, user, this, this);
            }
        } else {
            decoder.setScale(scale);
            decoder.setUser(user);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            switch (action) {
                case "action_start_scan":
                    String startScanId = intent.getStringExtra("extra_scan_id");
                    // Events for other scan ids are ignored.
                    if (startScanId == null || !startScanId.equals("BROADCAST_SCAN_ID")) {
                        break;
                    }
                    // Arms the idle timer when this service's scan begins: if no record from the
                    // scale arrives within 5000 ms, the service stops.
                    handler.postDelayed(stopRunnable, 5000);
                    break;
                case "action_stop_scan":
                    String stopScanId = intent.getStringExtra("extra_scan_id");
                    if (stopScanId == null || !stopScanId.equals("BROADCAST_SCAN_ID"))
                        break;
                    // Stopping the scan ends the service only after the scale was seen; before
                    // that, the pending 5-second timer decides.
                    if (!connected) break;
                    onDeviceDisconnected();
                    break;
                case "action_scan_fail":
                    final int errorCode = intent.getIntExtra("extra_scan_fail_type", 0);
                    // Error code 0, the default when the extra is missing, is ignored; any other
                    // code goes to the presenter and stops the service.
                    if (errorCode == 0) break;
                    onError("扫描广播秤失败", errorCode);
                    break;
                case "action_device_appear":
                    ScanResult result = intent.getParcelableExtra("extra_device_appear");
                    if (result == null) break;

                    // Reports check exception 1212 and stops; the return skips the rest of the
                    // record handling.
                    if (scale == null || TextUtils.isEmpty(scale.getMac()) || decoder == null) {
                        QNLogUtils.logAndWrite("ScaleBroadcastService", "广播秤中的当前设备信息异常");
                        CheckException.sendCheckException(context, 1212);
                        stopSelf();
                        return;
                    }

                    // Advertisements from other devices are skipped without touching the timer.
                    if (!result.getMac().equals(scale.getMac())) break;

                    byte[] scanRecord = result.getScanRecord().getBytes();
                    // Empty records are skipped before the timer reset, so they do not keep the
                    // service alive.
                    if (scanRecord == null || scanRecord.length <= 0) break;

                    //重置计时器
                    handler.removeCallbacks(stopRunnable);
                    handler.postDelayed(stopRunnable, 5000);

                    // Advertisement data has no characteristic UUID, so null is passed.
                    decoder.decodeData(null, scanRecord);

                    // For category 124 this receiver never marks the scale connected, so presenter
                    // callbacks wait until onDeviceConnected is called some other way; for other
                    // categories the repeated calls do nothing after the first.
                    if (scale.getScaleCategory() != 124) {
                        onDeviceConnected();
                    }
                    break;
            }
        }
    };

    private void startScan(boolean noCheckGpsPermission, String title, String message) {
        //扫描服务是否已启动
        boolean serviceRunning = ServiceUtils.isServiceRunning(this, BleScanService.class.getName());
        // Example: if the scan service is not running, it is started and the scan request follows
        // 200 ms later; if it is already running, the request is posted with 0 ms delay.
        long startScanDelay = 0;
        if (!serviceRunning) {
            startScanDelay = 200;
            BleScanService.start(this, title, message);
        }
        //扫描服务刚启动时延迟200ms再开始扫描
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(ScaleBroadcastService.this, "BROADCAST_SCAN_ID", noCheckGpsPermission);
            }
        }, startScanDelay);
    }

    private void stopScan() {
        BleScanService.stopScan(this, "BROADCAST_SCAN_ID");
    }

    @Override
    public void onDestroy() {
        // connected is cleared first so decoder callbacks during teardown are dropped, and the
        // stop timer is removed so it cannot fire after destruction.
        connected = false;
        stopScan();
        handler.removeCallbacks(stopRunnable);
        // The presenter receives state 0 directly, bypassing the connected check.
        if (presenter != null) {
            presenter.onMeasureStateChange(0);
        }
        presenter = null;
        if (decoder != null) {
            // Decoders are released only on Lollipop and later, and only the scale and extended
            // decoders have a release step here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (decoder instanceof BroadcastScaleDecoder) {
                    ((BroadcastScaleDecoder) decoder).release();
                } else if (decoder instanceof BroadcastExtendedDecoder) {
                    ((BroadcastExtendedDecoder) decoder).release();
                }
            }
            decoder = null;
        }
        try {
            // Any failure while unregistering is printed and teardown continues.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        QNLogUtils.logAndWrite("ScaleBroadcastService", "广播秤测量服务结束");
        super.onDestroy();
    }

    @Override
    public void onMeasureStateChange(int newState) {
        // State 5 is forwarded even while not connected, because onDeviceConnected sends it before
        // setting connected; every other state needs the connected flag.
        if (newState == 5) {
            if (presenter != null) {
                presenter.onMeasureStateChange(newState);
            }
            return;
        }
        if (!connected) {
            return;
        }
        if (presenter != null) {
            presenter.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double proportion) {
        // Readings before the first connection or after onDestroy are dropped.
        if (presenter != null && connected) {
            presenter.onGetRealTimeWeight(weight, proportion);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleData) {
        if (presenter != null && connected) {
            presenter.onGetData(scaleData);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        if (presenter != null && connected) {
            presenter.onGetStoreData(list);
        }
    }

    /**
     * 秤解析到设备添加
     */
    @Override
    public void onDeviceConnected() {
        // Trace of the first record: connected is false, so the presenter gets state 5 through the
        // bypass and then state 1 directly, since onMeasureStateChange would drop 1 while still
        // unconnected; connected then becomes true and later records change nothing. Without a
        // presenter, nothing is sent but connected is still set.
        if (!connected) {
            if (presenter != null) {
                onMeasureStateChange(5);
                presenter.onMeasureStateChange(1);
            }
        }
        connected = true;
    }

    public void onDeviceDisconnected() {
        // The pending timer is removed because the service is stopping anyway.
        handler.removeCallbacks(stopRunnable);
        stopSelf();
    }

    public void onError(String msg, int errorCode) {
        // The presenter gets the message and code before the service stops; with no presenter the
        // error only shows as the stop.
        if (presenter != null) {
            presenter.onError(msg, errorCode);
        }
        stopSelf();
    }
}
