/*
 * Maps the app's unit codes to the scale's one-bit-per-unit codes, and any unknown code falls back
 * to kg.
 */
package com.dravanex.scale.decoder.utils;

/**
 * 单位转换
 */
public class UnitTransform {

    /**
     * @param unit App 的单位：0 kg，1 lb，2 斤，3 st
     * @return 手机广播给秤的单位字节：1 kg，2 lb，4 斤，8 st；其它为 1
     */
    public static int bleToBroadcast(int unit) {
        switch (unit) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 8;
            default:
                return 1;
        }
    }
}
