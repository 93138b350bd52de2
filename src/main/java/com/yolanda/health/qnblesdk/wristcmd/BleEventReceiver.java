/*
 * Turns BLE connection broadcasts into callbacks on a QNBleConnectionChangeListener, for a main
 * device and an optional backup device, and keeps a small state code for each device. Callers set
 * the listener, the devices and any WiFi config through the setters before broadcasts arrive. If
 * neither device is set, every broadcast is logged and dropped. Service-discovery, error and
 * connect-timeout broadcasts are routed by comparing their address extra with each device's MAC,
 * main device first. Connection-state and wrist-state broadcasts get no address check: they go to
 * the backup device when one is set, and otherwise to the main device.
 */
package com.yolanda.health.qnblesdk.wristcmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNWiFiConfig;

/**
 * Ble 连接相关通知的广播接收器
 * 断开连接、连接状态变化......
 *
 */
public class BleEventReceiver extends BroadcastReceiver {

    protected Handler handler = new Handler(Looper.getMainLooper());

    private final long timeout = 1000 * 2;

    private QNBleConnectionChangeListener connectionChangeListener;

    // 当前设备的连接状态
    private int deviceState;
    // 备用设备的连接状态
    private int backupDeviceState;

    /**
     * Main device. Its MAC decides address-matched broadcasts before the backup device's MAC is
     * tried.
     */
    private QNBleDevice device;
    private QNBleDevice backupDevice;

    /**
     * Pending WiFi credentials. They stay here until the main device's next service discovery.
     */
    private QNWiFiConfig wifiConfig;

    public void setConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        this.connectionChangeListener = connectionChangeListener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setBackupDevice(QNBleDevice backupDevice) {
        this.backupDevice = backupDevice;
    }

    /**
     * Setting a config again before the main device's service discovery replaces the earlier
     * credentials. Passing null cancels the hand-over.
     */
    public void setWiFiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (device == null && backupDevice == null) {
            QNLogUtils.logAndWrite("BleEventReceiver", "当前绑定的设备为null");
            return;
        }
        // deviceState is cleared on every broadcast, so getDeviceState reports only what the
        // latest broadcast assigned, and 0 when that broadcast assigned nothing. backupDeviceState
        // has no such reset and keeps its last value.
        deviceState = 0;
        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
                // This is set before the address is read, so a services-discovered broadcast
                // leaves deviceState at 2 even when the address is empty or belongs to the backup
                // device.
                deviceState = 2;
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (TextUtils.isEmpty(mac)) {
                    return;
                }

