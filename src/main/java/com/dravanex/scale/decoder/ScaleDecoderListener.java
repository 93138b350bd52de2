/*
 * Callbacks that every decoder reports through, and MeasurePresenter turns each one into a local
 * broadcast. onGetData carries one finished measurement, and onGetStoreData carries a batch of
 * stored ones.
 */
package com.dravanex.scale.decoder;

import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * 解码结果的回调
 */
public interface ScaleDecoderListener {

    /**
     * @param newState 测量状态：5 开始测量，6 测体重，7 测阻抗，8 测心率，9 测量完成
     */
    void onMeasureStateChange(int newState);

    /**
     * @param weight     实时体重，单位 kg
     * @param proportion 解码器给出的第二个量，各解码器在自己的说明里写明
     */
    void onGetRealTimeWeight(double weight, double proportion);

    void onGetData(ScaleMeasuredBean scaleData);

    void onGetStoreData(List<ScaleMeasuredBean> list);
}
