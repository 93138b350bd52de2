/*
 * WiFi credentials for dual-mode scale provisioning, with length checks counted in UTF-8 bytes
 * rather than characters.
 */
package com.yolanda.health.qnblesdk.out;

import java.nio.charset.StandardCharsets;

/**
 * 双模秤配网用的 WiFi 名称和密码。名称 1-32 字节、密码最多 64 字节（UTF-8，IEEE 802.11 / WPA 的上限）。
 */
public class QNWiFiConfig {

    private String ssid;
    private String pwd;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public boolean checkSSIDVail() {
        // An 11-character Chinese name is 33 bytes and fails. An empty name always fails.
        return ssid != null && !ssid.isEmpty() && ssid.getBytes(StandardCharsets.UTF_8).length <= 32;
    }

    public boolean checkPWDVail() {
        // An empty password passes; only null or more than 64 bytes fails.
        return pwd != null && pwd.getBytes(StandardCharsets.UTF_8).length <= 64;
    }
}
