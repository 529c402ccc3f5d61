/*
 * Checked exception that pairs a message with an integer type code; SimpleClient throws it with
 * type 1 when a request fails.
 */
package com.quarilia.android.webview.demo.util;

/**
 * 应用内抛出的异常
 */
public class ExceptionThrow extends Exception {
    public static final int EXCE_TYPE_BLLERROR = 1; // 业务逻辑错误
    public static final String MSG_CONNECT_ERROR = "连接服务器失败";
    private final int type;

    public ExceptionThrow(int type, String message) {
        super(message);
        this.type = type;
    }
}
