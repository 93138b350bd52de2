/*
 * Builds, without posting, the notification BleScanService hands to startForeground, on one fixed
 * low-importance channel whose id is also its visible name.
 */
package com.dravanex.qnble.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * 后台服务的前台通知
 */
public class NotificationBuild {

    private static final String CHANNEL_ID = "qn_ble_service";

    private final Context context;

    public NotificationBuild(Context context) {
        this.context = context;
    }

    public Notification sendNotification(String title, String content) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later need a channel; registering the same id on later calls does not
            // create a second one.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .build();
    }
}
