package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * 厨房秤解码结果的回调
 */
public interface MeasureListener extends ScaleDecoderListener {

    /**
     * @param weightPeel  是否去皮
     * @param capacitance 是否为负重量（电容标志）
     * @param overload    是否超载
     * @param weight      重量，单位 g
     * @param tareWeight  去皮重量，单位 g
     * @param mScanResult 带来这些数据的广播
     */
    void getFoodScaleData(boolean weightPeel, boolean capacitance, boolean overload,
                          double weight, int tareWeight, ScanResult mScanResult);
}
