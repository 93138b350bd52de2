/*
 * Sends a checked error code as the same local error broadcast the profile service uses, without a
 * device address; code 5 carries the message "check exception 5".
 */
package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 把一个检查出的异常以错误广播发出
 */
public class CheckException {

    public static void sendCheckException(Context context, int code) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dravanex.ble.BROADCAST_ERROR")
                .putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", code)
                .putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", "check exception " + code));
    }
}
