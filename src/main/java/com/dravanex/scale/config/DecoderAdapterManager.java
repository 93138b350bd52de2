/*
 * Singleton that keeps the decoders of the current dual-mode connection, so WiFi credentials
 * entered outside that connection can reach them. Both setters only store a reference.
 * setWiFiConfig forwards to whichever decoder is set, to both if both are set, and does nothing if
 * neither is.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.dravanex.scale.wsp.callback.WspDecoderAdapter;

/**
 * 持有当前连接的双模秤解码器，让连接之外的代码（配网）能交给它数据
 */
public class DecoderAdapterManager {

    private static final DecoderAdapterManager INSTANCE = new DecoderAdapterManager();

    private DoubleDecoderImpl doubleDecoderAdapter;
    private WspDecoderAdapter doubleWspDecoderAdapter;

    public static DecoderAdapterManager getInstance() {
        return INSTANCE;
    }

    /**
     * Passing null detaches the decoder, so later setWiFiConfig calls skip it.
     */
    public void setDoubleDecoderAdapter(DoubleDecoderImpl adapter) {
        this.doubleDecoderAdapter = adapter;
    }

    public void setDoubleWspDecoderAdapter(WspDecoderAdapter adapter) {
        this.doubleWspDecoderAdapter = adapter;
    }

    /**
     * 把配网的 WiFi 名称和密码交给当前的双模秤解码器
     */
    public void setWiFiConfig(String ssid, String password) {
        if (doubleDecoderAdapter != null) {
            doubleDecoderAdapter.setWiFiConfig(ssid, password);
        }
        if (doubleWspDecoderAdapter != null) {
            doubleWspDecoderAdapter.setWiFiConfig(ssid, password);
        }
    }
}
