/*
 * Tells wrist bands from scales in scan results, using the local name prefix together with the
 * scale check.
 */
package com.dravanex.wrist.utils;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * 手环（设备类型 200）的识别：广播里没有秤的厂商数据标记，而广播名称以 "QNBand" 开头。
 */
public class WristBleUtils {

    public static boolean isWristDevice(ScanResult result) {
        // A null result or a null name yields false rather than throwing, and isQNScale is then
        // never reached.
        String name = result == null ? null : result.getLocalName();
        return name != null && name.startsWith("QNBand") && !ScaleBleUtils.isQNScale(result);
    }
}
