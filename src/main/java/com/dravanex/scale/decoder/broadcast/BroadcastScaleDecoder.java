/*
 * Decoder for one-to-one broadcast scales that also makes the phone advertise to the scale. The
 * constructor starts advertising with the scale's MAC, the fixed code "0000" and the app's unit,
 * and release stops it. QNAdvertiseManager is a single shared instance, so advertising started by
 * a newer decoder replaces any earlier advertisement.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.ScaleDecoderListener;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.yolanda.health.qnblesdk.config.ConfigManager;
import com.yolanda.health.qnblesdk.out.QNConfig;

/**
 * 一对一广播秤（120/121）的解码，读法同 {@link BroadcastBodyDecoder}。创建后手机一直向这台秤发广播
 * （App 的单位，见 {@link QNAdvertiseManager}），{@link #release()} 时停止。
 */
public class BroadcastScaleDecoder extends BroadcastBodyDecoder {

    public BroadcastScaleDecoder(Context context, BleScale scale, BleUser user, ScaleDecoderListener listener) {
        super(context, scale, user, listener);
        advertise(context, scale);
    }

    /**
     * 向秤发广播，单位取 App 的配置（没有配置时为 kg）
     */
    static void advertise(Context context, BleScale scale) {
        QNConfig config = ConfigManager.getInstance().getConfig();
        // A missing config becomes unit 0, which bleToBroadcast maps to 1 (kg).
        int unit = UnitTransform.bleToBroadcast(config == null ? 0 : config.getUnit());
        // The status callback only logs, and a failed start is not retried.
        QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
            @Override
            public void onStartSuccess() {
                QNLogUtils.log("BroadcastScaleDecoder", "向广播秤发广播成功");
            }

            @Override
            public void onStartFailure() {
                QNLogUtils.logAndWrite("BroadcastScaleDecoder", "向广播秤发广播失败");
            }
        }).advertise(context, scale.getMac(), "0000", unit);
    }

    /**
     * Stops whatever the shared manager is currently advertising, even if another decoder started
     * it.
     */
    public void release() {
        QNAdvertiseManager.getInstance(null).stop(context);
    }
}
