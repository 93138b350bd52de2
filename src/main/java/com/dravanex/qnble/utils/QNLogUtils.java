/*
 * Every call ends in log or error, which write to logcat at debug or error level and forward "tag:
 * msg" to the external listener; logAndWrite behaves exactly like log.
 */
package com.dravanex.qnble.utils;

import android.util.Log;

/**
 * SDK 日志：写到 logcat，并交给 {@link QNExternalLogManager} 的外部监听
 */
public class QNLogUtils {

    private static final String TAG = "QNBle";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into "null" before it reaches Log.
        Log.d(tag, String.valueOf(msg));
        QNExternalLogManager.getInstance().onLog(tag + ": " + msg);
    }

    public static void logAndWrite(String msg) {
        log(TAG, msg);
    }

    public static void logAndWrite(String tag, String msg) {
        log(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        QNExternalLogManager.getInstance().onLog(tag + ": " + msg);
    }

    public static void companyLog(String tag, String... msgs) {
        StringBuilder builder = new StringBuilder();
        for (String msg : msgs) {
            builder.append(msg);
        }
        log(tag, builder.toString());
    }

    /**
     * Two uppercase hex digits per byte separated by spaces, negative bytes shown unsigned: {0x0A,
     * -1} gives "0A FF"; null gives an empty string.
     */
    public static String byte2hex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02X ", b));
        }
        return builder.toString().trim();
    }
}
