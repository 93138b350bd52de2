/*
 * Created for one device. It filters by address before looking at the action, then records
 * connection state in the shared ConnectStateHolder, logs upgrade progress, or settles the pending
 * DFU callback once.
 */
package com.yolanda.health.qnblesdk.wristcmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.manager.CallbackManager;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.utils.ConnectStateHolder;

/**
 * 接收一个手环的状态与固件升级广播，都带 extra_wrist_mac（String，手环地址），只处理本手环的：
 * action_wrist_state（extra_wrist_state，int）存入 {@link ConnectStateHolder}；
 * ACTION_OTA_PROGRESS（extra_ota_progress，int 百分比）写日志；
 * ACTION_OTA_COMPLETE（extra_ota_success，boolean）以 OK 或 ERROR_DFU_FAIL 回调 DFU 回调并移除。
 */
public class WristStateReceiver extends BroadcastReceiver {

    private final QNBleDevice device;

    public WristStateReceiver(QNBleDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The device comes from the constructor. A broadcast without an address compares unequal
        // and is ignored.
        if (!device.getMac().equals(intent.getStringExtra("extra_wrist_mac"))) {
            return;
        }
        switch (intent.getAction()) {
            case "action_wrist_state":
                // A missing extra stores 0, the same value used for disconnected.
                ConnectStateHolder.getInstance().setState(intent.getIntExtra("extra_wrist_state", 0));
                break;
            case "ACTION_OTA_PROGRESS":
                QNLogUtils.log("WristStateReceiver", "固件升级进度:" + intent.getIntExtra("extra_ota_progress", 0));
                break;
            case "ACTION_OTA_COMPLETE":
                QNResultCallback callback = CallbackManager.getInstance().getDfuCallback();
                if (callback != null) {
                    // A missing success extra counts as failure.
                    CheckStatus status = intent.getBooleanExtra("extra_ota_success", false) ? CheckStatus.OK : CheckStatus.ERROR_DFU_FAIL;
                    callback.onResult(status.getCode(), status.getMsg());
                    // Emptied after reporting, so a repeated completion broadcast does nothing.
                    // With no callback pending, the completion is dropped without a log.
                    CallbackManager.getInstance().setDfuCallback(null);
                }
                break;
            default:
                break;
        }
    }
}
