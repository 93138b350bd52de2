/*
 * Callback that reports only a result code and message, with no payload.
 */
package com.yolanda.health.qnblesdk.listener;

public interface QNResultCallback {

    void onResult(int code, String msg);
}
