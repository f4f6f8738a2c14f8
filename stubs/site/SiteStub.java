/*
 * STAND-IN of the video site, for trying and testing the app here, where the real site cannot be
 * reached. It is not part of the app. It answers every endpoint that com.zenvilin.engine.Api calls
 * from a catalogue file (re-read on every request, so works added to it show up at once) and from
 * the request, and serves the media files that the catalogue names with their real bytes. Point the
 * app at it with the system property zenvilin.site=http://127.0.0.1:PORT.
 *   - Paging by pn/ps (space archive, favourites) and by offset (opus feed), with count / has_more.
 *   - playurl gives an empty durl for a quality that a part has no single file of.
 *   - A creator with "risk": true is answered with the risk-control code -352.
 *   - Sign-in: generate makes a key whose link points here; opening it marks the key scanned, the
 *     next poll reports it scanned and confirms it, the poll after that returns the cookies. nav,
 *     favourites and to-view accept only a SESSDATA that this stand-in issued.
 * Start: java site.SiteStub CATALOGUE.json PORT (see README).
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteStub {
    private final File catalogue;
    private final HttpServer server;
    public final int port;
    private static final Map<Integer, String> QUALITY_NAMES = Map.of(120, "4K 超清", 116, "1080P 60帧",
            112, "1080P 高码率", 80, "1080P 高清", 74, "720P 60帧", 64, "720P 高清", 32, "480P 清晰", 16, "360P 流畅");
    /** QR key → state: new, scanned, confirmed, done */
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    private SiteStub(File catalogue, int port) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public static SiteStub start(File catalogue, int port) throws IOException {
        return new SiteStub(catalogue, port);
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        SiteStub s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("SITE STUB http://127.0.0.1:" + s.port + " catalogue=" + s.catalogue.getAbsolutePath());
    }

    // ================= plumbing =================

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JSONObject cat = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
            int slash = path.lastIndexOf("/stub/");
            if (slash >= 0) {
                File f = new File(media(cat), path.substring(slash + 6));
                if (f.isFile() && !path.contains("..")) send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                else send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/read/cv")) {
                article(ex, cat, path.substring(8));
            } else if (path.equals("/h5-app/passport/login/scan")) {
                keys.computeIfPresent(q.getOrDefault("qrcode_key", ""), (k, v) -> "new".equals(v) ? "scanned" : v);
                send(ex, 200, "text/html; charset=utf-8",
                        "<html><body><h3>已扫码，请回到应用</h3></body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                JSONObject reply = api(path, q, cat, ex.getRequestHeaders().getFirst("Cookie"));
                if (reply == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().put("code", 0).put("message", "0").put("data", data);
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("code", code).put("message", message);
    }

    /** The media folder: "media" of the catalogue, relative to the catalogue's folder unless absolute. */
    private File media(JSONObject cat) {
        File f = new File(cat.optString("media", "media"));
        return f.isAbsolute() ? f : new File(catalogue.getParentFile(), f.getPath());
    }

    private static String image(String file) { return "https://i0.hdslb.com/bfs/stub/" + file; }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optString(key).equals(value)) return o;
        }
        return null;
    }

    /** Entries of a catalogue list owned by mid, newest first. */
    private static List<JSONObject> byOwner(JSONObject cat, String list, String mid) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = cat.optJSONArray(list);
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.optString("owner").equals(mid)) out.add(o);
        }
        out.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("pubdate")).reversed());
        return out;
    }

    private static JSONObject row(JSONObject v) {
        return new JSONObject().put("bvid", v.getString("bvid")).put("title", v.optString("title"))
                .put("cover", image(v.optString("cover", "cover.png"))).put("duration", duration(v));
    }

    private static int duration(JSONObject v) {
        int sum = 0;
        JSONArray pages = v.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) sum += pages.getJSONObject(i).optInt("duration");
        return sum;
    }

    private List<JSONObject> videos(JSONObject cat, JSONArray bvids) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; bvids != null && i < bvids.length(); i++) {
            JSONObject v = find(cat.optJSONArray("videos"), "bvid", bvids.getString(i));
            if (v != null) out.add(v);
        }
        return out;
    }

    private boolean loggedIn(String cookie) {
        if (cookie == null) return false;
        for (String c : cookie.split(";\\s*")) {
            if (c.startsWith("SESSDATA=") && sessions.contains(c.substring(9))) return true;
        }
        return false;
    }

    // ================= endpoints =================

    private JSONObject api(String path, Map<String, String> q, JSONObject cat, String cookie) {
        switch (path) {
            case "/x/web-interface/view": return view(cat, q);
            case "/x/player/playurl": return playurl(cat, q);
            case "/x/polymer/web-dynamic/v1/opus/detail": return opus(cat, q.get("id"));
            case "/x/polymer/web-dynamic/v1/detail": return dynamic(cat, q.get("id"));
            case "/x/v2/space/archive": return archive(cat, q);
            case "/x/v2/space": return card(cat, q.get("vmid"));
            case "/x/polymer/web-dynamic/v1/opus/feed/space": return opusFeed(cat, q);
            case "/pgc/view/web/season": return bangumi(cat, q);
            case "/x/passport-login/web/qrcode/generate": return qrGenerate();
            case "/x/passport-login/web/qrcode/poll": return qrPoll(cat, q.getOrDefault("qrcode_key", ""));
            case "/x/web-interface/nav": return nav(cat, cookie);
            case "/x/v3/fav/resource/list": return fav(cat, q, cookie);
            case "/x/v2/history/toview": return toview(cat, cookie);
            default: return null;
        }
    }

    private JSONObject video(JSONObject cat, Map<String, String> q) {
        JSONArray all = cat.optJSONArray("videos");
        return q.containsKey("aid") ? find(all, "aid", q.get("aid")) : find(all, "bvid", q.getOrDefault("bvid", ""));
    }

    private JSONObject view(JSONObject cat, Map<String, String> q) {
        JSONObject v = video(cat, q);
        if (v == null) return error(-404, "啥都木有");
        JSONObject owner = find(cat.optJSONArray("creators"), "mid", v.optString("owner"));
        JSONArray pages = new JSONArray();
        JSONArray src = v.getJSONArray("pages");
        for (int i = 0; i < src.length(); i++) {
            JSONObject p = src.getJSONObject(i);
            pages.put(new JSONObject().put("page", i + 1).put("cid", p.getLong("cid"))
                    .put("part", p.optString("part")).put("duration", p.optInt("duration")));
        }
        JSONObject data = new JSONObject().put("bvid", v.getString("bvid")).put("aid", v.optLong("aid"))
                .put("title", v.optString("title")).put("desc", v.optString("desc"))
                .put("pic", image(v.optString("cover", "cover.png"))).put("pubdate", v.optLong("pubdate"))
                .put("owner", new JSONObject().put("mid", v.optString("owner"))
                        .put("name", owner == null ? "" : owner.optString("name")))
                .put("pages", pages).put("cid", src.getJSONObject(0).getLong("cid")).put("duration", duration(v));
        JSONObject season = find(cat.optJSONArray("seasons"), "id", v.optString("season", "-"));
        if (season != null) {
            JSONArray eps = new JSONArray();
            for (JSONObject e : videos(cat, season.getJSONArray("videos"))) {
                JSONObject first = e.getJSONArray("pages").getJSONObject(0);
                eps.put(new JSONObject().put("bvid", e.getString("bvid")).put("title", e.optString("title"))
                        .put("cid", first.getLong("cid"))
                        .put("page", new JSONObject().put("page", 1).put("duration", first.optInt("duration"))));
            }
            data.put("ugc_season", new JSONObject().put("title", season.optString("title"))
                    .put("sections", new JSONArray().put(new JSONObject().put("episodes", eps))));
        }
        return ok(data);
    }

    private JSONObject playurl(JSONObject cat, Map<String, String> q) {
        JSONObject v = video(cat, q);
        if (v == null) return error(-404, "啥都木有");
        JSONArray pages = v.getJSONArray("pages");
        JSONObject page = find(pages, "cid", q.getOrDefault("cid", ""));
        if (page == null) return error(-400, "cid 不存在");
        JSONObject files = page.getJSONObject("files");
        String qn = q.getOrDefault("qn", "");
        List<Integer> accept = new ArrayList<>();
        for (String k : files.keySet()) accept.add(Integer.parseInt(k));
        accept.sort(Comparator.reverseOrder());
        JSONArray names = new JSONArray();
        for (int a : accept) names.put(QUALITY_NAMES.getOrDefault(a, "qn" + a));
        JSONArray durl = new JSONArray();
        // When a part has no file for the requested qn, this stub leaves durl empty and omits
        // quality. The real playurl endpoint instead answers with the nearest quality it has and
        // names that one in quality. Code tested only against this stub never meets that fallback.
        if (files.has(qn)) {
            String file = files.getString(qn);
            long size = new File(media(cat), file).length();
            String url = "https://upos-sz-mirror.bilivideo.com/stub/" + file;
            durl.put(new JSONObject().put("order", 1).put("url", url).put("size", size)
                    .put("backup_url", new JSONArray().put(url.replace("upos-sz-mirror", "upos-sz-backup"))));
        }
        JSONObject data = new JSONObject().put("durl", durl).put("accept_quality", new JSONArray(accept))
                .put("accept_description", names);
        if (files.has(qn)) data.put("quality", Integer.parseInt(qn));
        return ok(data);
    }

    private JSONObject opus(JSONObject cat, String id) {
        JSONObject o = find(cat.optJSONArray("opus"), "id", id);
        if (o == null) return error(4101131, "图文不存在");
        JSONObject author = find(cat.optJSONArray("creators"), "mid", o.optString("owner"));
        JSONArray paras = new JSONArray().put(new JSONObject().put("para_type", 1).put("text",
                new JSONObject().put("nodes", new JSONArray().put(new JSONObject().put("word",
                        new JSONObject().put("words", o.optString("text")))))));
        JSONArray pics = new JSONArray();
        JSONArray images = o.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) pics.put(new JSONObject().put("url", image(images.getString(i))));
        paras.put(new JSONObject().put("para_type", 2).put("pic", new JSONObject().put("pics", pics)));
        JSONArray modules = new JSONArray()
                .put(new JSONObject().put("module_type", "MODULE_TYPE_TITLE")
                        .put("module_title", new JSONObject().put("text", o.optString("title"))))
                .put(new JSONObject().put("module_type", "MODULE_TYPE_AUTHOR").put("module_author",
                        new JSONObject().put("name", author == null ? "" : author.optString("name"))
                                .put("pub_ts", o.optLong("pubdate"))))
                .put(new JSONObject().put("module_type", "MODULE_TYPE_CONTENT")
                        .put("module_content", new JSONObject().put("paragraphs", paras)));
        return ok(new JSONObject().put("item", new JSONObject().put("id_str", id).put("modules", modules)));
    }

    private JSONObject dynamic(JSONObject cat, String id) {
        JSONObject d = find(cat.optJSONArray("dynamics"), "id", id);
        if (d == null) return error(4101131, "动态不存在");
        JSONObject author = find(cat.optJSONArray("creators"), "mid", d.optString("owner"));
        JSONArray items = new JSONArray();
        JSONArray images = d.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) items.put(new JSONObject().put("src", image(images.getString(i))));
        JSONObject modules = new JSONObject()
                .put("module_author", new JSONObject().put("name", author == null ? "" : author.optString("name"))
                        .put("pub_ts", d.optLong("pubdate")))
                .put("module_dynamic", new JSONObject().put("desc", new JSONObject().put("text", d.optString("text")))
                        .put("major", new JSONObject().put("draw", new JSONObject().put("items", items))));
        return ok(new JSONObject().put("item", new JSONObject().put("id_str", id).put("modules", modules)));
    }

    private void article(HttpExchange ex, JSONObject cat, String id) throws IOException {
        JSONObject a = find(cat.optJSONArray("articles"), "id", id);
        if (a == null) {
            send(ex, 404, "text/html; charset=utf-8", "<html><body>404</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject author = find(cat.optJSONArray("creators"), "mid", a.optString("owner"));
        StringBuilder html = new StringBuilder("<html><head><title>").append(a.optString("title"))
                .append("</title></head><body><h1 class=\"title\">").append(a.optString("title")).append("</h1>")
                .append("<a class=\"up-name\" href=\"#\">").append(author == null ? "" : author.optString("name"))
                .append("</a><span class=\"create-time\">").append(a.optString("date")).append("</span>");
        JSONArray images = a.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            html.append("<p>").append(a.optString("text")).append("</p><img data-src=\"")
                    .append(image(images.getString(i)).substring(6)).append("\">");
        }
        send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject creator(JSONObject cat, String mid) {
        return find(cat.optJSONArray("creators"), "mid", mid == null ? "" : mid);
    }

    private JSONObject archive(JSONObject cat, Map<String, String> q) {
        JSONObject c = creator(cat, q.get("vmid"));
        if (c == null) return error(-404, "用户不存在");
        if (c.optBoolean("risk")) return error(-352, "风控校验失败");
        List<JSONObject> all = byOwner(cat, "videos", c.getString("mid"));
        int ps = Integer.parseInt(q.getOrDefault("ps", "30")), pn = Integer.parseInt(q.getOrDefault("pn", "1"));
        JSONArray item = new JSONArray();
        for (int i = (pn - 1) * ps; i < Math.min(all.size(), pn * ps); i++) {
            item.put(row(all.get(i)).put("ctime", all.get(i).optLong("pubdate")));
        }
        return ok(new JSONObject().put("count", all.size()).put("item", item));
    }

    private JSONObject card(JSONObject cat, String mid) {
        JSONObject c = creator(cat, mid);
        if (c == null) return error(-404, "用户不存在");
        if (c.optBoolean("risk")) return error(-352, "风控校验失败");
        return ok(new JSONObject()
                .put("card", new JSONObject().put("mid", mid).put("name", c.optString("name"))
                        .put("face", image("face.png")).put("sign", c.optString("sign")))
                .put("relation", new JSONObject().put("follower", c.optInt("fans"))));
    }

    private JSONObject opusFeed(JSONObject cat, Map<String, String> q) {
        JSONObject c = creator(cat, q.get("host_mid"));
        if (c == null) return error(-404, "用户不存在");
        if (c.optBoolean("risk")) return error(-352, "风控校验失败");
        List<JSONObject> all = byOwner(cat, "opus", c.getString("mid"));
        int size = cat.optInt("feed_page_size", 20);
        // Here offset is read as a plain index into the owner's opus list, and the reply's offset
        // is that index plus the page size. The real feed hands back an opaque cursor string. If
        // such a cursor is passed here, Integer.parseInt throws, and handle answers with status
        // 500.
        int from = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
        JSONArray items = new JSONArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) {
            JSONObject o = all.get(i);
            items.put(new JSONObject().put("opus_id", o.getString("id")).put("content", o.optString("title"))
                    .put("cover", new JSONObject().put("url", image(o.getJSONArray("images").getString(0)))));
        }
        int next = from + size;
        return ok(new JSONObject().put("items", items).put("has_more", next < all.size()).put("offset", String.valueOf(next)));
    }

    private JSONObject bangumi(JSONObject cat, Map<String, String> q) {
        JSONArray seasons = cat.optJSONArray("bangumi");
        JSONObject season = null;
        if (q.containsKey("season_id")) {
            season = find(seasons, "season_id", q.get("season_id"));
        } else {
            String ep = q.getOrDefault("ep_id", "").replaceFirst("^ep", "");
            for (int i = 0; seasons != null && i < seasons.length() && season == null; i++) {
                if (find(seasons.getJSONObject(i).getJSONArray("episodes"), "ep_id", ep) != null) season = seasons.getJSONObject(i);
            }
        }
        if (season == null) return error(-404, "番剧不存在");
        JSONArray eps = new JSONArray();
        JSONArray src = season.getJSONArray("episodes");
        for (int i = 0; i < src.length(); i++) {
            JSONObject e = src.getJSONObject(i);
            JSONObject v = find(cat.optJSONArray("videos"), "bvid", e.getString("bvid"));
            eps.put(new JSONObject().put("id", e.optLong("ep_id")).put("bvid", e.getString("bvid"))
                    .put("title", String.valueOf(i + 1)).put("long_title", e.optString("long_title"))
                    .put("cover", image("cover.png")).put("duration", v == null ? 0 : duration(v) * 1000));
        }
        return new JSONObject().put("code", 0).put("message", "success")
                .put("result", new JSONObject().put("season_id", season.optLong("season_id"))
                        .put("title", season.optString("title")).put("episodes", eps));
    }

    private JSONObject qrGenerate() {
        String key = UUID.randomUUID().toString().replace("-", "");
        keys.put(key, "new");
        return ok(new JSONObject().put("qrcode_key", key)
                .put("url", "http://127.0.0.1:" + port + "/h5-app/passport/login/scan?qrcode_key=" + key));
    }

    private JSONObject qrPoll(JSONObject cat, String key) {
        String state = keys.get(key);
        JSONObject data = new JSONObject().put("url", "").put("refresh_token", "");
        if (state == null || "done".equals(state)) return ok(data.put("code", 86038).put("message", "二维码已失效"));
        if ("new".equals(state)) return ok(data.put("code", 86101).put("message", "未扫码"));
        if ("scanned".equals(state)) {
            keys.put(key, "confirmed");
            return ok(data.put("code", 86090).put("message", "二维码已扫码未确认"));
        }
        keys.put(key, "done");
        String sess = UUID.randomUUID().toString().replace("-", "");
        sessions.add(sess);
        String mid = cat.getJSONObject("account").optString("mid");
        return ok(data.put("code", 0).put("message", "")
                .put("url", "https://passport.biligame.com/crossDomain?DedeUserID=" + mid + "&SESSDATA=" + sess
                        + "&bili_jct=" + UUID.randomUUID().toString().substring(0, 8)));
    }

    private JSONObject nav(JSONObject cat, String cookie) {
        if (!loggedIn(cookie)) return error(-101, "账号未登录").put("data", new JSONObject().put("isLogin", false));
        JSONObject a = cat.getJSONObject("account");
        JSONObject data = new JSONObject().put("isLogin", true).put("uname", a.optString("uname"))
                .put("mid", a.optLong("mid")).put("face", image("face.png"));
        // This stub adds vipStatus only when the catalogue account is marked vip. The real nav
        // endpoint includes vipStatus for every signed-in account, with status 0 for one without
        // membership.
        if (a.optBoolean("vip")) data.put("vipStatus", new JSONObject().put("status", 1));
        return ok(data);
    }

    private JSONObject fav(JSONObject cat, Map<String, String> q, String cookie) {
        if (!loggedIn(cookie)) return error(-101, "账号未登录");
        JSONObject f = find(cat.optJSONArray("favourites"), "id", q.getOrDefault("media_id", ""));
        if (f == null) return error(-404, "收藏夹不存在");
        List<JSONObject> all = videos(cat, f.getJSONArray("videos"));
        int ps = Integer.parseInt(q.getOrDefault("ps", "20")), pn = Integer.parseInt(q.getOrDefault("pn", "1"));
        JSONArray medias = new JSONArray();
        for (int i = (pn - 1) * ps; i < Math.min(all.size(), pn * ps); i++) medias.put(row(all.get(i)));
        return ok(new JSONObject().put("info", new JSONObject().put("title", f.optString("title"))
                .put("media_count", all.size())).put("medias", medias).put("has_more", pn * ps < all.size()));
    }

    private JSONObject toview(JSONObject cat, String cookie) {
        if (!loggedIn(cookie)) return error(-101, "账号未登录");
        JSONArray list = new JSONArray();
        for (JSONObject v : videos(cat, cat.optJSONArray("toview"))) list.put(row(v));
        return ok(new JSONObject().put("count", list.length()).put("list", list));
    }
}
