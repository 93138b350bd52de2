/*
 * Registers a single WristCmdReceiver for the "action_cmd_state" local broadcast, so command-state
 * results reach the callbacks waiting in CallbackManager. The singleton allows only one
 * registration at a time: init does nothing while a receiver exists, and release unregisters it so
 * that a later init can register a new one.
 */
package com.yolanda.health.qnblesdk.out;

import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.yolanda.health.qnblesdk.wristcmd.WristCmdReceiver;

/**
 * 手环管理器：init 后由 WristCmdReceiver 把手环命令的交互状态（action_cmd_state）回调给 CallbackManager 里等待的回调
 */
public class QNBandManager {

    private static QNBandManager instance;

    private Context context;
    private WristCmdReceiver cmdReceiver;

    public static synchronized QNBandManager getInstance() {
        if (instance == null) {
            instance = new QNBandManager();
        }
        return instance;
    }

    public void init(Context context) {
        // A non-null receiver means one is already registered; returning here keeps each broadcast
        // from being delivered twice.
        if (cmdReceiver != null) {
            return;
        }
        this.context = context.getApplicationContext();
        cmdReceiver = new WristCmdReceiver();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(cmdReceiver, new IntentFilter("action_cmd_state"));
    }

    public void release() {
        if (cmdReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(cmdReceiver);
            cmdReceiver = null;
        }
    }
}
