/*
 * Watches the system Bluetooth adapter state. When the adapter is turning off or off, it resets
 * the shared ConnectStateHolder, fails any pending DFU callback held by CallbackManager, and
 * reports a disconnect for each of the main and backup devices that is set. Other actions and
 * adapter states are ignored.
 */
package com.yolanda.health.qnblesdk.wristcmd;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.manager.CallbackManager;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.utils.ConnectStateHolder;

/**
 * 蓝牙开关状态的广播接收器
 * 蓝牙关闭时通知断开连接
 *
 */
public class BleSwitchEventReceiver extends BroadcastReceiver {

    private QNBleConnectionChangeListener connectionChangeListener;

    private QNBleDevice backupDevice;
    private QNBleDevice device;

    /**
     * The listener is fixed at construction. If it is null, only the state reset and the DFU
     * failure run.
     */
    public BleSwitchEventReceiver(QNBleConnectionChangeListener connectionChangeListener) {
        this.connectionChangeListener = connectionChangeListener;
    }

    public void setBackupDevice(QNBleDevice backupDevice) {
        this.backupDevice = backupDevice;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // With no device set, the state-holder reset and the DFU failure are skipped too.
        if (backupDevice == null && device == null) {
            QNLogUtils.logAndWrite("BleSwitchEventReceiver", "当前绑定的设备为null");
            return;
        }
        switch (intent.getAction()) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing extra reads as 0, which matches neither handled state.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    // Android sends TURNING_OFF and then OFF, so this block can run twice for one
                    // switch-off. The DFU callback is cleared the first time, but onDisconnected
                    // is delivered on each run.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        ConnectStateHolder.getInstance().setState(0);
                        QNResultCallback callback = CallbackManager.getInstance().getDfuCallback();
                        if (null != callback) {
                            callback.onResult(CheckStatus.ERROR_DFU_FAIL.getCode(), CheckStatus.ERROR_DFU_FAIL.getMsg());
                            // Clearing the callback makes the DFU failure fire once, not again on
                            // the following OFF broadcast.
                            CallbackManager.getInstance().setDfuCallback(null);
                        }

                        if (null != connectionChangeListener) {
                            // Unlike BleEventReceiver, both devices are notified here, not only
                            // the backup device.
                            if (null != backupDevice) {
                                connectionChangeListener.onDisconnected(backupDevice);
                            }
                            if (null != device) {
                                connectionChangeListener.onDisconnected(device);
                            }
                        }
                        break;
                }
                break;
        }
    }


}
