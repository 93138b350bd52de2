/*
 * Extends the Bluetooth frame decoder with WiFi provisioning for dual-mode scales. setWiFiConfig
 * reports state 20, then writes the SSID frame and then the password frame, in that order, to the
 * scale-command characteristic. decode intercepts 0x32 result frames and hands every other frame
 * to QNDecoderImpl.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.measure.ble.BleScaleManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 双模（蓝牙 + WiFi）秤的解码，在 {@link QNDecoderImpl} 的帧之外还有配网的帧：
 * <pre>
 * 手机写给秤（写秤命令特征值）：
 * 0x30 ssid...        WiFi 名称（UTF-8）
 * 0x31 password...    WiFi 密码（UTF-8）
 * 秤发来：
 * 0x32 result         配网结果，1 成功，其他失败
 * </pre>
 * 写出配网帧时上报状态 20（正在设置），秤的结果上报为 22（成功）或 21（失败）。
 */
public class DoubleDecoderImpl extends QNDecoderImpl {

    public DoubleDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        super(scale, user, callback);
    }

    public void setWiFiConfig(String ssid, String password) {
        callback.onMeasureStateChange(20);
        callback.onWriteScaleData(BleScaleManager.WRITE_SCALE_UUID, frame(0x30, ssid));
        callback.onWriteScaleData(BleScaleManager.WRITE_SCALE_UUID, frame(0x31, password));
    }

    @Override
    public void decode(UUID uuid, byte[] data) {
        // A 0x32 frame shorter than two bytes has no result byte. It falls through to the parent,
        // whose default case ignores it.
        if (data != null && data.length >= 2 && data[0] == 0x32) {
            callback.onMeasureStateChange(data[1] == 1 ? 22 : 21);
        } else {
            super.decode(uuid, data);
        }
    }

    /**
     * Builds the command byte followed by the UTF-8 text, with no length prefix or terminator. For
     * example, frame(0x30, "ab") gives the bytes 30 61 62.
     */
    private static byte[] frame(int command, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[bytes.length + 1];
        frame[0] = (byte) command;
        System.arraycopy(bytes, 0, frame, 1, bytes.length);
        return frame;
    }
}
