/*
 * Singleton around a private SharedPreferences file that maps string keys to long timestamps.
 */
package com.yolanda.health.qnblesdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按 key 保存时间戳（SharedPreferences），用于控制联网请求的频率
 */
public class TimestampStore {

    /**
     * The singleton holds only preferences obtained from the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static TimestampStore instance;

    private final SharedPreferences preferences;

    private TimestampStore(Context context) {
        preferences = context.getSharedPreferences("qn_timestamp", Context.MODE_PRIVATE);
    }

    /**
     * The first call fixes the context; contexts passed in later calls are ignored.
     */
    public static synchronized TimestampStore getInstance(Context context) {
        if (instance == null) {
            instance = new TimestampStore(context.getApplicationContext());
        }
        return instance;
    }

    public long getTimestamp(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putTimestamp(String key, long value) {
        // apply persists in the background, but getTimestamp in the same process sees the new
        // value at once.
        preferences.edit().putLong(key, value).apply();
    }
}
