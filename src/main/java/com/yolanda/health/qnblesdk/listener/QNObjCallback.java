/*
 * Generic callback that returns a typed result together with a code and message.
 */
package com.yolanda.health.qnblesdk.listener;

public interface QNObjCallback<T> {

    void onResult(T data, int code, String msg);
}
