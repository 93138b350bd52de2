/*
 * Runs measurement with a scale over a live Bluetooth connection as an Android service. A static
 * start packs the scale, user and notification text into an intent. onStartCommand stores them and
 * hands the scale's MAC to the base profile service, and each connect builds a decoder chosen by
 * scale category. Incoming characteristic values go to that decoder, whose callbacks write bytes
 * back through the BleScaleManager, forward states and data to a MeasurePresenter, or publish
 * local broadcasts. The decoder, presenter, manager, the inherited connection flag and the device
 * address are shared state, and onDestroy clears them so late callbacks are dropped.
 */
package com.dravanex.scale.measure.ble;

import android.app.Notification;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.NotificationBuild;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

public class ScaleBleService extends BleProfileService implements QNDecoderCallback, BleScaleManager.BleScaleCallback {
    private final static String TAG = ScaleBleService.class.getSimpleName();

    /**
     * Set by the decoder through setHoltek and read back through isHoltek; nothing here resets it,
     * so once true it stays true for the rest of this service instance.
     */
    private boolean holtek;
    private BleScaleManager manager;
    private BleUser user;
    private BleScale scale;

    private QNDecoderImpl decoder;
    private MeasurePresenter presenter;

    public static boolean start(Context c, BleScale scale, BleUser user, String title, String message) {
        try {
            Intent intent = new Intent(c, ScaleBleService.class);
            intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
            intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
            intent.putExtra("notification_title", title);
            intent.putExtra("notification_desc", message);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "--------------------0");
                // startForegroundService and startService return the started component or null, so
                // true means the system accepted the intent; any exception is printed and yields
                // false.
                return c.startForegroundService(intent) != null;
            } else {
                return c.startService(intent) != null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean stop(Context c) {
        try {
            // False both when no running instance was stopped and when the call threw.
            return c.stopService(new Intent(c, ScaleBleService.class));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected BleManager initializeManager() {
        // Created once and then reused, so repeated calls from the base class get the same
        // manager.
        if (manager == null) {
            manager = new BleScaleManager(getApplicationContext());
        }
        return manager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing and asks the system not to recreate the service.
        if (intent == null) return START_NOT_STICKY;
        String title = intent.getStringExtra("notification_title");
        String message = intent.getStringExtra("notification_desc");
        if (title == null || message == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            Log.d(TAG, "--------------------1");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationBuild notificationBuild = new NotificationBuild(this);
                Notification notification = notificationBuild.sendNotification(title, message);
                // On Android O and later a service started through startForegroundService has to
                // call startForeground; stopForeground(true) right after leaves the foreground
                // state and removes the notification again. A failure is logged and the start goes
                // on.
                startForeground(1, notification);
                stopForeground(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "蓝牙秤前台服务启动失败");
        }
        BleUser user = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
        BleScale scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");

        // Without a user or scale nothing can be measured: a service whose manager was never made
        // stops itself, while one that already has a manager only drops the current link and keeps
        // running.
        if (user == null || scale == null) {
            if (manager == null) {
                stopSelf();
            } else {
                manager.disconnect();
            }
            return START_NOT_STICKY;
        }

        this.user = user;
        this.scale = scale;
        // The MAC becomes the inherited device address before the base class handles the command;
        // the presenter is made once and afterwards only retargeted, so a second start for another
        // scale reuses it.
        mDeviceAddress = scale.getMac();
        if (presenter == null) {
            presenter = new MeasurePresenter(mDeviceAddress, this);
        } else {
            presenter.setDeviceAddress(mDeviceAddress);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // A fresh decoder is built on every connection from the stored scale and user; category
        // 130 gets the double decoder, which is also registered in the shared
        // DecoderAdapterManager until onDestroy clears it for the same category.
        if (scale.getScaleCategory() == 130) {
            decoder = new DoubleDecoderImpl(scale, user, this);
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter((DoubleDecoderImpl) decoder);
        } else {
            decoder = new QNDecoderImpl(scale, user, this);
        }
    }

    /**
     * 解析服务返回信息
     *
     * @param characteristic 收到的特征
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Values arriving before the first connection or after onDestroy find no decoder and are
        // dropped.
        if (decoder == null)
            return;

        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        decoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void setHoltek() {
        holtek = true;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onDestroy() {
        // The decoder is cleared first so data arriving during teardown is no longer decoded.
        decoder = null;
        if (null != scale && scale.getScaleCategory() == 130) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }

        // Only a live link is disconnected; mConnected is then forced false so
        // onMeasureStateChange ignores any later decoder state, while the presenter is told state
        // 0 directly.
        if(null != manager && mConnected){
            manager.disconnect();
        }

        mConnected = false;
        if (presenter != null) {
            presenter.onMeasureStateChange(0);
        }
        // With presenter null, the forwarding callbacks below become no-ops.
        mDeviceAddress = null;
        presenter = null;

        QNLogUtils.logAndWrite("秤连接服务onDestroy");

        super.onDestroy();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteScaleData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        // The UUID argument is not used; the manager method picked decides where the bytes go.
        manager.writeScale(data);
    }

    @Override
    public boolean isHoltek() {

        return holtek;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteBleData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        manager.writeBle(data);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteModelData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(data));
        manager.writeModel(data);
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // States reported while not connected, including those after onDestroy, never reach the
        // presenter.
        if (!mConnected) {
            return;
        }
        if (presenter != null) {
            presenter.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double proportion) {
        if (presenter != null) {
            presenter.onGetRealTimeWeight(weight, proportion);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleData) {
        if (presenter != null) {
            presenter.onGetData(scaleData);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        if (presenter != null) {
            presenter.onGetStoreData(list);
        }
    }

    @Override
    public void onNeedSetFatAndBmiLevel(UUID uuid, ScaleMeasuredBean data) {
        // generate() builds the bean whose data feeds the levels, and a null result sends nothing.
        // With no adapter registered in LevelAdapterManager, the default adapter supplies the body
        // fat and BMI levels, which go to the decoder along with the raw body fat and BMI values.
        ScaleMeasuredBean scaleData = data.generate();
        if (decoder != null) {
            FatAndBmiLevelAdapter adapter = LevelAdapterManager.getInstance().getLevelAdapter();
            if (adapter == null) {
                adapter = new DefaultFatAndBmiLevelAdapter();
            }
            if (scaleData != null) {
                BleScaleData bleScaleData = scaleData.getData();
                decoder.sendFatAndBmiLevel(uuid,
                        bleScaleData.getBodyfat(),
                        adapter.getBodyfatLevel(bleScaleData),
                        bleScaleData.getBmi(),
                        adapter.getBmiLevel(bleScaleData));
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void readBattery(UUID uuid) {
        // Stays false when no manager exists; the outcome is only logged.
        boolean requested = false;
        if (manager != null) {
            requested = manager.requestBattery();
        }
        QNLogUtils.log(TAG, "readBattery:" + requested);
    }

    @Override
    public void onGetBatteryInfo(int battery) {
        // Results that the presenter does not handle are published as local broadcasts, which stay
        // inside this app process.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void isHeartRateScale(boolean isHeart) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
        intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isHeart);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void getWriteScaleModel(String mac, String internalModel) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC", mac);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL", internalModel);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    @Override
    public void writeScaleModelSuccess() {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void getStableWeightData(double weight) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        // Carries the current device address so receivers can tell which scale the stable weight
        // belongs to; after onDestroy that address is null.
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
