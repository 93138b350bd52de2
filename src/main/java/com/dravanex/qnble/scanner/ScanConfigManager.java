/*
 * Process-wide holder of the ScanConfig that BleScanService reads whenever it starts a system
 * scan.
 */
package com.dravanex.qnble.scanner;

/**
 * 持有 {@link BleScanService} 使用的扫描参数
 */
public class ScanConfigManager {

    private static final ScanConfigManager INSTANCE = new ScanConfigManager();

    private ScanConfig config = ScanConfig.builder().build();

    public static ScanConfigManager getInstance() {
        return INSTANCE;
    }

    public ScanConfig getConfig() {
        return config;
    }

    public void setConfig(ScanConfig config) {
        // null falls back to a freshly built default, so getConfig never returns null.
        this.config = config == null ? ScanConfig.builder().build() : config;
    }
}
