/*
 * Contract for receiving every SDK log line, registered through QNExternalLogManager.
 */
package com.dravanex.qnble.utils;

/**
 * 外部日志监听：SDK 的每一行日志都会交给它
 */
public interface QNExternalLogListener {

    void onExternalLog(String content);

    /**
     * @return 日志文件最多保留的个数
     */
    int maxFileSave();
}
