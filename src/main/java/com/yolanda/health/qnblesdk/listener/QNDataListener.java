/*
 * Delivers a scale's measurement stream: unsteady weights while weighing, the final QNScaleData,
 * stored records as a list, the electric value and state changes.
 */
package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;

import java.util.List;

/**
 * 秤的测量数据监听
 */
public interface QNDataListener {

    void onGetUnsteadyWeight(QNBleDevice device, double weight);

    void onGetScaleData(QNBleDevice device, QNScaleData data);

    void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList);

    void onGetElectric(QNBleDevice device, int electric);

    /**
     * @param status 测量状态 5-9，配网状态 10 正在设置、11 成功、12 失败
     */
    void onScaleStateChange(QNBleDevice device, int status);
}
