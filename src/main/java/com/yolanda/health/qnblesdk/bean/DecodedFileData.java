/*
 * Immutable values read from the decrypted init file: app id, allowed package list, minimum
 * version and network check flag.
 */
package com.yolanda.health.qnblesdk.bean;

/**
 * 解密后的初始化文件内容，见 {@link com.yolanda.health.qnblesdk.utils.FileDataParser}
 */
public class DecodedFileData {

    /**
     * Kept exactly as decoded; nothing here trims, validates or splits the values.
     */
    private final String appId;
    /**
     * 允许使用的包名，逗号分隔；为空表示不限制
     */
    private final String packageNames;
    /**
     * Stored as read, with no range check in this class.
     */
    private final int minVersion;
    /**
     * 0 表示需要联网校验
     */
    private final int netCheckFlag;

    public DecodedFileData(String appId, String packageNames, int minVersion, int netCheckFlag) {
        this.appId = appId;
        this.packageNames = packageNames;
        this.minVersion = minVersion;
        this.netCheckFlag = netCheckFlag;
    }

    public String getAppId() {
        return appId;
    }

    public String getPackageNames() {
        return packageNames;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public int getNetCheckFlag() {
        return netCheckFlag;
    }
}
