/*
 * Reads a scale's identity and status from its BLE advertisement. scaleData checks the two-byte
 * marker at the start of the manufacturer data, and every other method builds on it, so any other
 * device gives null, 0 or false. Reading the category needs only three bytes, while flags need the
 * full eleven-byte record.
 */
package com.dravanex.scale.utils;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;

/**
 * 读取秤的广播。秤把自己的信息放在广播包的厂商数据（AD 类型 0xFF）里，字节依次为：
 * <pre>
 * 0-1   标记 0x51 0x4E，有它才是本 SDK 的秤
 * 2     类别（设备类型）：100 蓝牙秤，120/121 一对一广播秤，122/124 广播秤，123 厨房秤，130 双模秤
 * 3     标志位：bit0 亮屏，bit1 支持 WiFi，bit2 已绑定（一对一广播秤已连接手机；124 广播秤收到了手机的广播），
 *       bit3 稳定（结果已定），bit4 去皮，bit5 负重量，bit6 超载
 * 4-5   型号 id（大端，显示为 4 位十六进制）
 * 6     默认算法
 * 7-8   重量（大端无符号）：人体秤单位 0.01 kg，厨房秤单位 0.1 g
 * 9-10  人体秤为阻抗（Ω，大端），厨房秤为去皮重量（g，大端）
 * </pre>
 * 厨房秤的广播名称是 "KitchenScale"。
 */
public class ScaleBleUtils {

    public static final int FLAG_SCREEN_ON = 0x01;
    public static final int FLAG_WIFI = 0x02;
    public static final int FLAG_BOUND = 0x04;
    public static final int FLAG_STEADY = 0x08;
    public static final int FLAG_PEEL = 0x10;
    public static final int FLAG_NEGATIVE = 0x20;
    public static final int FLAG_OVERLOAD = 0x40;
    /**
     * 带齐全部字段的厂商数据长度
     */
    public static final int FULL_LENGTH = 11;

    /**
     * @return 本 SDK 秤的厂商数据，不是时为 null
     */
    public static byte[] scaleData(ScanResult result) {
        ScanRecord record = result == null ? null : result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerData();
        // Three bytes is the minimum so checkScaleType can read data[2]; records of 3 to 10 bytes
        // pass here but report no flags.
        if (data == null || data.length < 3 || data[0] != 0x51 || data[1] != 0x4E) {
            return null;
        }
        return data;
    }

    public static boolean isQNScale(ScanResult result) {
        return scaleData(result) != null;
    }

    /**
     * @return 秤的类别；不是本 SDK 的秤时为 0
     */
    public static int checkScaleType(ScanResult result) {
        byte[] data = scaleData(result);
        // Masking with 0xFF turns the signed byte into 0–255, so category 130 is not read as -126.
        return data == null ? 0 : data[2] & 0xFF;
    }

    /**
     * @return 带齐字段时的标志位，否则为 0
     */
    public static int flags(ScanResult result) {
        byte[] data = scaleData(result);
        return data == null || data.length < FULL_LENGTH ? 0 : data[3] & 0xFF;
    }

    /**
     * @return 从 offset 起的两个字节（大端无符号）
     */
    public static int uint16(byte[] data, int offset) {
        // Big-endian; the caller must keep offset + 1 inside the array. Example: 0x1B 0x58 gives
        // 7000, which is 70.00 kg at 0.01 kg.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * @return 一对一广播秤是否已经连接了手机
     */
    public static boolean checkoutBroadCastConnected(ScanResult result) {
        int type = checkScaleType(result);
        // Only categories 120 and 121 count; for any other category the bound bit is ignored here.
        return (type == 120 || type == 121) && (flags(result) & FLAG_BOUND) != 0;
    }
}
