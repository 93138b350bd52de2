/*
 * Receives each SDK log line as a single string.
 */
package com.yolanda.health.qnblesdk.listener;

public interface QNLogListener {

    void onLog(String log);
}
