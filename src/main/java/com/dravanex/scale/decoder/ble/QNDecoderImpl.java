/*
 * Turns notification frames from a Bluetooth scale into listener events and answers the scale
 * through the callback's write methods. decode dispatches on the first byte. Measurement frames go
 * through onMeasure, which remembers the last state so each state change is reported once.
 * Stored-record frames accumulate in storeData until the scale says none are left. When a
 * measurement completes, the implementer is asked for levels, which it sends back through
 * sendFatAndBmiLevel. uint and putUint are the big-endian helpers used for every multi-byte field.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.measure.ble.BleScaleManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙秤的帧解码。帧的第一个字节是命令，多字节数值都是大端无符号；重量单位 0.01 kg，阻抗单位 Ω，时间为
 * Unix 秒。
 * <pre>
 * 秤发来（通知特征值）：
 * 0x12 flags          秤信息，连上后发一次。flags bit0 心率秤。收到后写单位、同步时间、读电量
 * 0x10 state w(2) r(2) 测量。state 为测量状态 5-9，变化时上报；9 之前的帧都是实时体重，进入 7 时的体重为
 *                      稳定体重，9 为测量完成（带阻抗），算出结果并要求写体脂率和 BMI 等级
 * 0x11 left w(2) r(2) t(4)  一条存储数据，left 为之后还剩的条数，为 0 时整批上报
 * 0x14 model(2)       秤要求写入型号，model 为秤的内部型号
 * 0x16                型号写入成功
 * 手机写给秤：
 * 0x13 unit           秤的单位（1 kg，2 lb，4 斤，8 st），写秤命令特征值
 * 0x20 t(4)           当前时间，写蓝牙模块特征值
 * 0x15 model(2)       型号 id，写型号特征值
 * 0x17 fat(2) fatLevel bmi(2) bmiLevel  体脂率和 BMI（各 ×10）及其等级，写秤命令特征值
 * </pre>
 * onGetRealTimeWeight 的第二个量固定为 0。
 */
public class QNDecoderImpl {

    protected final BleScale scale;
    protected final BleUser user;
    protected final QNDecoderCallback callback;

    /**
     * Starts at 0, which lies outside the 5-9 range, so the first measurement frame always counts
     * as a state change.
     */
    private int lastState;
    /**
     * Holds the records of the current batch and is cleared only after a batch is handed out.
     * Records from a batch that never reaches left 0 stay here and join the next batch.
     */
    private final List<ScaleMeasuredBean> storeData = new ArrayList<>();

