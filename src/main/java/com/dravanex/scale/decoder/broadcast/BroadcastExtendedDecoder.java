/*
 * Adds a bound-flag check for 124 scales. Every payload with the bound bit set calls
 * onDeviceConnected, so the listener hears it for each such packet, not just once. Advertising
 * starts in the constructor through BroadcastScaleDecoder.advertise and runs until release.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.scale.decoder.ScaleDecoderListener;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * 广播秤（124）的解码，读法同 {@link BroadcastBodyDecoder}。手机一直向秤发广播（同
 * {@link BroadcastScaleDecoder}）；秤收到后在自己的广播里置上已绑定标志，此时才算连接上，
 * 回调 {@link BroadcastScaleListener#onDeviceConnected()}。{@link #release()} 停止手机的广播。
 */
public class BroadcastExtendedDecoder extends BroadcastBodyDecoder {

    private final BroadcastScaleListener scaleListener;

    public BroadcastExtendedDecoder(Context context, BleScale scale, BleUser user, ScaleDecoderListener listener,
                                    BroadcastScaleListener scaleListener) {
        super(context, scale, user, listener);
        this.scaleListener = scaleListener;
        BroadcastScaleDecoder.advertise(context, scale);
    }

    @Override
    protected void decodeScaleData(byte[] data) {
        // The bound check runs before measurement decoding, so the connection is reported before
        // any result from the same packet.
        if ((data[3] & ScaleBleUtils.FLAG_BOUND) != 0) {
            scaleListener.onDeviceConnected();
        }
        super.decodeScaleData(data);
    }

    public void release() {
        // Calling getInstance with null also clears the status callback of the shared manager.
        QNAdvertiseManager.getInstance(null).stop(context);
    }
}
