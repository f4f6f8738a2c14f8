/*
 * The app's local HTTP server, on a plain ServerSocket so it runs on Android too (no
 * com.sun.net.httpserver). It serves the page's files from webDir (index.html at /) and a JSON API
 * under /api/ that drives the Engine: settings, log, tasks, recognising a pasted link, queueing,
 * scanning a creator, subscriptions, QR login and the lists to download from. Each connection is
 * one request, answered with Connection: close. start binds host:port, or a free port when that
 * one is taken, and port holds the port really bound.
 */
package com.zenvilin.engine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/** 本地 HTTP 服务：静态页面 + /api/ JSON 接口。 */
public class Server {
    /** 实际绑定的端口 */
    public int port;
    private final Engine engine;
    private final File webDir;
    /**
     * Set by start, read by acceptLoop and closed by stop.
     */
    private ServerSocket socket;
    /**
     * Each accepted connection runs on a daemon thread from this cached pool. stop interrupts them
     * with shutdownNow.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "zenvilin-http");
        t.setDaemon(true);
        return t;
    });

    public Server(Engine engine, File webDir) {
        this.engine = engine;
        this.webDir = webDir;
    }

    /**
     * If the port is taken, the BindException leads to binding port 0 and the system picks a free
     * one. port then holds the number getLocalPort reports, which is also logged. Accepting runs
     * on its own daemon thread, so start returns at once.
     */
    public void start(int port, String host) throws IOException {
        InetAddress addr = InetAddress.getByName(host);
        try {
            socket = new ServerSocket(port, 50, addr);
        } catch (BindException e) {
            socket = new ServerSocket(0, 50, addr);
        }
        this.port = socket.getLocalPort();
        Thread accept = new Thread(this::acceptLoop, "zenvilin-server");
        accept.setDaemon(true);
        accept.start();
        engine.log("本地服务 http://" + host + ":" + this.port + "/");
    }

