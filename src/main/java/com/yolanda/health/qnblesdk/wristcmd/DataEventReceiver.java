/*
 * Turns scale data broadcasts into QNDataListener callbacks for one bound device and user. Full
 * measurements are converted with the user into QNScaleData and stored records into
 * QNScaleStoreData lists. Unsteady weight, battery level and measuring-state codes are passed on
 * directly. Device and user come from the constructor and can be swapped with the setters. If
 * either is null, every broadcast is logged and dropped. Only real-time measurements are checked
 * against the device MAC; other broadcasts are credited to the bound device as they come.
 */
package com.yolanda.health.qnblesdk.wristcmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 秤接收测量数据的广播接收器
 * 实时数据、存储数据、电量、测量状态
 *
 */
public class DataEventReceiver extends BroadcastReceiver {

    private QNDataListener dataListener;

    private QNUser user;
    private QNBleDevice device;

    public DataEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNDataListener dataListener) {
        this.device        = device;
        this.user          = user;
        this.dataListener  = dataListener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (device == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的用户为null");
            return;
        }
        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA":

                ScaleMeasuredBean scaleMeasuredBean =  intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A missing bean yields null data, so the check below covers both a missing parcel
                // and a bean without data.
                BleScaleData scaleData = null == scaleMeasuredBean ? null : scaleMeasuredBean.getData();

                if (scaleData == null || mac == null) {
                    return;
                }

                // Measurements from another MAC are logged and dropped, so they never reach the
                // listener under the bound device.
                if (!device.getMac().equals(mac)) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + mac + ";mCurDevice:" + device.getMac());
                    return;
                }
                // The conversion needs the user, which is why a null user stops all processing
                // above.
                QNScaleData wsData = new QNScaleData().convertData(device, scaleData, user);
                if (null != dataListener) {
                    dataListener.onGetScaleData(device, wsData);
                }
                QNLogUtils.log("DataEventReceiver", "获取到实时数据");
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA":
                // Stored records get no address check and are all credited to the bound device.
                List<ScaleMeasuredBean> list = intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
                if (null == list || list.isEmpty()) {
                    return;
                }
                List<QNScaleStoreData> storeDatas = new ArrayList<>();
                // Null entries and entries without data are skipped. The list passed on can be
                // shorter than the one received, and even empty: a list of two null beans gives
                // onGetStoredScale an empty list.
                for (ScaleMeasuredBean bean : list) {
                    if (null != bean && null != bean.getData()) {
                        BleScaleData data = bean.getData();
                        QNScaleStoreData storeBean = new QNScaleStoreData().getStoreData(data, device);
                        storeDatas.add(storeBean);
                    }
                }

                if (null != dataListener) {
                    dataListener.onGetStoredScale(device, storeDatas);
                }

                QNLogUtils.log("DataEventReceiver", "获取到存储数据");
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT":
                // 获取实时体重
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0.0);
                if (null != dataListener) {
                    dataListener.onGetUnsteadyWeight(device, weight);
                }
                QNLogUtils.log("DataEventReceiver", "获取到实际体重：" + weight);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA":
                // 电量
                int electric = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                // A level of 0 is not reported. 0 is also the default when the extra is missing.
                if (electric != 0) {
                    if (null != dataListener) {
                        dataListener.onGetElectric(device, electric);
                    }
                    QNLogUtils.log("DataEventReceiver", "获取到电量：" + electric);
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);

                // Codes 5 to 9 reach the listener unchanged. WiFi codes 20 to 22 are renumbered,
                // and any other code is ignored.
                switch (connectionState) {
                    case 5:
                        if (null != dataListener) {
                            dataListener.onScaleStateChange(device, 5);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤开始测量数据");
                        break;
                    case 9:
                        if (null != dataListener) {
                            dataListener.onScaleStateChange(device, 9);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤测量完成");
                        break;
                    case 6:
                        if (null != dataListener) {
                            dataListener.onScaleStateChange(device, 6);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试实时体重");
                        break;
                    case 7:
                        if (null != dataListener) {
                            dataListener.onScaleStateChange(device, 7);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试生物阻抗");
                        break;
                    case 8:
                        if (null != dataListener) {
                            dataListener.onScaleStateChange(device, 8);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试心率");
                        break;
                    // The WiFi codes are renumbered for the listener: 21 becomes 12 here, 22
                    // becomes 11 and 20 becomes 10.
                    case 21:
                        if (null != dataListener) {
                            dataListener.onScaleStateChange(device, 12);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                    case 22:
                        if (null != dataListener) {
                            dataListener.onScaleStateChange(device, 11);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                    case 20:
                        if (null != dataListener) {
                            dataListener.onScaleStateChange(device, 10);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                }
                break;
        }
    }
}
