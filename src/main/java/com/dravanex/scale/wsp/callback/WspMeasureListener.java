/*
 * Reports dual-mode scale events to the app side as broadcasts through the inherited send, one
 * action string per event. Register, delete, consent and custom-delete replies carry the raw
 * result code, and the register reply also carries the user index. Measurement reporting itself
 * comes from MeasurePresenter.
 */
package com.dravanex.scale.wsp.callback;

import android.content.Context;
import android.content.Intent;

import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

/**
 * 把双模秤的测量和用户、WiFi 应答以本地广播发给 App 一侧；测量部分同 {@link MeasurePresenter}。
 * 应答广播带 extra_wsp_result（秤的应答值，1 成功），注册应答另带 extra_wsp_user_index。
 */
public class WspMeasureListener extends MeasurePresenter {

    public WspMeasureListener(String deviceAddress, Context context) {
        super(deviceAddress, context);
    }

    /**
     * Has no extras; the action alone says the scale has consented and its data can be read.
     */
    public void onReadyReadData() {
        send(new Intent("com.dravanex.scale.constant.BROADCAST_WSP_READY_READ_DATA"));
    }

    /**
     * Carries the id of the user whose profile was just written to the scale.
     */
    public void onSyncUserInfoComplete(String userId) {
        send(new Intent("com.dravanex.scale.constant.BROADCAST_WSP_SYNC_USER_INFO_COMPLETE")
                .putExtra("com.dravanex.scale.constant.EXTRA_USER_ID", userId));
    }

    /**
     * The index is whatever the reply object holds; the decoder sets -1 when the scale sent none.
     */
    public void onUserRegisterResult(UserRegisterResult result) {
        send(new Intent("com.dravanex.scale.constant.BROADCAST_WSP_USER_REGISTER")
                .putExtra("extra_wsp_result", result.getResult())
                .putExtra("extra_wsp_user_index", result.getUserIndex()));
    }

    /**
     * Same extra key as the other replies, so a receiver tells the reply kind only by action.
     */
    public void onUserDeleteResult(UserDeleteResult result) {
        send(new Intent("com.dravanex.scale.constant.BROADCAST_WSP_USER_DELETE")
                .putExtra("extra_wsp_result", result.getResult()));
    }

    public void onUserVisitResult(UserVisitResult result) {
        send(new Intent("com.dravanex.scale.constant.BROADCAST_WSP_USER_VISIT")
                .putExtra("extra_wsp_result", result.getResult()));
    }

    public void onUserDefinedDeleteResult(UserDefinedDeleteResult result) {
        send(new Intent("com.dravanex.scale.constant.BROADCAST_WSP_USER_DEFINED_DELETE")
                .putExtra("extra_wsp_result", result.getResult()));
    }

    /**
     * The boolean is taken from the status the scale reported about joining the network.
     */
    public void onWifiConnectStatus(boolean status) {
        send(new Intent("com.dravanex.scale.constant.BROADCAST_WSP_WIFI_CONNECT_STATUS")
                .putExtra("com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS", status));
    }

    /**
     * Carries the weight unchanged under the stable weight extra.
     */
    public void onStableWeight(double weight) {
        send(new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT")
                .putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight));
    }
}
