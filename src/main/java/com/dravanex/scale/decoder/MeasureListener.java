package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * 厨房秤解码结果的回调
 */
public interface MeasureListener extends ScaleDecoderListener {

    /**
     * @param weightPeel  是否去皮
     * @param negative    是否为负重量
     * @param overload    是否超载
     * @param weight      重量，单位 g
     * @param tareWeight  去皮重量，单位 g
     * @param scanResult  带来这些数据的广播
     */
    void getFoodScaleData(boolean weightPeel, boolean negative, boolean overload,
                          double weight, int tareWeight, ScanResult scanResult);
}
