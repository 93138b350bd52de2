/*
 * Turns the scale's raw characteristic values into measurements and replies for WspCallback. A
 * live weight notification is kept in measuring until a body composition notification supplies
 * impedance; generate then makes the pair into one measurement. Stored records read from the scale
 * are paired the same way through storedWeight and storedResistance, and each half that arrives
 * triggers a read of the other. Control point and vendor replies become result objects. The user
 * object is shared with the caller and is updated after registration.
 */
package com.dravanex.scale.wsp.callback;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.ble.WspBleManager;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 解析双模秤发来的数据，交给 {@link WspCallback}。多字节整数都是小端。
 * <ul>
 * <li>Weight Measurement：标志 体重(2) [时间 7 字节]；标志 bit0 为 1 时体重单位 0.01 lb，否则 0.005 kg，bit1 表示带时间
 * （年 2 字节、月、日、时、分、秒）</li>
 * <li>Body Composition Measurement：标志(2) 体脂率(2)，再按标志依次是 bit1 时间(7)、bit2 用户序号(1)、bit3~bit8 各 2 字节、
 * bit9 阻抗（0.1 Ω，2 字节）；这里只用阻抗</li>
 * <li>User Control Point 与自有特征值的应答，见 {@link com.dravanex.scale.wsp.command.WspCommandSender}</li>
 * </ul>
 * 秤通知来的体重即稳定体重（先报状态 7，实时体重的两个参数都是 kg），随后通知来的人体成分与它合成一次测量（先报状态 9）。
 * 读到的体重和人体成分是秤存储的记录：先到的一个等另一个（缺哪个就读哪个），凑齐后存入 {@link #getStoredData()}。
 */
public class WspDecoderAdapter {

    private final BleScale scale;
    private final BleUser user;
    private final WspCallback callback;
    /**
     * Grows for the adapter's lifetime; getStoredData returns this live list itself.
     */
    private final List<ScaleMeasuredBean> storedData = new ArrayList<>();
    /**
     * 通知来的体重，等人体成分
     */
    private BleScaleData measuring;
    /**
     * 读到的存储记录，等另一半；storedResistance 为 -1 表示还没读到人体成分
     */
    private BleScaleData storedWeight;
    /**
     * decodeResistance never returns a negative value, so -1 marks "nothing read yet" without
     * clashing with a real resistance.
     */
    private int storedResistance = -1;

    public WspDecoderAdapter(BleScale scale, BleUser user, WspCallback callback) {
        this.scale = scale;
        this.user = user;
        this.callback = callback;
    }

    public List<ScaleMeasuredBean> getStoredData() {
        return storedData;
    }

    /**
     * 把配网的 WiFi 名称和密码交给秤
     */
    public void setWiFiConfig(String ssid, String password) {
        // Each string is preceded by one byte holding its UTF-8 length. Example: "home" and
        // "abc123" give 04 h o m e 06 a b c 1 2 3. A null name or password throws
        // NullPointerException.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String text : new String[]{ssid, password}) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        callback.onWriteWIFIData(out.toByteArray());
    }

    public void decode(BluetoothGattCharacteristic characteristic, int dataStatus) {
        byte[] value = characteristic.getValue();
        UUID uuid = characteristic.getUuid();
        // Any status other than DATA_READ, including DATA_NOTIFY, is handled as a live value.
        boolean read = dataStatus == WspBleManager.DATA_READ;
        if (WspBleManager.WEIGHT_MEASUREMENT.equals(uuid)) {
            BleScaleData data = decodeWeight(value);
            if (!read) {
                // Replaces any earlier weight still waiting, so the next body composition is
                // paired with the latest live weight only.
                measuring = data;
                callback.onMeasureStateChange(7);
                // Real-time and stable weight both receive the same finished kg value.
                callback.onGetRealTimeWeight(data.getWeight(), data.getWeight());
                callback.getStableWeightData(data.getWeight());
            } else if (storedResistance < 0) {
                storedWeight = data;
                callback.readBodyData();
            } else {
                // Resistance arrived first: attach it, reset the marker to -1 for the next record,
                // then store.
                data.setResistance(storedResistance);
                storedResistance = -1;
                store(data);
            }
        } else if (WspBleManager.BODY_COMPOSITION_MEASUREMENT.equals(uuid)) {
            int resistance = decodeResistance(value);
            if (!read) {
                // A body composition notification with no waiting weight is dropped.
                if (measuring != null) {
                    callback.onMeasureStateChange(9);
                    measuring.setResistance(resistance);
                    ScaleMeasuredBean bean = new ScaleMeasuredBean(measuring, user).generate();
                    // Cleared before the null check, so a failed generate (for example, user
                    // height 0) does not pair this weight with the next body composition.
                    measuring = null;
                    if (bean != null) {
                        callback.onGetData(bean);
                    }
                }
            } else if (storedWeight == null) {
                storedResistance = resistance;
                callback.readWeightData();
            } else {
                // Weight arrived first: attach the resistance, store, then clear so the next
                // record starts over.
                storedWeight.setResistance(resistance);
                store(storedWeight);
                storedWeight = null;
            }
        } else if (WspBleManager.USER_CONTROL_POINT.equals(uuid) && value[0] == 0x20) {
            decodeControlPoint(value);
        } else if (WspBleManager.VENDOR.equals(uuid)) {
            // Masked to 0–255 so the cases can use 0x81 to 0x85, which are negative as signed
            // bytes.
            switch (value[0] & 0xFF) {
                case 0x81:
                    callback.getWIFIConnectStatus(value[1] == 1);
                    break;
                case 0x84:
                    callback.getUserDeleteResult(new UserDeleteResult(value[1]));
                    break;
                case 0x85:
                    callback.getUserDefinedDeleteResult(new UserDefinedDeleteResult(value[1]));
                    break;
            }
        }
    }

    private void decodeControlPoint(byte[] value) {
        // Result byte, taken signed; 1 means success.
        int result = value[2];
        switch (value[1]) {
            case 0x01: // 注册
                // The index byte is present only after a successful registration; otherwise -1,
                // BleUser's "not on the scale" marker. Example: 20 01 01 03 gives result 1, index
                // 3.
                int index = value.length > 3 ? value[3] & 0xFF : -1;
                callback.getUserRegisterResult(new UserRegisterResult(result, index));
                if (result == 1) {
                    // 注册成功后以新序号授权，开始这个用户的测量
                    user.setUserIndex(index);
                    callback.visitUser();
                }
                break;
            case 0x02: // 授权
                callback.getUserVisitResult(new UserVisitResult(result));
                break;
            case 0x03: // 删除
                callback.getUserDeleteResult(new UserDeleteResult(result));
                break;
        }
    }

    private void store(BleScaleData data) {
        // generate returns null when height is missing or the weight minus clothes is not
        // positive; such records are silently not stored.
        ScaleMeasuredBean bean = new ScaleMeasuredBean(data, user).generate();
        if (bean != null) {
            storedData.add(bean);
        }
    }

    private BleScaleData decodeWeight(byte[] value) {
        // Weight is two little-endian bytes at 1–2, after the one flags byte.
        int raw = uint16(value, 1);
        // Example: raw 14000 with bit0 clear gives 70.0 kg; with bit0 set, raw 15432 means 154.32
        // lb, about 69.998 kg.
        double weight = (value[0] & 0x01) == 0 ? raw * 0.005 : raw * 0.01 * 0.45359237;
        BleScaleData data = new BleScaleData();
        data.setMac(scale.getMac());
        // Rounded to three decimals, that is, to the gram.
        data.setWeight(Math.round(weight * 1000) / 1000.0);
        // Without a timestamp in the packet, the receive time is used.
        Date time = new Date();
        if ((value[0] & 0x02) != 0) {
            Calendar c = Calendar.getInstance();
            // clear() zeroes every field, milliseconds included, so only the packet's values
            // remain; the packet's month is 1-based while Calendar's is 0-based, hence the minus
            // one.
            c.clear();
            c.set(uint16(value, 3), value[5] - 1, value[6], value[7], value[8], value[9]);
            time = c.getTime();
        }
        data.setMeasureTime(time);
        return data;
    }

    private static int decodeResistance(byte[] value) {
        // Body composition flags are two bytes, unlike the single flags byte in weight.
        int flags = uint16(value, 0);
        // Bit 9 (0x200) marks impedance; without it the result is 0, which generate reads as no
        // impedance.
        if ((flags & 0x200) == 0) {
            return 0;
        }
        // Skips two flag bytes and two body-fat bytes, then the optional time (7) and user index
        // (1), then each present 2-byte field for bits 3–8. Example: flags 0x0206 gives 4 + 7 + 1
        // = 12, so impedance is at bytes 12–13.
        int offset = 4 + ((flags & 0x02) != 0 ? 7 : 0) + ((flags & 0x04) != 0 ? 1 : 0);
        for (int bit = 3; bit <= 8; bit++) {
            if ((flags & (1 << bit)) != 0) {
                offset += 2;
            }
        }
        // Units are 0.1 Ω, and integer division drops the fraction: raw 5005 gives 500 Ω.
        return uint16(value, offset) / 10;
    }

    private static int uint16(byte[] value, int offset) {
        // Little-endian, the opposite of ScaleBleUtils.uint16: 0x58 0x1B gives 7000.
        return (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8;
    }
}
