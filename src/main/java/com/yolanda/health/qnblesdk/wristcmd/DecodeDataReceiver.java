/*
 * Passes a wristband's decoded result to the callback waiting for its command group. Only
 * broadcasts whose address matches the device from setDevice are handled; before setDevice,
 * everything is ignored. The group type picks a CallbackManager slot. The slots for 1001,
 * 1009/1010 and 1011 are emptied when taken, while the others stay registered for further data.
 * Unknown groups are dropped silently.
 */
package com.yolanda.health.qnblesdk.wristcmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNObjCallback;
import com.yolanda.health.qnblesdk.manager.CallbackManager;
import com.yolanda.health.qnblesdk.out.QNBleDevice;

/**
 * 接收手环解析好的数据（action_decode_data），以 {@link CheckStatus#OK} 回调给 CallbackManager 里该命令组等待的回调。
 * 广播的附加数据：extra_wrist_mac（String，手环地址，只处理当前手环的）、extra_cmd_group_type（int，命令组，
 * 与 action_cmd_state 相同）、extra_decode_data（解析结果，原样交给回调）。
 * 与 WristCmdReceiver 失败时相同，1001、1009/1010、1011 回调后移除，同步类的组保留。
 */
public class DecodeDataReceiver extends BroadcastReceiver {

    /**
     * Can be replaced at any time to follow a different wristband.
     */
    private QNBleDevice device;

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String mac = intent.getStringExtra("extra_wrist_mac");
        // A broadcast without an address extra compares unequal and is ignored.
        if (device == null || !device.getMac().equals(mac)) {
            return;
        }
        // A missing group defaults to 0, which matches no case.
        int groupType = intent.getIntExtra("extra_cmd_group_type", 0);
        // Read as Object so any extra type reaches the callback unchanged.
        Object data = intent.getExtras().get("extra_decode_data");
        QNLogUtils.log("DecodeDataReceiver", "解析数据--groupType：" + groupType + ";data:" + data);
        CallbackManager manager = CallbackManager.getInstance();
        QNObjCallback callback;
        switch (groupType) {
            case 1001:
                // Taken and emptied before onResult runs. A repeated broadcast for this group
                // therefore finds null and is dropped, and a callback registered from inside
                // onResult is not wiped out.
                callback = manager.getFetchDeviceInfoCallback();
                manager.setFetchDeviceInfoCallback(null);
                break;
            case 1009:
            case 1010:
                // Both group values share one slot, so whichever arrives first uses it up.
                callback = manager.getBindPhoneCallback();
                manager.setBindPhoneCallback(null);
                break;
            case 1011:
                callback = manager.getCallback1011();
                manager.setCallback1011(null);
                break;
            case 1017:
                // Not emptied: every later broadcast of this group reaches the same callback until
                // the slot is replaced.
                callback = manager.getCallback1017();
                break;
            case 1018:
                callback = manager.getCallback1018();
                break;
            case 1019:
                callback = manager.getCallback1019();
                break;
            case 1020:
                callback = manager.getCallback1020();
                break;
            case 1021:
                callback = manager.getCallback1021();
                break;
            case 1022:
                callback = manager.getCallback1022();
                break;
            case 1023:
                callback = manager.getCallback1023();
                break;
            case 1024:
                callback = manager.getCallback1024();
                break;
            case 1025:
                callback = manager.getCallback1025();
                break;
            case 1026:
                callback = manager.getCallback1026();
                break;
            case 1027:
                callback = manager.getCallback1027();
                break;
            case 1028:
                callback = manager.getCallback1028();
                break;
            case 1029:
                callback = manager.getCallback1029();
                break;
            case 1030:
                callback = manager.getCallback1030();
                break;
            case 1031:
                callback = manager.getCallback1031();
                break;
            case 1032:
                callback = manager.getCallback1032();
                break;
            case 2020:
                callback = manager.getCallback2020();
                break;
            default:
                callback = null;
                break;
        }
        // This receiver only ever reports OK, with the decoded data.
        if (callback != null) {
            callback.onResult(data, CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        }
    }
}
