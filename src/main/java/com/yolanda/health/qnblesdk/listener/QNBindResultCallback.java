/*
 * Callback for a bind result, reporting a code and message; it has the same shape as
 * QNResultCallback but is a separate type.
 */
package com.yolanda.health.qnblesdk.listener;

public interface QNBindResultCallback {

    void onResult(int code, String msg);
}
