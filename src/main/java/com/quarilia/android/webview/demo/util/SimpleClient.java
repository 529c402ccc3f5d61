/*
 * Posts a parameter map as a UTF-8 URL-encoded form through one shared instance and returns the
 * response body decoded as UTF-8. Any IOException becomes an ExceptionThrow whose message starts
 * with the connection-failure text; this covers encoding, connecting, writing and reading. The
 * connection is disconnected in finally on every path.
 */
package com.quarilia.android.webview.demo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 简单的http客户端
 */
public class SimpleClient {
    private static final SimpleClient mInstance = new SimpleClient();

    public static SimpleClient getInstance() {
        return mInstance;
    }

    /**
     * 以表单(UTF-8)POST参数, 返回应答内容
     */
    public String doPost(String url, Map<String, Object> params) throws ExceptionThrow {
        StringBuilder form = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Pairs are joined with & in the map's iteration order, and a null value is sent
                // as the text null through String.valueOf; for example {a=1, b=x y} gives
                // a=1&b=x+y.
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is ten seconds and surfaces as an IOException, so a timeout also ends
            // as ExceptionThrow.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // This must run before getOutputStream; with output enabled, HttpURLConnection sends
            // the request as POST.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // An error status makes getInputStream throw an IOException, so non-2xx replies also
            // end as ExceptionThrow.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int len; (len = in.read(buf)) != -1; ) {
                body.write(buf, 0, len);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            throw new ExceptionThrow(ExceptionThrow.EXCE_TYPE_BLLERROR, ExceptionThrow.MSG_CONNECT_ERROR + ":" + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
