/*
 * Static holder filled by saveFileData. The fields are 0 and null until the first call, and each
 * call overwrites both.
 */
package com.yolanda.health.qnblesdk.utils;

import com.yolanda.health.qnblesdk.bean.DecodedFileData;

/**
 * 最近一次校验通过的初始化文件的内容
 */
public class AppConfig {

    public static int minVersion;
    public static String defaultAppId;

    public static void saveFileData(DecodedFileData fileData) {
        minVersion = fileData.getMinVersion();
        defaultAppId = fileData.getAppId();
    }
}
