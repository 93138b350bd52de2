/*
 * Immutable wrapper around the MAC address that WristBleService connects to.
 */
package com.dravanex.wrist.model;

/**
 * 要连接的手环
 */
public class WristDevice {

    private final String mac;

    public WristDevice(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }
}
