/*
 * Eagerly created singleton holding one mutable QNConfig reference. getConfig returns null until
 * setConfig runs, and each set replaces the previous config.
 */
package com.yolanda.health.qnblesdk.config;

import com.yolanda.health.qnblesdk.out.QNConfig;

/**
 * 持有 SDK 当前的配置
 */
public class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    private QNConfig config;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public QNConfig getConfig() {
        return config;
    }

    public void setConfig(QNConfig config) {
        this.config = config;
    }
}
