/*
 * Service side of one GATT connection. onStartCommand checks the address set by the subclass and
 * broadcasts connecting. It then starts the manager connecting under a ten-second timeout. The
 * BleManager.Callbacks methods turn manager events into local broadcasts. A timeout or a
 * disconnect stops the service, and onDestroy closes the manager.
 */
package com.dravanex.qnble.blemanage.profile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * 连接一个 GATT 设备的服务。子类给出 {@link BleManager} 并在 onStartCommand 里设置 mDeviceAddress。
 * 连接状态以本地广播发出：com.dravanex.ble.BROADCAST_CONNECTION_STATE（EXTRA_CONNECTION_STATE：2 连接中、
 * 1 已连接、0 已断开；0 由子类在服务停止时发出，只发一次）、BROADCAST_SERVICES_DISCOVERED、BROADCAST_ERROR（EXTRA_ERROR_CODE、EXTRA_ERROR_MESSAGE）、
 * BROADCAST_CONNECT_OUTTIME，都带 EXTRA_DEVICE_ADDRESS。
 */
public abstract class BleProfileService extends Service implements BleManager.Callbacks {

    /**
     * 连接超时
     */
    private static final long CONNECT_TIMEOUT = 10_000;

    protected String mDeviceAddress;
    protected boolean mConnected;
    private BleManager mBleManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite("BleProfileService", "连接超时:" + mDeviceAddress);
            broadcast(new Intent("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME"));
            // Closing before stopping clears the manager's gatt, so a connection that completes
            // late fails BleManager's g != gatt check and is ignored.
            mBleManager.close();
            stopSelf();
        }
    };

    protected abstract BleManager initializeManager();

    @Override
    public void onCreate() {
        super.onCreate();
        mBleManager = initializeManager();
        mBleManager.setGattCallbacks(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // checkBluetoothAddress also rejects null, so a subclass that has not set mDeviceAddress
        // before this runs ends here with error code 0.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mDeviceAddress)) {
            onError("Bluetooth unavailable or bad address", 0);
            stopSelf();
            return START_NOT_STICKY;
        }
        mConnected = false;
        sendConnectionState(2);
        // Removing before posting keeps a single pending timeout when the service is started again
        // mid-connect.
        handler.removeCallbacks(connectTimeout);
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
        // connect closes any previous gatt first, so a repeated start replaces the earlier
        // attempt.
        mBleManager.connect(adapter.getRemoteDevice(mDeviceAddress));
        return START_NOT_STICKY;
    }

    @Override
    public void onDeviceConnected() {
        // The timeout covers only reaching the connected state; service discovery and
        // initialization are not timed.
        handler.removeCallbacks(connectTimeout);
        mConnected = true;
        sendConnectionState(1);
    }

    @Override
    public void onServicesDiscovered() {
        broadcast(new Intent("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED"));
    }

    @Override
    public void onDeviceReady() {
    }

    @Override
    public void onDeviceDisconnected() {
        handler.removeCallbacks(connectTimeout);
        mConnected = false;
        // Stopping leads to onDestroy, which closes the manager.
        stopSelf();
    }

    @Override
    public void onError(String message, int errorCode) {
        broadcast(new Intent("com.dravanex.ble.BROADCAST_ERROR")
                .putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", errorCode)
                .putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", message));
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(connectTimeout);
        mBleManager.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only by start commands, and it reports through local
        // broadcasts.
        return null;
    }

    protected void sendConnectionState(int state) {
        broadcast(new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE")
                .putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", state));
    }

    /**
     * 以本地广播发出，附带当前设备地址
     */
    private void broadcast(Intent intent) {
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
