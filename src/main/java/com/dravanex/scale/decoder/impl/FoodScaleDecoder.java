/*
 * Decodes kitchen-scale advertisements extracted from the scan result. Every complete payload goes
 * to getFoodScaleData with its flags, its weight in grams and its tare. The reported flag then
 * lets one onGetData through per stable period, and any unsteady payload clears the flag again.
 */
package com.dravanex.scale.decoder.impl;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.MeasureListener;
import com.dravanex.scale.decoder.ScaleDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.Date;

/**
 * 厨房秤（123）的解码：读 {@link ScaleBleUtils} 说明的重量（0.1 g）、去皮、负重量、超载标志和去皮重量，
 * 每条广播都回调 getFoodScaleData；稳定的重量另以 onGetData（体重字段为 kg）报出一次，直到再出现不稳定的重量。
 */
public class FoodScaleDecoder implements ScaleDecoder {

    private final BleScale scale;
    private final BleUser user;
    private final MeasureListener listener;
    private boolean reported;

    public FoodScaleDecoder(Context context, BleScale scale, BleUser user, MeasureListener listener) {
        this.scale = scale;
        this.user = user;
        this.listener = listener;
    }

    @Override
    public void decodeData(byte[] data, ScanResult scanResult) {
        byte[] scaleData = ScaleBleUtils.scaleData(scanResult);
        if (scaleData == null || scaleData.length < ScaleBleUtils.FULL_LENGTH) {
            return;
        }
        int flags = scaleData[3] & 0xFF;
        // The raw weight counts in units of 0.1 g, so 12345 becomes 1234.5 g.
        double weight = ScaleBleUtils.uint16(scaleData, 7) / 10.0;
        listener.getFoodScaleData((flags & ScaleBleUtils.FLAG_PEEL) != 0, (flags & ScaleBleUtils.FLAG_NEGATIVE) != 0,
                (flags & ScaleBleUtils.FLAG_OVERLOAD) != 0, weight, ScaleBleUtils.uint16(scaleData, 9), scanResult);
        // An unsteady payload re-arms reporting for the next stable weight.
        if ((flags & ScaleBleUtils.FLAG_STEADY) == 0) {
            reported = false;
        } else if (!reported) {
            reported = true;
            BleScaleData bleScaleData = new BleScaleData();
            bleScaleData.setMac(scale.getMac());
            bleScaleData.setMeasureTime(new Date());
            // The bean stores the weight in kg, so 1234.5 g becomes 1.2345 kg. No resistance is
            // set, and generate is not called.
            bleScaleData.setWeight(weight / 1000);
            listener.onGetData(new ScaleMeasuredBean(bleScaleData, user));
        }
    }
}
