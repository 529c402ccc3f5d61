/*
 * 升级服务器的替代品(stubs/): 真正的升级服务器无法获得, 这里用JDK自带的HttpServer做App用到的两个接口.
 * 给定一个发布版本(版本号、APK文件、更新说明、是否强制)和端口:
 *   POST /admin/controller/upgrade/ajaxGetFile (tp, ver): 返回{code, success, data}, ver比发布版本旧时data为
 *        发布信息(version, file, remark, force), 否则为空对象; 没有ver时success为false
 *   GET  /upload/<APK日期yyyyMMdd>_<APK文件名>: APK文件本身
 * 手动运行: java stubs/UpdateServer.java 8089 1.1 app.apk "更新说明" 0
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], new File(args[2]), args[3], args[4]);
        System.out.println("UpdateServer listening on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, String version, File apk, String remark, String force) throws IOException {
        String path = "/upload/" + new SimpleDateFormat("yyyyMMdd").format(new Date(apk.lastModified())) + "_" + apk.getName();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/admin/controller/upgrade/ajaxGetFile", ex -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String ver = form.get("ver");
            String data = "{}";
            if (ver != null && isOlder(ver, version)) {
                data = "{\"version\":" + quote(version) + ",\"file\":" + quote("http://" + ex.getRequestHeaders().getFirst("Host") + path)
                        + ",\"remark\":" + quote(remark) + ",\"force\":" + quote(force) + "}";
            }
            String json = "{\"code\":" + (ver == null ? 400 : 200) + ",\"success\":" + (ver != null) + ",\"data\":" + data + "}";
            send(ex, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(path, ex -> send(ex, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath())));
        server.start();
        return server;
    }

    // 按点分的数字逐段比较, 缺的段当作0
    private static boolean isOlder(String ver, String release) {
        String[] a = ver.split("\\."), b = release.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0, y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
