/*
 * The one HTTP client of the engine, on HttpURLConnection so it runs on Android too. Every request
 * carries a browser user agent, the referer it is given and the login cookie, and goes through
 * settings.proxy when that is set. api and appApi return the JSON reply; the site's risk-control
 * replies throw Errors.RiskControl and start a cool-down that cooling() reports. The cookie is kept
 * in a file so that a login survives a restart. The system property zenvilin.site, when set, sends
 * every request to that base instead of the URL's own scheme and host, keeping path and query.
 */
package com.zenvilin.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

/** 网络请求：统一 UA / Referer / Cookie / 代理，风控冷却。 */
public class Http {
    public static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";
    private static final String API_BASE = "https://api.bilibili.com";
    /** 风控冷却时长（毫秒），与 Subs 的冷却一致 */
    public static final long COOL_DOWN_MS = 180_000L;

    /** 下载进度回调；返回 false 表示取消 */
    public interface Progress {
        /**
         * done is the number of bytes written so far. total is the Content-Length, or -1 when none
         * is sent, which is why callers check total > 0.
         */
        boolean update(long done, long total);
    }

    private final Settings settings;
    private final File cookieFile;
    /**
     * Read once per instance. When it is empty, requests go to each URL unchanged.
     */
    private final String site = System.getProperty("zenvilin.site", "");
    /**
     * Kept volatile so a cookie set by setCookie on one thread reaches requests on other threads.
     */
    private volatile String cookie = "";
    /** 风控冷却截止时间（epoch 毫秒） */
    public volatile long coolDownUntil = 0;

