/*
 * Hosts the app's single WebView, which loads the configured home URL behind a welcome image that
 * is hidden when a page finishes loading. Link loads are intercepted so that special schemes go to
 * other apps, and page JavaScript reaches the activity through the quariliaApp bridge to close it
 * or to set picker options. File inputs in the page open the system image picker, and
 * onActivityResult hands the chosen image back to whichever WebView callback is pending. Meanwhile
 * an AsyncTask posts the current version to an update endpoint and, on a valid reply, shows an
 * upgrade dialog that can start an APK download.
 */
package com.quarilia.android.webview.demo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.quarilia.android.webview.demo.util.ExceptionThrow;
import com.quarilia.android.webview.demo.util.SimpleClient;
import com.quarilia.android.webview.demo.util.UtilJSON;
import com.quarilia.android.webview.demo.util.UtilMap;
import com.quarilia.android.webview.demo.widget.WidgetCustomDialogScroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code for the image picker; onActivityResult only acts on results that carry this
     * value.
     */
    public static final int FILECHOOSER_RESULTCODE = 5173;
    private static final String TAG = "MainActivity";
    private int selectImgMax = 1; //可选取的图片数量
    private int photosType = 0;
    /**
     * Welcome image shown over the WebView until onPageFinished hides it.
     */
    private ImageView mImgWelcome;
    private WebView myWebView; //WebView对象
    /**
     * Pending callback from the legacy openFileChooser path; uploadImgFromSysPhotos answers it and
     * then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser; it is answered with a one-element array or null,
     * then cleared.
     */
    private ValueCallback<Uri[]> mValueCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.mImgWelcome = findViewById(R.id.iv_welcome);
        //设置主页面:APP主界面
        myWebView = findViewById(R.id.webview);
        // Configures the WebView and starts loading the home URL, while the update check below
        // runs off the main thread at the same time.
        this.setWebViewConfig(myWebView, getResources().getString(R.string.web_url));
        // The current version name is the only argument, and doInBackground sends it as the ver
        // parameter.
        new GetSoftUpdateAsyncTask().execute(getResources().getString(R.string.versionName));
    }

    /**
     * 配置webView的相关信息
     *
     * @param webView webView对象
     * @param strUrl  url地址
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setWebViewConfig(final WebView webView, String strUrl) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        //将图片调整到适合webview的大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //设置js脚本加载
        webSettings.setJavaScriptEnabled(true);
        webView.requestFocus();

        webSettings.setSupportZoom(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        // Pages are always fetched from the network, never from the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, HTTP subresources on HTTPS pages are blocked; the method does
            // not exist below that level, hence the version check.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setSaveEnabled(false);
        // 添加js交互接口类，并起别名quariliaApp
        webView.addJavascriptInterface(new JsInterface(), "quariliaApp");

        // Every navigation passes through shouldOverrideUrlLoading below, and every finished page
        // hides the welcome image.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after each finished page, so the welcome image goes away after the first
                // load and stays hidden.
                MainActivity.this.mImgWelcome.setVisibility(View.GONE);
            }

            /**
             * 拦截所有的url跳转：newtab:用默认浏览器打开，tel:交给系统处理，其余在本WebView中加载
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("newtab:")) { // 自定义标志
                    String pwdUrl = url.substring(7);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(pwdUrl));
                    //使用默认浏览器打开网页
                    startViewActivity(intent);
                } else if (url.startsWith("tel:")) {
                    // tel: links are handed to the system, which picks an app to handle them.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startViewActivity(intent);
                } else {
                    view.loadUrl(url); // 不处理跳转直接copy到本层
                }
                // Returning true stops the WebView from loading the URL itself, so in-app loads
                // happen only through the loadUrl call above.
                return true;
            }
        });
        // MyWebClient handles file inputs from the page.
        webView.setWebChromeClient(new MyWebClient());
        webView.loadUrl(strUrl);
    }

    /**
     * 交给系统打开链接; 没有可打开的应用时只记日志, 不崩溃
     */
    private void startViewActivity(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "没有可打开该链接的应用：" + intent.getDataString());
        }
    }

    /**
     * 设置应用版本更新提示
     *
     * @param resultMap 更新的最新信息
     */
    protected void updateReturn(final Map<String, String> resultMap) {
        // resultMap must hold version, file, remark and force, but the caller checks only remark
        // and force; a missing version or file throws here and is caught in onPostExecute.
        WidgetCustomDialogScroll.Builder builder = new WidgetCustomDialogScroll.Builder(this);
        //更新提醒样式
        View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.soft_update, null);
        ((TextView) view.findViewById(R.id.txtCurrentVersionVal)).setText(getResources().getString(R.string.versionName));
        ((TextView) view.findViewById(R.id.txtNewVersionVal)).setText(resultMap.get("version").toString());
        TextView txtReleaseDateVal = view.findViewById(R.id.txtReleaseDateVal);
        String fileName = resultMap.get("file");
        // Keeps only the part after the last slash; with no slash, lastIndexOf gives -1 and the
        // whole string is kept.
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        // The first eight characters of the file name are shown as the release date, e.g.
        // 12345678-a.apk gives 12345678; a name shorter than eight characters throws.
        String relDate = fileName.substring(0, 8);
        txtReleaseDateVal.setText(relDate);
        ((TextView) view.findViewById(R.id.txtNewVersionFeatureVal)).setText(Html.fromHtml(StringFilter(ToDBC(resultMap.get("remark")))));
        builder.setContentView(view);
        builder.setTitle("更新提示");

        builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The full file URL, not the trimmed name, is passed to downloadApk before the
                // activity finishes.
                UtilUpdateApp appUpdate = new UtilUpdateApp(MainActivity.this, true);
                appUpdate.downLoadApk(resultMap.get("file"));
                //关闭当前界面
                MainActivity.this.finish();
            }
        });

        //非强制更新(force为0)时才显示稍后升级按钮
        if ("0".equals(resultMap.get("force").toString())) {
            // Any force value other than the string 0 leaves the upgrade button as the only
            // choice.
            builder.setNegativeButton("稍后升级", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        builder.create().show();
    }

    /**
     * 替换和清除字符串中的特殊字符
     *
     * @param str 要过滤的字符串
     * @return 过滤后的字符串
     * @throws PatternSyntaxException
     */
    private String StringFilter(String str) throws PatternSyntaxException {
        String regEx1 = "【";
        String regEx2 = "】";
        String regEx3 = "！";
        String regEx4 = "[\n]";
        // replaceAll takes regexes, but these full-width characters match themselves as literals;
        // example: 【新】功能！ followed by a newline becomes [新]功能!.
        str = str.replaceAll(regEx1, "[").replaceAll(regEx2, "]").replaceAll(regEx3, "!").replaceAll(regEx4, "");
        String regEx = "[『』]"; // 清除掉所有特殊字符
        // Removes any remaining 『 or 』 and then trims outer whitespace; a null str throws
        // NullPointerException at the first replaceAll.
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * 全角转半角:空格
     *
     * @param input
     * @return
     */
    private String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // 12288 is the ideographic space U+3000, which is mapped to an ordinary space.
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            // The full-width forms U+FF01 to U+FF5E sit exactly 65248 above ASCII ! to ~; e.g. ！
            // is 65281, and 65281 minus 65248 gives 33, which is !.
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }

    /**
     * json转成map
     *
     * @param json
     * @return
     * @throws ExceptionThrow
     */
    private Map<String, Object> jsonPush2Map(String json) throws ExceptionThrow {
        Map<String, Object> ret = new HashMap<String, Object>();
        Map<String, String> jsonMap = UtilJSON.parseKeyAndValueToMap(json);
        // The reply is accepted only if the parsed map is non-empty and has both code and success
        // keys; otherwise ExceptionThrow with MSG_CONNECT_ERROR is thrown.
        if (UtilMap.isEmpty(jsonMap) || !jsonMap.containsKey("code") || !jsonMap.containsKey("success")) {
            // 非标准APP接口返回
            Log.e(TAG, "非按约定传递的json数据========>" + json);
            throw new ExceptionThrow(ExceptionThrow.EXCE_TYPE_BLLERROR,
                    ExceptionThrow.MSG_CONNECT_ERROR);
        }

        // All parsed entries are copied first, then data is overwritten: with its text when
        // present and non-blank, otherwise with an empty list.
        ret.putAll(jsonMap);
        if (UtilMap.mapContainName(jsonMap, "data")
                && !"".equals(jsonMap.get("data").toString().trim())) {
            ret.put("data", jsonMap.get("data").toString());
        } else {
            ret.put("data", new ArrayList<Map<String, Object>>());
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        // Back steps through page history, except on the home URL, where it leaves the activity
        // even if history exists.
        if (myWebView.canGoBack()) {
            // The comparison is exact, so the home URL with an extra query or a trailing slash
            // counts as a sub-page.
            if (myWebView.getUrl().equals(getResources().getString(R.string.web_url))) {
                super.onBackPressed();
            } else {
                myWebView.goBack();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 接收调用activity返回值数据
     *
     * @param requestCode 调用activity编码
     * @param resultCode  调用activity执行结果
     * @param data        返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only picker results are handled here; other request codes are ignored.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            uploadImgFromSysPhotos(resultCode, data);
        }
    }

    private void uploadImgFromSysPhotos(int resultCode, Intent data) {
        // The legacy callback is checked first; a cancelled pick or missing data passes null.
        if (null != mUploadMessage) {
            Uri result = data == null || resultCode != RESULT_OK ? null
                    : data.getData();
            mUploadMessage.onReceiveValue(result);
            // Cleared after answering, so the next file input gets a fresh callback and this one
            // is never answered twice.
            mUploadMessage = null;
        } else if (null != mValueCallback) {
            Uri[] results = new Uri[]{
                    data == null || resultCode != RESULT_OK ? null
                            : data.getData()};

            // A null element is never sent: a cancelled or empty pick answers with null instead of
            // an array holding null.
            if (null != results[0]) {
                mValueCallback.onReceiveValue(results);
            } else {
                mValueCallback.onReceiveValue(null);
            }
            // The same reset, for the array callback.
            mValueCallback = null;
        }
    }

    /**
     * 设置可选图片数量提供给html调用
     *
     * @param max
     */
    @JavascriptInterface
    public void setSelectImgMax(int max, int photosType) {
        // Also reached from page JavaScript through JsInterface, whose calls run on a WebView
        // background thread, not the main thread.
        this.selectImgMax = max;
        this.photosType = photosType;
    }

    /**
     * 获取软件升级信息(使用Async异步防止阻塞应用正常启动)
     */
    private class GetSoftUpdateAsyncTask extends AsyncTask<String, Void, Map<String, Object>> {
        /**
         * 此方法在子线程中执行
         */
        @Override
        protected Map<String, Object> doInBackground(String... params) {
            // Starts as an empty map, so a failed request returns an empty map and onPostExecute
            // logs a failure instead of hitting null.
            Map<String, Object> result = new HashMap<String, Object>();
            Map<String, Object> param = new HashMap<String, Object>();
            // Form fields sent: tp=a, ver=the version name, data=json.
            param.put("tp", "a");
            param.put("ver", params[0]);
            try {
                param.put("data", "json");
                // The host comes from the update_ip resource; jsonPush2Map throws ExceptionThrow
                // when the reply lacks code or success, and result then stays empty.
                result = jsonPush2Map(SimpleClient.getInstance().doPost("http://"
                        + getResources().getString(R.string.update_ip)
                        + "/admin/controller/upgrade/ajaxGetFile?", param));
                if (result == null) {
                    result = new HashMap<>();
                }
            } catch (ExceptionThrow e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * 此方法在主线程执行，任务执行的结果
         */
        @Override
        protected void onPostExecute(Map<String, Object> resultMap) {
            // 请求软件更新结果
            try {
                // [1]请求失败
                if (!resultMap.containsKey("success") || !"true".equals(resultMap.get("success").toString())) {
                    // success must be exactly the string true; a missing key, false, or the empty
                    // map from a failed request all end up here.
                    Log.e(TAG, "请求软件更新失败：" + resultMap.toString());
                } else {// [2]请求成功
                    // data holds JSON object text that is parsed into string pairs; malformed text
                    // throws and is caught below.
                    Map<String, String> serverResultMap = JSON.parseObject(resultMap.get("data").toString(), new TypeReference<Map<String, String>>() {
                    });
                    Log.e(TAG, "----------" + serverResultMap.size());
                    if (serverResultMap.size() > 0) {
                        Log.e(TAG, "----------" + serverResultMap.toString());
                        // The dialog needs remark and force, so an empty object or one missing
                        // either key shows nothing.
                        if (serverResultMap.containsKey("remark") && serverResultMap.containsKey("force")) {
                            updateReturn(serverResultMap);
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse or dialog error, including a missing version or file inside
                // updateReturn, is logged and the app carries on.
                e.printStackTrace();
                Log.e(TAG, "解析升级检测结果出错：" + e.getMessage());
            }
            super.onPostExecute(resultMap);
        }
    }

    /**
     * 支持js相互调用(该类js定义了java对于js的回调)
     */
    private class JsInterface implements CallBackJS {
        @Override
        public void callBack(String data) {
        }

        /**
         * The page calls quariliaApp.fire with one, two or three strings; every overload checks
         * only value, and close finishes the activity.
         */
        @JavascriptInterface
        public void fire(String value) {
            Log.e(TAG, value + "------------->1");
            if ("close".equals(value)) {
                MainActivity.this.finish();
            }
        }

        @JavascriptInterface
        public void fire(String value, String biz) {
            Log.e(TAG, value + "------------->2");
            if ("close".equals(value)) {
                MainActivity.this.finish();
            }
        }

        @JavascriptInterface
        public void fire(String value, String biz, String price) {
            Log.e(TAG, value + "------------->3");
            if ("close".equals(value)) {
                MainActivity.this.finish();
            }
        }

        @JavascriptInterface
        public void setSelectImgMax(int max, int photosType) {
            // Forwards to the activity so the limit is stored in its field, where MyWebClient
            // reads selectImgMax.
            MainActivity.this.setSelectImgMax(max, photosType);
        }
    }

    /**
     * 自定义WebChromeClient
     */
    private class MyWebClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {

            // Held until onActivityResult answers it; returning true below tells the WebView that
            // the app will answer it.
            mValueCallback = filePathCallback;
            // Clamps the limit to at least 1, e.g. a page-supplied 0 or -3 becomes 1.
            selectImgMax = selectImgMax > 1 ? selectImgMax : 1;
            goToPhotos(selectImgMax);
            return true;
        }

        // 旧版WebView的文件选择回调
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // Older WebViews call these openFileChooser overloads by name instead of
            // onShowFileChooser; all of them end up here and allow one image.
            mUploadMessage = uploadMsg;
            selectImgMax = 1;
            goToPhotos(selectImgMax);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            // acceptType is ignored; the picker always asks for images.
            openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType,
                                    String capture) {
            openFileChooser(uploadMsg);
        }

        private void goToPhotos(int max) {
            // Generic content picker limited to openable images and wrapped in a chooser; its
            // result comes back under FILECHOOSER_RESULTCODE.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择照片"), FILECHOOSER_RESULTCODE);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }
}
