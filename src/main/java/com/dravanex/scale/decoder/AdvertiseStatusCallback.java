/*
 * Implemented by callers of QNAdvertiseManager.advertise to learn whether phone advertising
 * started.
 */
package com.dravanex.scale.decoder;

/**
 * 手机发出广播的结果
 */
public interface AdvertiseStatusCallback {

    void onStartSuccess();

    void onStartFailure();
}