    /**
     * Closing the socket makes the blocked accept throw. acceptLoop then sees the socket closed
     * and returns, ending the accept thread.
     */
    public void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {}
        pool.shutdownNow();
    }

    /**
     * An IOException while the socket is still open is ignored and the loop goes on; only close
     * ends it.
     */
    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    // ================= HTTP =================

    private void serve(Socket s) {
        // Handles exactly one request per connection. The try-with-resources owns the socket and
        // closes it when done, matching the Connection: close in the reply.
        try (Socket c = s) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String requestLine = line(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            // parts[0] is the method and parts[1] the request target; the HTTP version is ignored.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) return;
            int length = 0;
            // Headers are read up to the blank line. Only Content-Length is used, and without it
            // the body is taken as empty.
            for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
                    length = Integer.parseInt(h.substring(colon + 1).trim());
            }
            byte[] body = new byte[length];
            // read may return fewer bytes than asked, so the loop runs until length bytes arrive
            // or the stream ends.
            for (int off = 0, n; off < length && (n = in.read(body, off, length - off)) > 0; ) off += n;
            String target = parts[1];
            int q = target.indexOf('?');
            // The query string is split off before the path is percent-decoded, and parseQuery
            // decodes each pair only after splitting. So an encoded & inside a value stays in that
            // value.
            String path = URLDecoder.decode(q >= 0 ? target.substring(0, q) : target, "UTF-8");
            Map<String, String> query = parseQuery(q >= 0 ? target.substring(q + 1) : "");
            Reply r;
            if (path.startsWith("/api/")) {
                r = api(parts[0], path, query, new String(body, StandardCharsets.UTF_8));
            } else {
                r = file(path);
            }
            // Every exception, from parsing to writing, is swallowed; the socket is still closed.
            write(c.getOutputStream(), r);
        } catch (Exception ignored) {}
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JSONObject o) {
            return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads bytes up to LF, dropping every CR, and turns each byte into one char, so bytes above
     * 127 are not UTF-8 decoded. Returns null only at end of stream with nothing read. A blank
     * line gives an empty string, which ends the header loop.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') if (b != '\r') sb.append((char) b);
        return b < 0 && sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Pairs without = or with an empty name are dropped, and a repeated key keeps its last value,
     * so a=1&a=2&=x gives {a=2}. An empty string gives an empty map.
     */
    private static Map<String, String> parseQuery(String q) throws IOException {
        Map<String, String> out = new HashMap<>();
        for (String p : q.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static void write(OutputStream out, Reply r) throws IOException {
        // Any status under 400 gets the reason OK and every other status gets Error.
        // Content-Length is the body's byte length, and no-store keeps the browser from caching
        // pages or API replies.
        String head = "HTTP/1.1 " + r.status + (r.status < 400 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + r.type + "\r\n"
                + "Content-Length: " + r.body.length + "\r\n"
                + "Cache-Control: no-store\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(r.body);
        out.flush();
    }

    private Reply file(String path) throws IOException {
        if (path.equals("/")) path = "/index.html";
        // The canonical path must start with webDir's canonical path plus a separator. A target
        // with .. that climbs out of webDir therefore gets 404, as do folders and missing files.
        File f = new File(webDir, path.substring(1));
        String root = webDir.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(root) || !f.isFile())
            return new Reply(404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
        return new Reply(200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
    }

    static String contentType(String name) {
        // Takes the text after the last dot, lower-cased. A name with no dot is used whole and
        // falls to the default, e.g. README gives application/octet-stream.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html": return "text/html; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "ico": return "image/x-icon";
            default: return "application/octet-stream";
        }
    }

    // ================= API =================

    private Reply api(String method, String path, Map<String, String> query, String body) {
        try {
            // An empty body becomes an empty object, so routes can call optString on anything. A
            // body that is not JSON throws and ends in a 500.
            JSONObject in = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject out = route(method, path, query, in);
            // route returns null for an unknown path, which gives 404.
            if (out == null) return Reply.json(404, new JSONObject().put("error", "未知接口：" + path));
            return Reply.json(200, out);
        } catch (Errors.NotFound | Errors.BiliError | Errors.RiskControl | Errors.ParseError e) {
            return Reply.json(400, new JSONObject().put("error", String.valueOf(e.getMessage())));
        } catch (Exception e) {
            engine.log("接口出错 " + path + "：" + e);
            return Reply.json(500, new JSONObject().put("error", String.valueOf(e.getMessage())));
        }
    }

    private JSONObject route(String method, String path, Map<String, String> q, JSONObject in) {
        // Only /api/settings and /api/scan look at the method. Every other path acts the same for
        // GET and POST, reading the query or the body as it needs.
        boolean post = "POST".equals(method);
        switch (path) {
            case "/api/settings":
                if (post) {
                    // merge runs before saveSettings, which normalizes, so the reply already shows
                    // the normalized settings.
                    engine.settings.merge(in);
                    engine.saveSettings();
                }
                return new JSONObject().put("settings", engine.settings.toJson())
                        .put("qualities", Settings.qualityList())
                        .put("hints", new JSONArray(Settings.variableHints()));
            case "/api/log":
                return new JSONObject().put("lines", new JSONArray(engine.recentLog()));
            case "/api/tasks":
                return new JSONObject().put("tasks", engine.tasksJson());
            case "/api/tasks/cancel":
                return new JSONObject().put("ok", engine.cancel(in.optString("id")));
            case "/api/resolve":
                return resolve(in.optString("input"));
            case "/api/queue":
                return queue(in);
            case "/api/row":
                // Looks up one video, given as a link or an id, and returns it as a single row in
                // Scanner's item format.
                return Scanner.Job.items(Collections.singletonList(engine.api.videoInSeason(video(q.get("id"))))).getJSONObject(0);
            case "/api/scan":
                // POST starts a scan of the UID in mid with the listed kinds. GET reads a job by
                // id, and an unknown id gives ParseError and so 400.
                if (post) return engine.scanner.start(uid(in.optString("mid")), strings(in.optJSONArray("kinds"))).toJson();
                return job(q.get("id")).toJson();
            case "/api/scan/cancel":
                engine.scanner.cancel(in.optString("id"));
                return job(in.optString("id")).toJson();
            case "/api/subs":
                return engine.subs.snapshot();
            case "/api/subs/config":
                return engine.subs.setConfig(in);
            case "/api/subs/upsert":
                // A non-empty mid is reduced to the bare UID first, so a space link works too.
                // Unrecognised input throws ParseError.
                if (!in.optString("mid").isEmpty()) in.put("mid", uid(in.optString("mid")));
                return engine.subs.upsert(in);
            case "/api/subs/delete":
                return new JSONObject().put("ok", engine.subs.delete(in.optString("id"))).put("state", engine.subs.snapshot());
            case "/api/login/qr":
                // Replies with the login URL, the key that /api/login/poll takes, and the same URL
                // drawn as an SVG QR code.
                Api.QrCode qr = engine.api.qrGenerate();
                return new JSONObject().put("url", qr.url).put("key", qr.key).put("svg", qrSvg(qr.url));
            case "/api/login/poll":
                return engine.api.qrPoll(q.getOrDefault("key", ""), engine.http);
            case "/api/nav":
                return engine.api.nav();
            case "/api/fav":
                // page defaults to 1. A page that is not a number throws NumberFormatException,
                // which api answers with 500. has_more is api.hasMore as read after favItems
                // returns.
                List<Api.SpaceItem> fav = engine.api.favItems(q.getOrDefault("id", ""), Integer.parseInt(q.getOrDefault("page", "1")));
                return rows(fav).put("has_more", engine.api.hasMore);
            case "/api/toview":
                return rows(engine.api.toview());
            case "/api/bangumi":
                return rows(engine.api.seasonEpisodes(q.getOrDefault("id", "")));
            case "/api/subs/check":
                return new JSONObject().put("result", engine.subs.checkNow(in.optString("id"))).put("state", engine.subs.snapshot());
            default:
                return null;
        }
    }

    // ================= 下载：识别与排队 =================

    private static final Pattern[] PATTERNS = {
            Pattern.compile("(BV[0-9A-Za-z]{10})"),
            Pattern.compile("(?i)\\b(av\\d+)"),
            Pattern.compile("(?i)(?:[?&]fid=|\\bml)(\\d+)"),
            Pattern.compile("(?i)(toview|watchlater|稍后再看)"),
            Pattern.compile("(?i)\\bss(\\d+)"),
            Pattern.compile("(?i)\\b(ep\\d+)"),
            Pattern.compile("(?i)\\bcv(\\d+)"),
            Pattern.compile("/opus/(\\d+)"),
            Pattern.compile("(?:t\\.bilibili\\.com/|/dynamic/)(\\d+)"),
            Pattern.compile("space\\.bilibili\\.com/(\\d+)"),
            Pattern.compile("^(?:(?i)uid:?)?\\s*(\\d+)$"),
    };
    /**
     * KINDS[i] is the kind for PATTERNS[i], so both arrays must keep the same length and order.
     * Order matters too, because recognize returns the first pattern that matches; a BV link is
     * tried before the space and bare-number patterns.
     */
    private static final String[] KINDS = {
            "video", "video", "fav", "toview", "bangumi", "bangumi", "article", "opus", "dynamic", "space", "space"};

    /** 识别输入：返回 {kind, id}，不认识时返回 null */
    public static String[] recognize(String input) {
        // Each pattern is tried with find in array order, and the first hit wins. uid:123 matches
        // only the last pattern and gives {space, 123}, and a link with ?fid=5 gives {fav, 5}.
        // Null or blank input gives null.
        String s = input == null ? "" : input.trim();
        if (s.isEmpty()) return null;
        for (int i = 0; i < PATTERNS.length; i++) {
            Matcher m = PATTERNS[i].matcher(s);
            if (m.find()) {
                String id = m.group(1);
                // Case-insensitive patterns can capture capitals, so AV170001 becomes av170001,
                // and EP likewise becomes ep.
                if (id.startsWith("AV")) id = "av" + id.substring(2);
                if (id.startsWith("EP")) id = "ep" + id.substring(2);
                return new String[]{KINDS[i], id};
            }
        }
        return null;
    }

    /**
     * Unrecognised input throws ParseError, answered with 400. A video also gets its pages, season
     * entries and the default choices from settings. Opus, dynamic and article get title, author,
     * date and image count, and any other kind returns only kind and id.
     */
    private JSONObject resolve(String input) {
        String[] r = recognize(input);
        if (r == null) {
            throw new Errors.ParseError(input.trim().isEmpty() ? "请输入链接或 ID" : "无法识别的链接或 ID：" + input.trim());
        }
        JSONObject out = new JSONObject().put("kind", r[0]).put("id", r[1]);
        if ("video".equals(r[0])) {
            Api.VideoInfo v = engine.api.video(r[1]);
            JSONArray pages = new JSONArray();
            for (Api.Page p : v.pages) {
                pages.put(new JSONObject().put("index", p.index).put("part", p.part).put("duration", p.duration));
            }
            JSONArray season = new JSONArray();
            for (Api.SeasonEp e : v.season) {
                season.put(new JSONObject().put("ident", e.bvid).put("title", e.title).put("duration", e.duration));
            }
            out.put("bvid", v.bvid).put("title", v.title).put("author", v.ownerName).put("date", v.pubdate)
                    .put("pages", pages).put("season_title", v.seasonTitle).put("season", season)
                    .put("all_pages", engine.settings.defaultAllPages)
                    .put("season_all", engine.settings.defaultSeasonAll);
        } else if ("opus".equals(r[0]) || "dynamic".equals(r[0]) || "article".equals(r[0])) {
            Api.OpusInfo o = engine.opusInfo(r[0], r[1]);
            out.put("ident", o.ident).put("title", o.title).put("author", o.author).put("date", o.pubdate)
                    .put("count", o.images.size());
        }
        return out;
    }

    /** 视频链接或 ID → BV 号 / av 号 */
    private static String video(String input) {
        // Accepts only input recognised as a video, such as a BV link or an av number; anything
        // else throws ParseError.
        String[] r = recognize(input);
        if (r == null || !"video".equals(r[0])) throw new Errors.ParseError("请输入视频链接或 BV / av 号");
        return r[1];
    }

    /** UID 或空间链接 → UID */
    private static String uid(String input) {
        // Accepts a bare number, uid:123 or a space link. Input recognised as another kind, such
        // as a BV link, throws ParseError.
        String[] r = recognize(input);
        if (r == null || !"space".equals(r[0])) throw new Errors.ParseError("请输入 UID 或空间链接");
        return r[1];
    }

    private Scanner.Job job(String id) {
        // An unknown id throws ParseError, so the page gets 400.
        Scanner.Job j = engine.scanner.get(id);
        if (j == null) throw new Errors.ParseError("检索任务不存在");
        return j;
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private static JSONObject rows(List<Api.SpaceItem> items) {
        return new JSONObject().put("items", Scanner.Job.items(items));
    }

    /** 登录二维码画成 SVG，每个黑色模块一个 1×1 方格 */
    static String qrSvg(String text) {
        BitMatrix m;
        try {
            // Width and height of 0 let the encoder use its smallest size, so each matrix cell is
            // one module.
            m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        } catch (WriterException e) {
            throw new Errors.ParseError("二维码生成失败：" + e.getMessage());
        }
        // The viewBox is in module units, so the page can scale the SVG to any size. crispEdges
        // avoids anti-aliased seams between squares.
        StringBuilder sb = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ")
                .append(m.getWidth()).append(' ').append(m.getHeight())
                .append("\" shape-rendering=\"crispEdges\"><rect width=\"100%\" height=\"100%\" fill=\"#fff\"/><path d=\"");
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // Each dark cell adds a unit square to the one path, e.g. the cell (3,5) adds
                // M3,5h1v1h-1z.
                if (m.get(x, y)) sb.append('M').append(x).append(',').append(y).append("h1v1h-1z");
            }
        }
        return sb.append("\"/></svg>").toString();
    }

    /** 排队：videos [{ident,title,all_pages,dir}]，opus [{ident,sub_kind,title,dir}] */
    private JSONObject queue(JSONObject in) {
        // Entries that are not objects are skipped. Each valid one is queued at once and its id
        // collected, so queued equals the number of ids. all_pages falls back to
        // settings.defaultAllPages and sub_kind to opus, and a missing dir becomes empty, which
        // Engine replaces with the default folder.
        List<String> ids = new ArrayList<>();
        JSONArray videos = in.optJSONArray("videos");
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject o = videos.optJSONObject(i);
            if (o == null) continue;
            Engine.VideoSpec spec = new Engine.VideoSpec();
            spec.ident = o.optString("ident");
            spec.title = o.optString("title");
            spec.dir = o.optString("dir");
            spec.allPages = o.optBoolean("all_pages", engine.settings.defaultAllPages);
            ids.add(engine.addVideo(spec).id);
        }
        JSONArray opus = in.optJSONArray("opus");
        for (int i = 0; opus != null && i < opus.length(); i++) {
            JSONObject o = opus.optJSONObject(i);
            if (o == null) continue;
            Engine.OpusSpec spec = new Engine.OpusSpec();
            spec.ident = o.optString("ident");
            spec.subKind = o.optString("sub_kind", "opus");
            spec.title = o.optString("title");
            spec.dir = o.optString("dir");
            ids.add(engine.addOpus(spec).id);
        }
        return new JSONObject().put("queued", ids.size()).put("tasks", new JSONArray(ids));
    }
}
