/*
 * Process-wide holder of at most one external log listener, which QNLogUtils calls for every line.
 */
package com.dravanex.qnble.utils;

/**
 * 持有外部日志监听，把 {@link QNLogUtils} 的日志转交出去
 */
public class QNExternalLogManager {

    private static final QNExternalLogManager INSTANCE = new QNExternalLogManager();

    private QNExternalLogListener qnExternalLogListener;

    public static QNExternalLogManager getInstance() {
        return INSTANCE;
    }

    public void setQnExternalLogListener(QNExternalLogListener listener) {
        this.qnExternalLogListener = listener;
    }

    void onLog(String content) {
        // Reading the field once means a listener cleared between the check and the call cannot
        // cause a null dereference.
        QNExternalLogListener listener = qnExternalLogListener;
        if (listener != null) {
            listener.onExternalLog(content);
        }
    }
}
