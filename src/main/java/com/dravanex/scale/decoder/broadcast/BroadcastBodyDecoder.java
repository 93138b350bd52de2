/*
 * Decodes advertisements from a broadcast body scale into measurement events. decodeData parses
 * the raw scan record, keeps only payloads that carry every field, and passes them to
 * decodeScaleData, which subclasses extend. The reported flag ties one result to each stable
 * period: an unsteady payload clears it, and the first stable payload that yields a result sets
 * it.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.ScaleDecoderBase;
import com.dravanex.scale.decoder.ScaleDecoderListener;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.Date;
import java.util.UUID;

/**
 * 广播秤（122）的解码：读 {@link ScaleBleUtils} 说明的体重、阻抗和稳定标志。
 * 不稳定的体重以状态 6 和 onGetRealTimeWeight(体重 kg, 阻抗 Ω) 报出；稳定后以状态 9 和 onGetData
 * 报出一次按用户算出的结果，之后相同的稳定广播不再报，直到再出现不稳定的体重（下一次测量）。
 */
public class BroadcastBodyDecoder extends ScaleDecoderBase {

    /**
     * False at the start and after any unsteady payload; true once a stable result has been sent.
     */
    private boolean reported;

    public BroadcastBodyDecoder(Context context, BleScale scale, BleUser user, ScaleDecoderListener listener) {
        super(context, scale, user, listener);
    }

    /**
     * @return 广播包里带齐字段的秤数据，没有时为 null
     */
    protected static byte[] fullScaleData(byte[] scanRecord) {
        // Wraps the parsed record in a ScanResult so the ScaleBleUtils extraction can be reused
        // for raw bytes.
        byte[] data = ScaleBleUtils.scaleData(new ScanResult(null, ScanRecord.parseFromBytes(scanRecord), 0));
        return data == null || data.length < ScaleBleUtils.FULL_LENGTH ? null : data;
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        byte[] scaleData = fullScaleData(data);
        if (scaleData != null) {
            decodeScaleData(scaleData);
        }
    }

    protected void decodeScaleData(byte[] data) {
        // Bytes 7-8 hold the weight in units of 0.01 kg, bytes 9-10 hold the resistance, and byte
        // 3 carries the flags.
        double weight = ScaleBleUtils.uint16(data, 7) / 100.0;
        int resistance = ScaleBleUtils.uint16(data, 9);
        if ((data[3] & ScaleBleUtils.FLAG_STEADY) == 0) {
            reported = false;
            listener.onMeasureStateChange(6);
            listener.onGetRealTimeWeight(weight, resistance);
            return;
        }
        // After a report, further stable payloads are ignored until the weight becomes unsteady
        // again.
        if (reported) {
            return;
        }
        BleScaleData scaleData = new BleScaleData();
        scaleData.setMac(scale.getMac());
        scaleData.setMeasureTime(new Date());
        scaleData.setWeight(weight);
        scaleData.setResistance(resistance);
        ScaleMeasuredBean bean = new ScaleMeasuredBean(scaleData, user).generate();
        // When generate yields null, nothing is reported and reported stays false, so the next
        // stable payload tries again.
        if (bean != null) {
            reported = true;
            listener.onMeasureStateChange(9);
            listener.onGetData(bean);
        }
    }
}
