/*
 * Runs the wrist band connection as a service on top of BleProfileService. connectDev and
 * disconnect only send start intents, and onStartCommand tells them apart by whether the intent
 * carries a MAC. A MAC is stored in mDeviceAddress before the base class handles the start. That
 * address then goes into the ready broadcast and decides whether onDestroy reports a disconnect.
 */
package com.dravanex.wrist.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.wrist.model.WristDevice;

/**
 * 手环的蓝牙连接服务。连接状态以 {@link BleProfileService} 的广播发出（带手环地址）；服务发现完成、
 * 手环就绪后发出 action_wrist_state（extra_wrist_state 为 9，extra_wrist_mac 为手环地址）。
 * 手环的命令集不在本代码中，连接不需要任何特征值。
 */
public class WristBleService extends BleProfileService {

    /**
     * Kept so onStartCommand can disconnect through the same manager the base class was given.
     */
    private BleManager manager;

    /**
     * 启动服务并连接手环
     *
     * @param autoConnect 调用方的连接方式标记；连接总由 {@link BleManager} 直接发起，此值不改变连接
     */
    public static void connectDev(Context c, WristDevice device, boolean autoConnect) {
        c.startService(new Intent(c, WristBleService.class).putExtra("extra_wrist_mac", device.getMac()));
    }

    /**
     * 断开手环：已连接时断开连接，手环断开后服务自行停止；还在连接中时放弃连接并发出断开；没有手环时直接停止服务
     */
    public static void disconnect(Context c) {
        // The intent carries no MAC extra, which is what sends onStartCommand down the disconnect
        // branch.
        c.startService(new Intent(c, WristBleService.class));
    }

    @Override
    protected BleManager initializeManager() {
        manager = new BleManager(getApplicationContext()) {
            @Override
            protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
                return true;
            }

            @Override
            protected void initialize() {
            }
        };
        return manager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as a request without a MAC and takes the disconnect path too.
        String mac = intent == null ? null : intent.getStringExtra("extra_wrist_mac");
        if (mac == null) {
            QNLogUtils.logAndWrite("WristBleService", "断开手环:" + mDeviceAddress);
            // The branches check state from most to least advanced: connected, then a connection
            // under way (address set but not connected), then nothing at all.
            if (mConnected) {
                manager.disconnect();
            } else if (mDeviceAddress != null) {
                // 还在连接中：放弃连接，同样发出断开
                onDeviceDisconnected();
            } else {
                // No address was ever set, so there is nothing to cancel and the service stops at
                // once; onDestroy then sends nothing.
                stopSelf();
            }
            // Returning here skips super.onStartCommand, so no connection is started, and
            // START_NOT_STICKY keeps the system from recreating the service for this request.
            return START_NOT_STICKY;
        }
        // Must be set before super runs, because onDeviceReady and onDestroy both read this
        // address later.
        mDeviceAddress = mac;
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 连接过手环的服务在停止时发出一次断开
     */
    @Override
    public void onDestroy() {
        // Only a service that received a MAC sends state 0; one started only to disconnect stops
        // silently.
        if (mDeviceAddress != null) {
            sendConnectionState(0);
        }
        super.onDestroy();
    }

    @Override
    public void onDeviceReady() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_wrist_state")
                .putExtra("extra_wrist_state", 9).putExtra("extra_wrist_mac", mDeviceAddress));
    }
}
