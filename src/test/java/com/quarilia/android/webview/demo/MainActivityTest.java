/*
 * Robolectric tests that start MainActivity and check its WebView settings, link routing,
 * JavaScript bridge, back handling, photo picking and startup update check. The update check
 * reaches a real local HttpServer on the port taken from the update_ip string; usually this is
 * UpdateServer, serving one release and its APK. setUp makes AsyncTask work run synchronously, so
 * the check has finished when start() returns and ShadowDialog can be read. tearDown stops the
 * server the field last held and deletes the temporary APK.
 */
package com.quarilia.android.webview.demo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Known bytes, so the downloaded file can be compared byte for byte with what the server sent.
     */
    private static final byte[] APK = "PK-new-release".getBytes(StandardCharsets.UTF_8);
    private String home;
    private int port;
    private File apk;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // 启动时的升级检测同步执行, 结果在主线程空闲时送达
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        home = RuntimeEnvironment.getApplication().getString(R.string.web_url);
        String ip = RuntimeEnvironment.getApplication().getString(R.string.update_ip);
        // The port is whatever follows the first colon, so host:8089 gives 8089; a value without a
        // colon would be parsed whole.
        port = Integer.parseInt(ip.substring(ip.indexOf(':') + 1));
        apk = File.createTempFile("atrade", ".apk");
        Files.write(apk.toPath(), APK);
        // UpdateServer builds the download path from this modification date, so fixing it makes
        // the expected file-name prefix predictable.
        apk.setLastModified(new SimpleDateFormat("yyyyMMdd HH").parse("20261201 12").getTime());
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) returns without waiting for open exchanges, which frees the port for the
            // next test.
            server.stop(0);
        }
        apk.delete();
    }

    private static MainActivity start() {
        // setup() drives create, start, resume and visible, so the startup update check has
        // already run when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    @Test
    public void startLoadsSiteWithBridge() {
        MainActivity activity = start();
        assertSame(RuntimeEnvironment.getApplication(), ATradeApp.getInstance());
        WebSettings settings = ((WebView) activity.findViewById(R.id.webview)).getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertEquals("utf-8", settings.getDefaultTextEncodingName());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertNotNull(web(activity).getJavascriptInterface("quariliaApp"));
        assertEquals(home, web(activity).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog()); // 升级服务器连不上: 无提示框
    }

    @Test
    public void welcomeImageHiddenWhenPageFinished() {
        MainActivity activity = start();
        View welcome = activity.findViewById(R.id.iv_welcome);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        // onPageFinished is called directly on the shadow's client, because no page actually loads
        // under Robolectric.
        web(activity).getWebViewClient().onPageFinished(activity.findViewById(R.id.webview), home);
        assertEquals(View.GONE, welcome.getVisibility());
    }

    @Test
    public void linksRoutedByScheme() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        for (String url : new String[]{"newtab:https://example.com/a", "tel:10086"}) {
            web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, url);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + url.replace("newtab:", ""), intent.getAction() + " " + intent.getDataString());
        }
        // A URL on the home site starts no activity and loads in the WebView instead.
        web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, home + "?page=2");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(home + "?page=2", web(activity).getLastLoadedUrl());
    }

    @Test
    public void bridgeFireClosesOnlyOnClose() throws Exception {
        for (int args = 1; args <= 3; args++) {
            for (String value : new String[]{"login", "close"}) {
                // A fresh activity is needed each round, because a close call leaves the previous
                // one finishing.
                MainActivity activity = start();
                Object bridge = web(activity).getJavascriptInterface("quariliaApp");
                // fire is looked up with one, two or three String parameters, so each overload is
                // exercised; Arrays.copyOf cuts the type and argument arrays to the same count.
                Method fire = bridge.getClass().getMethod("fire", Arrays.copyOf(new Class<?>[]{String.class, String.class, String.class}, args));
                fire.setAccessible(true);
                fire.invoke(bridge, Arrays.copyOf(new Object[]{value, "biz", "9.9"}, args));
                // The message, for example close2, names the failing value and argument count.
                assertEquals(value + args, "close".equals(value), activity.isFinishing());
            }
        }
    }

    @Test
    public void backGoesBackUntilHome() {
        MainActivity activity = start();
        web(activity).pushEntryToHistory(home);
        web(activity).pushEntryToHistory(home + "?page=2");
        // With two entries and the current page not home, back calls goBack once instead of
        // finishing.
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed(); // 已无历史
        assertTrue(activity.isFinishing());

        MainActivity atHome = start(); // 有历史但在首页
        web(atHome).pushEntryToHistory(home + "?page=2");
        // Home is pushed last, so it is the current entry.
        web(atHome).pushEntryToHistory(home);
        atHome.onBackPressed();
        assertEquals(0, web(atHome).getGoBackInvocations());
        assertTrue(atHome.isFinishing());
    }

    @Test
    public void fileInputPicksPhoto() {
        MainActivity activity = start();
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        Uri photo = Uri.parse("content://media/external/images/1");
        // The OK pass runs first. The cancelled pass then expects null while picked still holds
        // the photo, which proves the callback is called with null rather than skipped.
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            web(activity).getWebChromeClient().onShowFileChooser(activity.findViewById(R.id.webview), picked::set, null);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(MainActivity.FILECHOOSER_RESULTCODE, started.requestCode);
            assertEquals("选择照片", started.intent.getStringExtra(Intent.EXTRA_TITLE));
            Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
            assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
            // The result intent carries the photo in both passes; only the result code decides
            // whether it is passed on.
            shadowOf(activity).receiveResult(started.intent, resultCode, new Intent().setData(photo));
            assertArrayEquals(resultCode == Activity.RESULT_OK ? new Uri[]{photo} : null, picked.get());
        }
    }

    private Dialog startWithRelease(String version, String force) throws Exception {
        // The remark mixes full-width punctuation, letters and space, a line break and an HTML
        // tag, so the cleanup the dialog applies is exercised.
        server = UpdateServer.start(port, version, apk, "【新版】！修复\n『行情』<b>ＡＢＣ</b>　1", force);
        start();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void olderVersionGetsUpdateDialog() throws Exception {
        Dialog dialog = startWithRelease("1.1", "0");
        StringBuilder texts = new StringBuilder();
        for (int id : new int[]{R.id.title, R.id.txtCurrentVersionVal, R.id.txtNewVersionVal, R.id.txtReleaseDateVal,
                R.id.txtNewVersionFeatureVal, R.id.positiveButton, R.id.negativeButton}) {
            // The texts are joined with |, so one assertion covers the title, the versions, the
            // release date, the remark and both button labels.
            texts.append(((TextView) dialog.findViewById(id)).getText()).append('|');
        }
        // Current version 1.0 against release 1.1 shows the dialog. In the expected remark, the
        // square brackets, exclamation mark, letters and space are turned to ASCII, and the corner
        // brackets, line break and tags are dropped.
        assertEquals("更新提示|1.0|1.1|20261201|[新版]!修复行情ABC 1|立即升级|稍后升级|", texts.toString());
        assertTrue(dialog.isShowing());
        // The later button closes the dialog.
        dialog.findViewById(R.id.negativeButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateHasNoLaterButton() throws Exception {
        // force 1 hides the later button, leaving only the upgrade choice.
        assertEquals(View.GONE, startWithRelease("1.1", "1").findViewById(R.id.negativeButton).getVisibility());
    }

    @Test
    public void noDialogWithoutNewerRelease() throws Exception {
        // A release of 1.0 equals the current version, so the server sends an empty data object
        // and no dialog appears.
        assertNull(startWithRelease("1.0", "0"));
    }

    @Test
    public void noDialogOnUnexpectedOrFailedReply() throws Exception {
        // The replies are non-JSON text, a body without code or success, and an explicit failure;
        // none of them may show a dialog.
        for (String reply : new String[]{"<html>502</html>", "{\"data\":{}}", "{\"code\":400,\"success\":false}"}) {
            // A new server is created each round on the same port and stopped right after start(),
            // which frees the port for the next round.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", ex -> {
                // A length of 0 tells HttpServer to send a chunked body of any length.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(reply.getBytes(StandardCharsets.UTF_8));
                ex.close();
            });
            server.start();
            start();
            server.stop(0);
            assertNull(reply, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void upgradeNowDownloadsAndInstalls() throws Exception {
        server = UpdateServer.start(port, "1.1", apk, "更新", "1");
        MainActivity activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // Choosing upgrade finishes the activity at once, before the download result is delivered.
        assertTrue(activity.isFinishing());
        // Idling the main looper delivers onPostExecute, which starts the installer.
        shadowOf(Looper.getMainLooper()).idle();
        // The install intent is started from the application context, so it is read from the
        // application's shadow and not the activity's.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", install.getAction() + " " + install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        File downloaded = new File(install.getData().getPath());
        // The name is the last URL segment, which UpdateServer builds from the APK's date, an
        // underscore and the temp file name.
        assertEquals("20261201_" + apk.getName(), downloaded.getName());
        assertArrayEquals(APK, Files.readAllBytes(downloaded.toPath()));
    }
}