    public QNDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        this.scale = scale;
        this.user = user;
        this.callback = callback;
    }

    public void decode(UUID uuid, byte[] data) {
        // A null or empty frame carries no command byte and is dropped.
        if (data == null || data.length == 0) {
            return;
        }
        switch (data[0]) {
            case 0x12:
                // Each case checks the length its fields need before reading, so a short frame is
                // skipped instead of throwing an index error.
                if (data.length >= 2) {
                    callback.isHeartRateScale((data[1] & 0x01) != 0);
                    callback.onWriteScaleData(BleScaleManager.WRITE_SCALE_UUID,
                            new byte[]{0x13, (byte) ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit()});
                    byte[] time = new byte[5];
                    time[0] = 0x20;
                    // Seconds are packed into four big-endian bytes; for example, a value of
                    // 0x01020304 is written as 01 02 03 04.
                    putUint(time, 1, 4, System.currentTimeMillis() / 1000);
                    callback.onWriteBleData(BleScaleManager.WRITE_BLE_UUID, time);
                    callback.readBattery(BleScaleManager.BATTERY_LEVEL_UUID);
                }
                break;
            case 0x10:
                if (data.length >= 6) {
                    // Weight arrives in units of 0.01 kg, so bytes 1D 4C give 7500, which becomes
                    // 75.00 kg. Resistance is read in ohms without scaling.
                    onMeasure(data[1], uint(data, 2, 2) / 100.0, (int) uint(data, 4, 2));
                }
                break;
            case 0x11:
                if (data.length >= 10) {
                    // The record's time is the scale's Unix seconds, multiplied by 1000 to give
                    // milliseconds for Date.
                    BleScaleData stored = scaleData(uint(data, 2, 2) / 100.0, (int) uint(data, 4, 2),
                            new Date(uint(data, 6, 4) * 1000));
                    storeData.add(new ScaleMeasuredBean(stored, user));
                    // left counts the records still to come, so 0 marks the last one. The listener
                    // receives a copy before the list is cleared, which lets it keep the batch it
                    // was given.
                    if (data[1] == 0) {
                        callback.onGetStoreData(new ArrayList<>(storeData));
                        storeData.clear();
                    }
                }
                break;
            case 0x14:
                if (data.length >= 3) {
                    // The internal model is reported as four uppercase hex digits, so bytes 01 2A
                    // give "012A".
                    callback.getWriteScaleModel(scale.getMac(), String.format("%04X", uint(data, 1, 2)));
                    // The decoder answers only when the scale object has a model id. The id is
                    // parsed as hex, so "012A" is written back as the bytes 01 2A.
                    if (scale.getModelId() != null) {
                        byte[] model = new byte[3];
                        model[0] = 0x15;
                        putUint(model, 1, 2, Integer.parseInt(scale.getModelId(), 16));
                        callback.onWriteModelData(BleScaleManager.WRITE_MODEL_UUID, model);
                    }
                }
                break;
            case 0x16:
                callback.writeScaleModelSuccess();
                break;
            default:
                break;
        }
    }

    private void onMeasure(int state, double weight, int resistance) {
        // Only transitions trigger callbacks, so repeated frames in the same state don't repeat
        // the stable-weight report or the result report.
        if (state != lastState) {
            lastState = state;
            callback.onMeasureStateChange(state);
            if (state == 7) {
                callback.getStableWeightData(weight);
            } else if (state == 9) {
                // The result is stamped with the time of decoding, not with a time from the scale.
                ScaleMeasuredBean bean = new ScaleMeasuredBean(scaleData(weight, resistance, new Date()), user);
                // If generate yields null, the ungenerated bean is reported instead, so a
                // completed measurement always reaches onGetData.
                ScaleMeasuredBean result = bean.generate();
                callback.onGetData(result == null ? bean : result);
                // Hands the measured bean to the implementer, which chooses the levels and answers
                // through sendFatAndBmiLevel.
                callback.onNeedSetFatAndBmiLevel(BleScaleManager.WRITE_SCALE_UUID, bean);
            }
        }
        // Every frame before completion also reports the real-time weight, with 0 as the second
        // value. The completing frame and any repeat of state 9 don't report it.
        if (state != 9) {
            callback.onGetRealTimeWeight(weight, 0);
        }
    }

    /**
     * 把体脂率、BMI 和它们的等级写给秤显示
     */
    public void sendFatAndBmiLevel(UUID uuid, double bodyfat, int bodyfatLevel, double bmi, int bmiLevel) {
        // Builds a seven-byte frame in which the values are multiplied by ten and rounded. For
        // example, a body fat of 22.46 becomes 225 (00 E1) and a BMI of 23.1 becomes 231 (00 E7);
        // each level takes one byte.
        byte[] frame = new byte[7];
        frame[0] = 0x17;
        putUint(frame, 1, 2, Math.round(bodyfat * 10));
        frame[3] = (byte) bodyfatLevel;
        putUint(frame, 4, 2, Math.round(bmi * 10));
        frame[6] = (byte) bmiLevel;
        callback.onWriteScaleData(uuid, frame);
    }

    /**
     * Builds the scale data shared by live and stored records, taking the mac from the connected
     * scale.
     */
    private BleScaleData scaleData(double weight, int resistance, Date time) {
        BleScaleData data = new BleScaleData();
        data.setMac(scale.getMac());
        data.setMeasureTime(time);
        data.setWeight(weight);
        data.setResistance(resistance);
        return data;
    }

    /**
     * Reads bytes big-endian as an unsigned value: bytes 12 34 give 0x1234, which is 4660. Masking
     * with 0xFF keeps bytes above 0x7F positive.
     */
    protected static long uint(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    /**
     * Writes from the last byte backwards and keeps only the lowest length bytes of value. For
     * example, 300 with a length of 2 gives 01 2C.
     */
    protected static void putUint(byte[] data, int offset, int length, long value) {
        for (int i = offset + length - 1; i >= offset; i--) {
            data[i] = (byte) value;
            value >>= 8;
        }
    }
}
