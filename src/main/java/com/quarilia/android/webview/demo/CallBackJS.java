/*
 * One-method callback that takes a data string; MainActivity's JsInterface implements it.
 */
package com.quarilia.android.webview.demo;

/**
 * CallBackJS 便于JS调用
 *
 */
public interface CallBackJS {
    void callBack(String data);
}
