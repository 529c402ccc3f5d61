/*
 * Application subclass that stores its own instance in a static field during onCreate, so
 * getInstance returns null before then.
 */
package com.quarilia.android.webview.demo;

import android.app.Application;

public class ATradeApp extends Application {
    private static ATradeApp mAppInstance;
    //判断是第一次安装打开还是版本升级后打开
    public static boolean isFirstInstall = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppInstance = this;
    }

    public static ATradeApp getInstance() {
        return mAppInstance;
    }
}