    public Http(Settings settings, File cookieFile) {
        this.settings = settings;
        this.cookieFile = cookieFile;
        try {
            // A missing or unreadable file leaves the cookie empty, so requests go out without a
            // Cookie header.
            if (cookieFile.exists())
                cookie = new String(Files.readAllBytes(cookieFile.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {}
    }

    /**
     * Only reports the window. No request is held back here, so callers decide what to do.
     */
    public boolean cooling() { return System.currentTimeMillis() < coolDownUntil; }

    public void setCookie(String value) {
        // null is stored as empty. A failed write is ignored, leaving the new cookie in memory
        // only.
        cookie = value == null ? "" : value;
        try {
            Files.write(cookieFile.toPath(), cookie.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    public String cookieHeader() { return cookie; }

    /** 网页接口：path 拼到 api 域名上，完整 URL 原样使用；只有风控码会抛出，其余错误码由调用方看 data 判断 */
    public JSONObject api(String pathOrUrl, Map<String, String> params, String referer) {
        // Anything starting with http is taken as a full URL; any other path is appended to
        // API_BASE.
        String url = pathOrUrl.startsWith("http") ? pathOrUrl : API_BASE + pathOrUrl;
        return json(url + query(params), referer);
    }

    /** 移动端接口：code 非 0 抛 BiliError */
    public JSONObject appApi(String url, Map<String, String> params) {
        // Risk-control codes are already thrown inside json. Any other non-zero code becomes
        // BiliError, while a reply without code counts as 0.
        JSONObject o = json(url + query(params), null);
        if (o.optInt("code", 0) != 0) throw new Errors.BiliError(reason(o));
        return o;
    }

    /**
     * Network failures become BiliError and unparsable bodies become ParseError, so callers only
     * ever see the engine's unchecked types.
     */
    private JSONObject json(String url, String referer) {
        String text;
        try {
            text = getText(url, referer, false);
        } catch (IOException e) {
            throw new Errors.BiliError("网络请求失败：" + e.getMessage());
        }
        JSONObject o;
        try {
            o = new JSONObject(text);
        } catch (Exception e) {
            throw new Errors.ParseError("接口回复无法解析");
        }
        int code = o.optInt("code", 0);
        // These three codes count as risk control and start the cool-down, for api and appApi
        // alike.
        if (code == -352 || code == -412 || code == -799) throw riskControl(reason(o));
        return o;
    }

    private static String reason(JSONObject o) {
        // For example, message x with code -400 gives x（-400）; missing fields give empty text and
        // 0.
        return o.optString("message", "") + "（" + o.optInt("code", 0) + "）";
    }

    private Errors.RiskControl riskControl(String message) {
        // Each risk-control reply moves the deadline to now plus three minutes, replacing any
        // earlier deadline.
        coolDownUntil = System.currentTimeMillis() + COOL_DOWN_MS;
        return new Errors.RiskControl(message);
    }

    /** GET 取文本；html 为 true 时按网页请求（Accept: text/html） */
    public String getText(String url, String referer, boolean html) throws IOException {
        HttpURLConnection c = open(url, referer);
        c.setRequestProperty("Accept", html ? "text/html,application/xhtml+xml" : "application/json, text/plain, */*");
        // body throws before any read on 412 or on any status of 400 and above. disconnect runs in
        // every case.
        try (InputStream in = body(c)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /**
     * 下载到 dest：先写 dest.part，完成后改名，所以取消或出错时最终文件名下不留残缺文件。
     * progress 返回 false 时停止并抛 CancellationException。
     */
    public void download(String url, String referer, File dest, Progress progress) throws IOException {
        // The .part file sits beside dest, so the final rename stays within one folder.
        File part = new File(dest.getPath() + ".part");
        if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
        HttpURLConnection c = open(url, referer);
        boolean ok = false;
        try (InputStream in = body(c); OutputStream out = new FileOutputStream(part)) {
            long total = c.getContentLengthLong(), done = 0;
            byte[] buf = new byte[65536];
            int n;
            // Loops until read returns -1 at end of stream. The callback runs after each chunk of
            // up to 64 KiB.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (!progress.update(done, total)) throw new CancellationException("已取消");
            }
            // Set only after the whole body is written, so finally deletes the .part on any
            // exception, cancellation included.
            ok = true;
        } finally {
            c.disconnect();
            if (!ok) part.delete();
        }
        // A failed rename also removes the .part and throws IOException, which Engine.runVideo may
        // retry with the backup URL.
        if (!part.renameTo(dest)) {
            part.delete();
            throw new IOException("无法写入文件：" + dest);
        }
    }

    private HttpURLConnection open(String url, String referer) throws IOException {
        URL u = new URL(url);
        if (!site.isEmpty()) u = new URL(site + u.getFile());
        HttpURLConnection c = (HttpURLConnection) u.openConnection(proxy());
        // The timeouts are 15 s to connect and 30 s between reads. Referer is left out when null
        // or empty, which is the case for appApi.
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", UA);
        if (referer != null && !referer.isEmpty()) c.setRequestProperty("Referer", referer);
        if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
        return c;
    }

    private InputStream body(HttpURLConnection c) throws IOException {
        int status = c.getResponseCode();
        // HTTP 412 is treated as risk control and starts the cool-down; any other 4xx or 5xx
        // becomes a plain IOException.
        if (status == 412) throw riskControl("请求被拦截（HTTP 412）");
        if (status >= 400) throw new IOException("HTTP " + status);
        return c.getInputStream();
    }

    /** settings.proxy：host:port、http://host:port 或 socks5://host:port；空则直连 */
    private Proxy proxy() {
        String p = settings.proxy == null ? "" : settings.proxy.trim();
        if (p.isEmpty()) return Proxy.NO_PROXY;
        Proxy.Type type = p.startsWith("socks") ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
        int scheme = p.indexOf("://");
        if (scheme >= 0) p = p.substring(scheme + 3);
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        int colon = p.lastIndexOf(':');
        if (colon < 0) return Proxy.NO_PROXY;
        return new Proxy(type, new InetSocketAddress(p.substring(0, colon),
                Integer.parseInt(p.substring(colon + 1))));
    }

    /**
     * Empty params give an empty string. Otherwise the first pair gets ? and the rest get &, each
     * key and value URL-encoded as UTF-8 in the map's order; a=1 and b=x y give ?a=1&b=x+y.
     */
    static String query(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sb.length() == 0 ? '?' : '&');
            try {
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException ex) { throw new IllegalStateException(ex); }
        }
        return sb.toString();
    }

    /**
     * Reads the whole stream into memory. The caller closes the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
