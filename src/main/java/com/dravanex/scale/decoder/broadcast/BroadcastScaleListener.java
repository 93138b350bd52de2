/*
 * Receives the moment a broadcast scale's payload shows the bound flag.
 */
package com.dravanex.scale.decoder.broadcast;

/**
 * 广播秤解码器判断秤已“连接”时回调
 */
public interface BroadcastScaleListener {

    void onDeviceConnected();
}