                if (null != connectionChangeListener) {
                    // The main device is compared first, so if both devices had the same MAC only
                    // the main device would get the callback.
                    if (device != null && device.getMac().equals(mac)) {
                        deviceState = 2;
                        connectionChangeListener.onServiceSearchComplete(device);
                        // 配网：把保存的 WiFi 交给当前的双模秤解码器，只交一次
                        if (wifiConfig != null) {
                            // The SSID and password go to the DecoderAdapterManager singleton.
                            // Because the field is cleared afterwards, a later rediscovery does
                            // not send them again unless setWiFiConfig is called anew.
                            DecoderAdapterManager.getInstance().setWiFiConfig(wifiConfig.getSsid(), wifiConfig.getPwd());
                            wifiConfig = null;
                        }
                    } else if (backupDevice != null && backupDevice.getMac().equals(mac)) {
                        backupDeviceState = 2;
                        connectionChangeListener.onServiceSearchComplete(backupDevice);
                    }
                }
                break;
            case "action_wrist_state":
                // Only wrist state 9 is handled. It sets backupDeviceState to 4 even when the
                // notice goes to the main device, and deviceState stays 0.
                if (intent.getIntExtra("extra_wrist_state", 0) == 9) {
                    backupDeviceState = 4;
                    if (null != connectionChangeListener) {
                        if (null != backupDevice) {
                            connectionChangeListener.onDeviceStateChange(backupDevice, backupDeviceState);
                        } else if (null != device) {
                            connectionChangeListener.onDeviceStateChange(device, backupDeviceState);
                        }
                    }
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                switch (connectionState) {
                    // Both -1 and 0 count as disconnected. The stored state becomes 0.
                    case -1:
                    case 0:
                        //断开
                        if (null != connectionChangeListener) {
                            // The backup device wins here and in each branch below. While a backup
                            // device is set, the main device gets no connection-state callbacks
                            // and its state stays 0.
                            if (null != backupDevice) {
                                backupDeviceState = 0;
                                connectionChangeListener.onDisconnected(backupDevice);
                            } else if (null != device) {
                                deviceState = 0;
                                connectionChangeListener.onDisconnected(device);
                            }
                        }
                        break;
                    case 1:
                        if (null != connectionChangeListener) {
                            if (null != backupDevice) {
                                backupDeviceState = 1;
                                connectionChangeListener.onConnected(backupDevice);
                            } else if (null != device) {
                                deviceState = 1;
                                connectionChangeListener.onConnected(device);
                            }
                        }
                        break;
                    case 2:
                        if (null != connectionChangeListener) {
                            if (null != backupDevice) {
                                backupDeviceState = 2;
                                connectionChangeListener.onConnecting(backupDevice);
                            } else if (null != device) {
                                deviceState = 2;
                                connectionChangeListener.onConnecting(device);
                            }
                        }
                        break;
                    case 3:
                        //正在断开
                        if (null != connectionChangeListener) {
                            if (null != backupDevice) {
                                backupDeviceState = 3;
                                connectionChangeListener.onDisconnecting(backupDevice);
                            } else if (null != device) {
                                deviceState = 3;
                                connectionChangeListener.onDisconnecting(device);
                            }
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    // The listener gets the code unchanged, but the stored state is set to 1. For
                    // example, code 7 reaches onDeviceStateChange as 7, while getBackupDeviceState
                    // then returns 1.
                    case 9:
                        // 测量相关状态直接透传
                        if (null != connectionChangeListener) {
                            if (null != backupDevice) {
                                backupDeviceState = 1;
                                connectionChangeListener.onDeviceStateChange(backupDevice, connectionState);
                            } else if (null != device) {
                                deviceState = 1;
                                connectionChangeListener.onDeviceStateChange(device, connectionState);
                            }
                        }
                        break;
                    // Any other code, such as 4, only leaves deviceState at the 0 set above.
                    default:
                        break;
                }

                break;
            case "com.dravanex.ble.BROADCAST_ERROR":
                // A missing error code reads as 0 and is still passed to onConnectError.
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String msg = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                String errorMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (TextUtils.isEmpty(errorMac)) {
                    QNLogUtils.error("BleEventReceiver", "BROADCAST_ERROR状态时mac为：" + errorMac);
                    return;
                }
                QNLogUtils.log("BleEventReceiver", "出现蓝牙错误--mac: " + errorMac + ";errorCode" + errorCode + ";msg:" + msg);

                if (null != connectionChangeListener) {
                    // An error stores state 3 for the matching device, the same code used for
                    // disconnecting.
                    if (device != null && device.getMac().equals(errorMac)) {
                        deviceState = 3;
                        connectionChangeListener.onConnectError(device, errorCode);
                    } else if (backupDevice != null && backupDevice.getMac().equals(errorMac)) {
                        backupDeviceState = 3;
                        connectionChangeListener.onConnectError(backupDevice, errorCode);
                    }
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":
                String outtimeMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (TextUtils.isEmpty(outtimeMac)) {
                    QNLogUtils.error("BleEventReceiver", "BROADCAST_CONNECT_OUTTIME状态时mac为：" + outtimeMac);
                    return;
                }

                if (null != connectionChangeListener) {
                    // A timeout reports the ERROR_BLE_CONNECT_OVERTIME code through onConnectError
                    // and does not change the backup state. deviceState stays at the 0 set above.
                    if (device != null && device.getMac().equals(outtimeMac)) {
                        connectionChangeListener.onConnectError(device, CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                    } else if (backupDevice != null && backupDevice.getMac().equals(outtimeMac)) {
                        connectionChangeListener.onConnectError(backupDevice, CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The main device's code as of the latest broadcast. Codes 0 to 3 follow the connection states
     * above.
     */
    public int getDeviceState() {
        return deviceState;
    }

    public int getBackupDeviceState() {
        return backupDeviceState;
    }

}
