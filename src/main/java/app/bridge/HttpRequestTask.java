/*
 * Performs one HTTP request off the UI thread over a non-VPN network and answers a Flutter
 * method-channel Result with a map. run() takes the activity's tracked network or asks the
 * connectivity service, polling briefly, and opens the connection through that Network so the
 * socket is bound to it. It sends the headers and an optional body, reads the response text
 * (gunzipping when the server says so), and records status, body, date and three X-* headers.
 * Every outcome, errors included, ends as one map handed to a DelayedTask on the UI thread.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;

import com.weltaza.app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import dispatch.DelayedTask;
import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class HttpRequestTask implements Runnable {
    public final MainActivity activity;
    public final Result callback;
    public final String method;
    /**
     * Keys and values are cast to String when applied; any other type throws and is reported as an
     * error result.
     */
    public final Map headers;
    public final String url;
    public final String body;

    public HttpRequestTask(MainActivity activity, String method, String url, Map headers, String body, Result cb) {
        this.activity = activity;
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.callback = cb;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String method = this.method;
        String url = this.url;
        Map headers = this.headers;
        String body = this.body;
        Result cb = this.callback;

        // Always delivered at the end. The no-network and exception paths set status 0, an empty
        // body and an error, while only success adds date and headers.
        Map result = new HashMap();
        HttpURLConnection connection = null;
        // The label lets the no-network case leave early with break while still running finally
        // and the reply below.
        request:
        try {
            // 輪詢等待底層（非 VPN）網路至多1.5秒。
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService("connectivity");
            Network underlying = activity.activeNetwork;
            if (underlying == null) {
                underlying = MainActivity.findDefaultNetwork(cm);
            }
            int waitMs = 0;
            // Polls every 100 ms; with waitMs starting at 0 the loop sleeps at most 15 times
            // before giving up.
            while (underlying == null && waitMs < 1500 /* 最多等1.5秒 */) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                    // 繼續等待
                }
                waitMs += 100;
                underlying = activity.activeNetwork;
                if (underlying == null) {
                    underlying = MainActivity.findDefaultNetwork(cm);
                }
            }
            if (underlying == null) {
                result.put("status", 0);
                result.put("body", "");
                result.put("error", "no non-vpn network");
                break request;
            }
            URL httpUrl = new URL(url);
            // Network.openConnection binds this connection to the chosen network instead of the
            // default route.
            connection = (HttpURLConnection) underlying.openConnection(httpUrl);
            // IP 位址主機（IPv6 字面值或 IPv4）：改用專用 SSLSocketFactory，主機名按系統預設規則驗證。
            if (connection instanceof HttpsURLConnection) {
                String host = httpUrl.getHost();
                boolean ipHost;
                if (host != null && host.length() != 0) {
                    // A bracketed host is an IPv6 literal.
                    if (StringsKt.startsWith(host, "[", false)) {
                        ipHost = true;
                    } else {
                        Pattern pattern = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");
                        ipHost = pattern.matcher(host).matches();
                    }
                } else {
                    ipHost = false;
                }
                if (ipHost) {
                    HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
                    httpsConn.setSSLSocketFactory(activity.cacheHolder.get());
                    httpsConn.setHostnameVerifier(new SystemHostnameVerifier());
                }
            }
            // Redirects are followed automatically; connecting may take up to 12 s and each read
            // up to 15 s.
            connection.setRequestMethod(method);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);

            for (Object item : headers.entrySet()) {
                Map.Entry header = (Map.Entry) item;
                connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
            }

            // A body is sent only when it is non-empty and the method is not GET; setDoOutput must
            // come before getOutputStream.
            if (body != null && body.length() != 0 && !method.equals("GET")) {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                try {
                    byte[] bytes = body.getBytes(Charsets.UTF_8);
                    outputStream.write(bytes);
                } catch (Throwable t) {
                    // closeFinally closes the stream without hiding the original exception, which
                    // is rethrown to the outer catch.
                    CloseableKt.closeFinally(outputStream, t);
                    throw t;
                }
                outputStream.close();
            }

            int status = connection.getResponseCode();
            // A status below 200 or from 400 up reads the error stream, which can be null and then
            // gives an empty body.
            InputStream stream = (200 > status || status >= 400) ? connection.getErrorStream() : connection.getInputStream();
            String encoding = connection.getHeaderField("Content-Encoding");
            // gzip 解碼（不分大小寫比對）
            if (stream != null && encoding != null && StringsKt.contains(encoding, "gzip", true)) {
                stream = new GZIPInputStream(stream);
            }
            String respBody;
            if (stream != null) {
                // The body is decoded as UTF-8 whatever charset the response declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192);
                try {
                    respBody = TextStreamsKt.readText(reader);
                } catch (Throwable t) {
                    CloseableKt.closeFinally(reader, t);
                    throw t;
                }
                reader.close();
            } else {
                respBody = "";
            }
            result.put("status", status);
            result.put("body", respBody);
            // 伺服器 Date header
            result.put("date", connection.getHeaderField("Date"));

            // 收集指定的 X-* 回應 headers（key 轉小寫，多值以 ", " 串接）
            Map hdrs = new HashMap();
            Map<String, List<String>> allHeaders = connection.getHeaderFields();
            // Each name is matched case-insensitively against every response key, so variants
            // merge: values [1] under X-Encrypted and [2] under x-encrypted become "1, 2" under
            // x-encrypted. Names with no values are left out.
            String[] xHeaderNames = new String[] { "X-Encrypted", "X-Content-Sha", "X-Key-Version" };
            for (String name : xHeaderNames) {
                Collection<Map.Entry<String, List<String>>> bucket = new ArrayList<>();
                for (Map.Entry<String, List<String>> entry : allHeaders.entrySet()) {
                    String key = entry.getKey();
                    // The null key holds the status line and is skipped.
                    if (key != null && StringsKt.equals(key, name, true)) {
                        bucket.add(entry);
                    }
                }
                Collection values = new ArrayList();
                for (Map.Entry<String, List<String>> entry : bucket) {
                    List<String> list = entry.getValue();
                    if (list == null) {
                        list = CollectionsKt.emptyList();
                    }
                    CollectionsKt.addAll(values, list);
                }
                List<String> vals = (List<String>) values;
                if (!vals.isEmpty()) {
                    String key = name.toLowerCase(Locale.ROOT);
                    // A limit of -1 means the joined string is never truncated.
                    hdrs.put(key, CollectionsKt.joinToString(vals, ", ", "", "", -1, "...", null));
                }
            }
            result.put("headers", hdrs);
        } catch (Throwable th) {
            // Timeouts, bad URLs, failed casts and every other Throwable become status 0 with the
            // message, or with toString when there is no message.
            result.put("status", 0);
            result.put("body", "");
            String msg = th.getMessage();
            if (msg == null) msg = th.toString();
            result.put("error", msg);
        } finally {
            if (connection != null) {
                try {
                    // Runs on every path once a connection exists.
                    connection.disconnect();
                } catch (Throwable dt) {
                    // 忽略 disconnect 異常
                }
            }
        }
        // 回調切回主線程
        activity.runOnUiThread(new DelayedTask(cb, 20, result));
    }
}
