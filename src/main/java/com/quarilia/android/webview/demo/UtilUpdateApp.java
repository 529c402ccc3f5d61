/*
 * Downloads an APK from a URL on an AsyncTask and, if the constructor asked for it, opens the
 * system installer for it on the main thread after a successful download. The file is saved in the
 * app's external files directory under the last path segment of the URL. A failed download is only
 * logged and starts nothing.
 */
package com.quarilia.android.webview.demo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 下载新版本APK并交给系统安装
 */
public class UtilUpdateApp {
    private static final String TAG = "UtilUpdateApp";
    private final Context mContext;
    private final boolean mInstall; // 下载完成后是否打开安装界面

    public UtilUpdateApp(Context context, boolean install) {
        // 调用的界面随即关闭, 下载用Application的context
        this.mContext = context.getApplicationContext();
        this.mInstall = install;
    }

    /**
     * 后台下载APK到应用自己的文件目录
     *
     * @param url APK地址
     */
    public void downLoadApk(final String url) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                // The name is everything after the last slash, so .../upload/v2.apk is saved as
                // v2.apk and overwrites any earlier file of that name.
                File apk = new File(mContext.getExternalFilesDir(null), url.substring(url.lastIndexOf("/") + 1));
                // Both streams close when the block ends, so the file is fully written before it
                // is returned.
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[8192];
                    for (int len; (len = in.read(buf)) != -1; ) {
                        out.write(buf, 0, len);
                    }
                    return apk;
                } catch (IOException e) {
                    Log.e(TAG, "下载APK失败：" + e.getMessage());
                    // null makes onPostExecute skip the installer.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File apk) {
                if (apk != null && mInstall) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context, not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        }.execute();
    }
}
