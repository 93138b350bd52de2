/*
 * Lets an app that owns the BLE connection run the SDK's scale protocol. The app passes every
 * notification or read value to receiveBleData. The chosen decoder parses it and calls back into
 * this class. This class forwards writes and reads to the app's delegate and sends measurement
 * events to a MeasurePresenter created for the scale's address. Battery values skip the decoder
 * and go out as a local broadcast. Several decoder notices are only logged.
 */
package com.yolanda.health.qnblesdk.out;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.measure.ble.BleScaleManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.listener.QNBleProtocolDelegate;

import java.util.List;
import java.util.UUID;

/**
 * 给自己连接秤的 App 用：App 把秤的每个通知（和读到的电量）交给 {@link #receiveBleData}，要写给秤或读的
 * 经 {@link QNBleProtocolDelegate} 发出，结果和连接的秤一样经 QNDataListener 回调。
 */
public class QNBleProtocolHandler implements QNDecoderCallback {

    private static final String TAG = "QNBleProtocolHandler";

    private final QNBleProtocolDelegate delegate;
    private final Context context;
    /**
     * Chosen once in the constructor: scales with category 130 get DoubleDecoderImpl and all
     * others get QNDecoderImpl.
     */
    private final QNDecoderImpl decoder;
    private final MeasurePresenter presenter;

    public QNBleProtocolHandler(BleScale scale, BleUser user, QNBleProtocolDelegate delegate, Context context) {
        this.delegate = delegate;
        this.context = context.getApplicationContext();
        decoder = scale.getScaleCategory() == 130 ? new DoubleDecoderImpl(scale, user, this) : new QNDecoderImpl(scale, user, this);
        presenter = new MeasurePresenter(scale.getMac(), context);
    }

    /**
     * @param characteristic 数据来自的特征值
     * @param data           秤通知的值或读到的值
     */
    public void receiveBleData(UUID characteristic, byte[] data) {
        // Only a non-empty value from the battery characteristic is handled here. Its first byte,
        // read unsigned, is the level, so 0x5A broadcasts 90.
        if (BleScaleManager.BATTERY_LEVEL_UUID.equals(characteristic) && data != null && data.length > 0) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA")
                    .putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", data[0] & 0xFF));
        } else {
            // Everything else goes to the decoder, including null data and empty battery values.
            // During decode the decoder may call the write, read and measurement callbacks below.
            decoder.decode(characteristic, data);
        }
    }

    /**
     * All three write paths end in the same delegate.writeData; the app must write the bytes to
     * the given characteristic.
     */
    @Override
    public void onWriteScaleData(UUID uuid, byte[] data) {
        delegate.writeData(uuid, data);
    }

    @Override
    public void onWriteBleData(UUID uuid, byte[] data) {
        delegate.writeData(uuid, data);
    }

    @Override
    public void onWriteModelData(UUID uuid, byte[] data) {
        delegate.writeData(uuid, data);
    }

    /**
     * The decoder only requests the read. The app must perform it and pass the value back through
     * receiveBleData, which then takes the battery branch.
     */
    @Override
    public void readBattery(UUID uuid) {
        delegate.readData(uuid);
    }

    /**
     * If no full measurement can be generated, nothing is sent back. Otherwise the registered
     * level adapter is used, or DefaultFatAndBmiLevelAdapter when none is registered. Body fat,
     * its level, BMI and its level go back to the decoder, which writes them through the write
     * callbacks.
     */
    @Override
    public void onNeedSetFatAndBmiLevel(UUID uuid, ScaleMeasuredBean data) {
        ScaleMeasuredBean scaleData = data.generate();
        if (scaleData == null) {
            return;
        }
        FatAndBmiLevelAdapter adapter = LevelAdapterManager.getInstance().getLevelAdapter();
        if (adapter == null) {
            adapter = new DefaultFatAndBmiLevelAdapter();
        }
        BleScaleData bleScaleData = scaleData.getData();
        decoder.sendFatAndBmiLevel(uuid, bleScaleData.getBodyfat(), adapter.getBodyfatLevel(bleScaleData),
                bleScaleData.getBmi(), adapter.getBmiLevel(bleScaleData));
    }

    /**
     * The four measurement events go straight to the presenter, which turns them into the
     * app-facing results.
     */
    @Override
    public void onMeasureStateChange(int newState) {
        presenter.onMeasureStateChange(newState);
    }

    @Override
    public void onGetRealTimeWeight(double weight, double proportion) {
        presenter.onGetRealTimeWeight(weight, proportion);
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleData) {
        presenter.onGetData(scaleData);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        presenter.onGetStoreData(list);
    }

    /**
     * These four decoder notices have no effect beyond a log line.
     */
    @Override
    public void isHeartRateScale(boolean isHeart) {
        QNLogUtils.log(TAG, "isHeartRateScale:" + isHeart);
    }

    @Override
    public void getWriteScaleModel(String mac, String internalModel) {
        QNLogUtils.log(TAG, "getWriteScaleModel:" + mac + "," + internalModel);
    }

    @Override
    public void writeScaleModelSuccess() {
        QNLogUtils.log(TAG, "writeScaleModelSuccess");
    }

    @Override
    public void getStableWeightData(double weight) {
        QNLogUtils.log(TAG, "getStableWeightData:" + weight);
    }
}
