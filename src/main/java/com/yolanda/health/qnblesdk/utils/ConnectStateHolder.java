/*
 * Process-wide singleton holding one int. WristStateReceiver writes it, and readers see the last
 * value written, or 0 before any broadcast.
 */
package com.yolanda.health.qnblesdk.utils;

/**
 * 手环最近一次的连接状态（action_wrist_state 的 extra_wrist_state，断开时为 0）
 */
public class ConnectStateHolder {

    private static ConnectStateHolder instance;

    private int state;

    public static synchronized ConnectStateHolder getInstance() {
        if (instance == null) {
            instance = new ConnectStateHolder();
        }
        return instance;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
