/*
 * Shared state for broadcast-scale decoders: a context, the listener that receives results, and
 * the scale and user. The scale and user stay replaceable through their setters, so one decoder
 * can follow a changed user or scale between packets. Subclasses implement decodeData and read
 * these fields directly.
 */
package com.dravanex.scale.decoder;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.UUID;

/**
 * 广播秤解码器的基类
 */
public abstract class ScaleDecoderBase {

    protected final Context context;
    protected final ScaleDecoderListener listener;
    protected BleScale scale;
    protected BleUser user;

    public ScaleDecoderBase(Context context, BleScale scale, BleUser user, ScaleDecoderListener listener) {
        this.context = context;
        this.scale = scale;
        this.user = user;
        this.listener = listener;
    }

    /**
     * @param uuid 数据来自的特征值；广播数据为 null
     * @param data 数据
     */
    public abstract void decodeData(UUID uuid, byte[] data);

    public void setScale(BleScale scale) {
        this.scale = scale;
    }

    public void setUser(BleUser user) {
        this.user = user;
    }
}
