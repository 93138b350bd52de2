/*
 * Listener that forwards each decoder event through LocalBroadcastManager, so only receivers
 * registered in this app process get it. Every intent passes through send, which tags it with the
 * current device address. setDeviceAddress lets one presenter be reused when the address changes.
 * The action and extra strings form the contract with the receivers and must match on both sides.
 */
package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.scale.decoder.ScaleDecoderListener;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 把一台秤的测量结果以本地广播发给 App 一侧（DataEventReceiver、BleEventReceiver）
 */
public class MeasurePresenter implements ScaleDecoderListener {

    private String deviceAddress;
    private final Context context;

    public MeasurePresenter(String deviceAddress, Context context) {
        this.deviceAddress = deviceAddress;
        // Keeps the application context, so the presenter does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    @Override
    public void onMeasureStateChange(int newState) {
        send(new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE")
                .putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", newState));
    }

    @Override
    public void onGetRealTimeWeight(double weight, double proportion) {
        // Only the weight is sent; the proportion value is not put in the intent.
        send(new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT")
                .putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight));
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleData) {
        send(new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA")
                .putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", scaleData));
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        // The list is copied into an ArrayList because putParcelableArrayListExtra accepts only
        // that type.
        send(new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA")
                .putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", new ArrayList<>(list)));
    }

    /**
     * This method is not part of ScaleDecoderListener, so callers must hold a MeasurePresenter to
     * reach it.
     */
    public void onError(String msg, int errorCode) {
        send(new Intent("com.dravanex.ble.BROADCAST_ERROR")
                .putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", errorCode)
                .putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", msg));
    }

    /**
     * 以本地广播发出，附带秤的地址
     */
    protected void send(Intent intent) {
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
