/*
 * Entry point for decoders that are fed one scan result at a time, such as FoodScaleDecoder.
 */
package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * 解析一条广播
 */
public interface ScaleDecoder {

    void decodeData(byte[] data, ScanResult scanResult);
}
