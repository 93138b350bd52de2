/*
 * Everything QNDecoderImpl emits. Each write callback carries a characteristic UUID and a ready
 * frame, and the implementer does the actual Bluetooth I/O, because the decoder itself never
 * touches GATT. Results arrive through the inherited ScaleDecoderListener methods.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.decoder.ScaleDecoderListener;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.UUID;

/**
 * {@link QNDecoderImpl} 要写给秤的数据和解出的结果
 */
public interface QNDecoderCallback extends ScaleDecoderListener {

    void onWriteScaleData(UUID uuid, byte[] data);

    void onWriteBleData(UUID uuid, byte[] data);

    void onWriteModelData(UUID uuid, byte[] data);

    /**
     * 测量完成后需要把体脂率和 BMI 的等级写给秤
     */
    void onNeedSetFatAndBmiLevel(UUID uuid, ScaleMeasuredBean data);

    /**
     * Asks the implementer to read the battery characteristic; the decoder only supplies its UUID.
     */
    void readBattery(UUID uuid);

    void isHeartRateScale(boolean isHeart);

    /**
     * 秤要求写入型号
     */
    void getWriteScaleModel(String mac, String internalModel);

    void writeScaleModelSuccess();

    void getStableWeightData(double weight);
}
