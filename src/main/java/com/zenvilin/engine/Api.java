/*
 * Fetches metadata and download addresses from the site's web and app endpoints, then turns the
 * JSON or HTML replies into plain field-only objects such as VideoInfo, OpusInfo, SpaceItem and
 * Stream. Every fetch method builds an ordered parameter map and calls the shared Http. It reads
 * "data" (or "result") with opt* accessors, so absent fields become empty strings or zero instead
 * of exceptions. When nothing usable comes back it throws Errors.NotFound or Errors.BiliError.
 * Paging state is kept in lastSpaceCount and hasMore, which callers read after the call that sets
 * them. Login runs as qrGenerate and then repeated qrPoll calls, which store the cookie that
 * favItems and toview check for SESSDATA.
 */
package com.zenvilin.engine;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** B 站 API 封装：视频 / 图文 / 动态 / 专栏 / 空间 / 登录 的解析与信息获取。 */
public class Api {

    /**
     * One part of a multi-part video. index is the 1-based part number, and cid identifies the
     * part when asking playMp4 for a stream.
     */
    public static class Page {
        public int index;
        public long cid;
        public String part = "";
        public int duration;
    }

    /**
     * One entry of a collection the video belongs to. Entries whose cid is 0 are never stored, so
     * every SeasonEp held in VideoInfo.season has a usable cid.
     */
    public static class SeasonEp {
        public String bvid = "";
        public String title = "";
        public long cid;
        public int page = 1;
        public int duration;
    }

    /**
     * Result of video(). String fields default to "" so callers never see null, and pages always
     * holds at least one entry once video() returns.
     */
    public static class VideoInfo {
        public String bvid = "";
        public String aid = "";
        public String title = "";
        public String cover = "";
        public String desc = "";
        public String pubdate = "";
        public String ownerName = "";
        public String ownerMid = "";
        public List<Page> pages = new ArrayList<>();
        public List<SeasonEp> season = new ArrayList<>();
        public String seasonTitle = "";
    }

    /**
     * Single-file stream address from playMp4. qn is the quality code the server actually
     * returned, which can differ from the one requested, and size is taken as given by the server.
     */
    public static class Stream {
        public String url = "";
        public String backup = "";
        public int qn;
        public String quality = "";
        public long size;
    }

    /**
     * Shared result of opus(), dynamic() and article(). images holds de-duplicated absolute
     * http(s) URLs in discovery order, and each of the three methods throws instead of returning
     * it empty.
     */
    public static class OpusInfo {
        public String ident = "";
        public String title = "";
        public String author = "";
        public String pubdate = "";
        public List<String> images = new ArrayList<>();
        public String text = "";
    }

    /**
     * Uniform row for every listing method, so space videos, image posts, season episodes,
     * favourites and watch-later can be shown and queued the same way. date and duration stay
     * empty or 0 wherever the source does not fill them.
     */
    public static class SpaceItem {
        public String kind;            // video | opus
        public String ident;           // bvid or opus_id
        public String title = "";
        public String cover = "";
        public String date = "";
        public int duration;
    }

    public static class UserCard {
        public String mid = "";
        public String name = "";
        public String face = "";
        public String sign = "";
        public int fans;
    }

    /**
     * key is the token that must be handed to qrPoll, and url is the content to render as the QR
     * image.
     */
    public static class QrCode {
        public String url = "";
        public String key = "";
    }

    /**
     * Total item count reported by the most recent spaceVideos call that got data back. It is left
     * unchanged when a call fails, so it may still hold a previous user's count.
     */
    public int lastSpaceCount = 0;
    /**
     * Every request goes through this instance. api() is given either a path or a full URL plus a
     * referer page, while appApi() takes a full app URL.
     */
    private final Http http;

    public Api(Http http) { this.http = http; }

    // ================= 视频 =================

    public VideoInfo video(String idInput) {
        // An "av" prefix marks a numeric id: "av123" sends aid=123. Any other input is sent
        // unchanged as bvid.
        Map<String, String> params = new LinkedHashMap<>();
        if (idInput.startsWith("av")) params.put("aid", idInput.substring(2));
        else params.put("bvid", idInput);
        JSONObject json = http.api("/x/web-interface/view", params, "https://www.bilibili.com/");
        JSONObject data = json.optJSONObject("data");
        // A missing data object is treated as "video not found", whatever the response code was.
        if (data == null) throw new Errors.NotFound("视频不存在");

        VideoInfo v = new VideoInfo();
        v.bvid = data.optString("bvid");
        v.aid = data.optString("aid");
        v.title = data.optString("title");
        v.cover = data.optString("pic");
        v.desc = data.optString("desc");
        // pubdate is only formatted when positive, so a missing timestamp yields "" rather than
        // the epoch date.
        v.pubdate = data.optLong("pubdate", 0) > 0 ? fmtDate(data.optLong("pubdate")) : "";
        JSONObject owner = data.optJSONObject("owner");
        if (owner != null) {
            v.ownerName = owner.optString("name");
            v.ownerMid = owner.optString("mid");
        }
        JSONArray pages = data.optJSONArray("pages");
        if (pages != null) {
            for (int i = 0; i < pages.length(); i++) {
                JSONObject p = pages.optJSONObject(i);
                if (p == null) continue;
                Page pg = new Page();
                // Falls back to the position in the array, so the third element without a "page"
                // field gets index 3.
                pg.index = p.optInt("page", i + 1);
                pg.cid = p.optLong("cid");
                pg.part = p.optString("part");
                pg.duration = p.optInt("duration");
                v.pages.add(pg);
            }
        }
        // 合集（ugc_season）
        JSONObject season = data.optJSONObject("ugc_season");
        if (season != null) {
            v.seasonTitle = season.optString("title");
            JSONArray sections = season.optJSONArray("sections");
            if (sections != null) {
                for (int s = 0; s < sections.length(); s++) {
                    JSONObject sec = sections.optJSONObject(s);
                    // Sections or episode lists that are missing or malformed are skipped, so one
                    // bad section does not stop the rest from being read.
                    JSONArray eps = sec == null ? null : sec.optJSONArray("episodes");
                    if (eps == null) continue;
                    for (int i = 0; i < eps.length(); i++) {
                        JSONObject e = eps.optJSONObject(i);
                        if (e == null) continue;
                        SeasonEp se = new SeasonEp();
                        se.bvid = e.optString("bvid");
                        se.title = e.optString("title");
                        se.cid = e.optLong("cid");
                        JSONObject pg = e.optJSONObject("page");
                        if (pg != null) { se.page = pg.optInt("page", 1); se.duration = pg.optInt("duration"); }
                        // Entries without a cid are dropped because they could not be played.
                        if (se.cid > 0) v.season.add(se);
                    }
                }
            }
        }
        // Single-part replies may carry no pages array. The video's own cid, duration and title
        // then form part 1, which keeps the at-least-one-page rule.
        if (v.pages.isEmpty()) {
            Page pg = new Page();
            pg.index = 1; pg.cid = data.optLong("cid"); pg.part = v.title; pg.duration = data.optInt("duration");
            v.pages.add(pg);
        }
        return v;
    }

    /** 取单文件 MP4 播放地址（fnval=0）；该清晰度只有 DASH 时报错。 */
    public Stream playMp4(String bvid, long cid, int qn) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("bvid", bvid);
        params.put("cid", String.valueOf(cid));
        params.put("qn", String.valueOf(qn));
        // fnval 0 asks for the single-file format. type=mp4 and platform=pc go with it, and
        // fourk=1 allows the highest qualities to be offered.
        params.put("fnval", "0");
        params.put("fnver", "0");
        params.put("fourk", "1");
        params.put("platform", "pc");
        params.put("type", "mp4");
        JSONObject json = http.api("/x/player/playurl", params, "https://www.bilibili.com/video/" + bvid);
        JSONObject data = json.optJSONObject("data");
        if (data == null) throw new Errors.BiliError("无法获取播放地址");

        Stream s = new Stream();
        JSONArray durl = data.optJSONArray("durl");
        // An empty durl means the server offered only the segmented format at this quality, so the
        // caller must pick another qn.
        if (durl == null || durl.length() == 0)
            throw new Errors.BiliError("该清晰度需要 DASH（当前版本仅支持单文件 MP4，请选择较低清晰度）");
        // Only the first durl entry is used, so a reply split into several segments would yield
        // only the first one.
        JSONObject d = durl.optJSONObject(0);
        s.url = d.optString("url");
        s.backup = d.optString("backup_url");
        if (d.optJSONArray("backup_url") != null) s.backup = d.optJSONArray("backup_url").optString(0);
        s.size = d.optLong("size");
        // Falls back to the requested qn when the reply omits "quality", so s.qn is never 0 unless
        // 0 was requested.
        s.qn = data.optInt("quality", qn);
        JSONArray acceptQn = data.optJSONArray("accept_quality");
        JSONArray acceptDesc = data.optJSONArray("accept_description");
        // Starts from the local name table. The loop below replaces it with the server's own label
        // when one matches.
        s.quality = qualityName(s.qn);
        // 用接口给出的清晰度描述覆盖默认名称
        if (acceptQn != null && acceptDesc != null) {
            // accept_quality and accept_description are parallel arrays. If quality is 80 and
            // accept_quality is [112, 80, 64], the label at index 1 of accept_description is used.
            // When "quality" is absent this uses 0, which usually matches nothing, so the local
            // name stays.
            int actualQn = data.optInt("quality", 0);
            for (int i = 0; i < acceptQn.length(); i++) {
                if (acceptQn.optInt(i) == actualQn) { s.quality = acceptDesc.optString(i); break; }
            }
        }
        if (s.url.isEmpty()) throw new Errors.BiliError("播放地址为空");
        return s;
    }

    // qn → 清晰度名，未知时返回 "qn" + qn
    public static String qualityName(int qn) {
        // Linear search over Const.QUALITY. If several names map to the same code, the first one
        // in the map's iteration order wins. An unknown code such as 5 gives "qn5".
        for (Map.Entry<String, Integer> e : Const.QUALITY.entrySet()) {
            if (e.getValue() == qn) return e.getKey();
        }
        return "qn" + qn;
    }

    // ================= 图文（opus）=================

    public OpusInfo opus(String ident) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", ident);
        // Sent as a fixed value with the id. The detail endpoint is given the post id alone.
        params.put("timezone_offset", "-480");
        JSONObject json = http.api("/x/polymer/web-dynamic/v1/opus/detail", params, "https://www.bilibili.com/opus/" + ident);
        JSONObject data = json.optJSONObject("data");
        JSONObject item = data == null ? null : data.optJSONObject("item");
        if (item == null) throw new Errors.NotFound("图文不存在");

        OpusInfo info = new OpusInfo();
        info.ident = ident;
        JSONArray modArr = item.optJSONArray("modules");
        StringBuilder text = new StringBuilder();
        if (modArr != null) {
            for (int i = 0; i < modArr.length(); i++) {
                JSONObject mod = modArr.optJSONObject(i);
                if (mod == null) continue;
                String mtype = mod.optString("module_type");
                // Modules are matched by type string, so their order in the array does not matter.
                // A later title or author module would overwrite an earlier one.
                if ("MODULE_TYPE_TITLE".equals(mtype)) {
                    JSONObject mt = mod.optJSONObject("module_title");
                    if (mt != null) info.title = mt.optString("text");
                } else if ("MODULE_TYPE_AUTHOR".equals(mtype)) {
                    JSONObject ma = mod.optJSONObject("module_author");
                    if (ma != null) {
                        info.author = ma.optString("name");
                        long pubTs = ma.optLong("pub_ts", 0);
                        if (pubTs > 0) info.pubdate = fmtDate(pubTs);
                    }
                } else if ("MODULE_TYPE_CONTENT".equals(mtype)) {
                    JSONObject mc = mod.optJSONObject("module_content");
                    JSONArray paras = mc == null ? null : mc.optJSONArray("paragraphs");
                    if (paras == null) continue;
                    for (int p = 0; p < paras.length(); p++) {
                        JSONObject para = paras.optJSONObject(p);
                        if (para == null) continue;
                        int paraType = para.optInt("para_type", 1);
                        // para_type defaults to 1 when missing, so untyped paragraphs are read as
                        // text. Types other than 1 and 2 are ignored.
                        if (paraType == 1) {
                            JSONObject t = para.optJSONObject("text");
                            JSONArray nodes = t == null ? null : t.optJSONArray("nodes");
                            if (nodes == null) continue;
                            for (int n = 0; n < nodes.length(); n++) {
                                JSONObject nd = nodes.optJSONObject(n);
                                JSONObject word = nd == null ? null : nd.optJSONObject("word");
                                // Word nodes are appended with no separator, and paragraphs are
                                // not separated either. The text therefore only has line breaks if
                                // the nodes themselves contain them, which matters for firstLine.
                                if (word != null) text.append(word.optString("words"));
                            }
                        } else if (paraType == 2) { // 图片段落
                            JSONObject pic = para.optJSONObject("pic");
                            JSONArray pics = pic == null ? null : pic.optJSONArray("pics");
                            if (pics == null) continue;
                            for (int k = 0; k < pics.length(); k++) {
                                JSONObject image = pics.optJSONObject(k);
                                if (image != null) addImage(info.images, image.optString("url"));
                            }
                        }
                    }
                }
            }
        }
        // 标题兜底：basic.title
        JSONObject basic = item.optJSONObject("basic");
        // basic.title only fills in when no title module supplied one.
        if (basic != null && info.title.isEmpty()) info.title = basic.optString("title", "");
        info.text = text.toString();
        // Last fallbacks for the title: the first line of the collected text, else the fixed
        // prefix plus the id.
        if (info.title.isEmpty()) info.title = info.text.isEmpty() ? "图文" + ident : firstLine(info.text);
        // Checked after the text is collected, so a text-only post still fails. Callers can count
        // on at least one image.
        if (info.images.isEmpty()) throw new Errors.NotFound("该图文没有图片");
        return info;
    }

    // ================= 动态（图片/转发/专栏类）=================

    public OpusInfo dynamic(String ident) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", ident);
        params.put("timezone_offset", "-480");
        JSONObject json = http.api("/x/polymer/web-dynamic/v1/detail", params, "https://t.bilibili.com/" + ident);
        JSONObject data = json.optJSONObject("data");
        JSONObject item = data == null ? null : data.optJSONObject("item");
        if (item == null) throw new Errors.NotFound("动态不存在");

        OpusInfo info = new OpusInfo();
        info.ident = ident;
        // The dynamic detail endpoint returns modules as an object keyed by name, unlike the array
        // walked in opus().
        JSONObject modules = item.optJSONObject("modules");
        if (modules != null) {
            JSONObject ma = modules.optJSONObject("module_author");
            if (ma != null) {
                info.author = ma.optString("name");
                long pubTs = ma.optLong("pub_ts", 0);
                if (pubTs > 0) info.pubdate = fmtDate(pubTs);
            }
            JSONObject md = modules.optJSONObject("module_dynamic");
            if (md != null) {
                JSONObject desc = md.optJSONObject("desc");
                if (desc != null) info.text = desc.optString("text", "");
                JSONObject major = md.optJSONObject("major");
                if (major != null) {
                    JSONObject opusM = major.optJSONObject("opus");
                    // Images are gathered from up to four shapes in order: opus pics, draw items
                    // (field "src"), article covers, and the common cover. addImage drops any URL
                    // already collected, so overlaps between shapes are not duplicated.
                    if (opusM != null && opusM.optJSONArray("pics") != null) {
                        JSONArray pics = opusM.optJSONArray("pics");
                        for (int i = 0; i < pics.length(); i++) {
                            JSONObject pp = pics.optJSONObject(i);
                            if (pp != null) addImage(info.images, pp.optString("url"));
                        }
                    }
                    JSONObject draw = major.optJSONObject("draw");
                    if (draw != null && draw.optJSONArray("items") != null) {
                        JSONArray items = draw.optJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject it = items.optJSONObject(i);
                            if (it != null) addImage(info.images, it.optString("src"));
                        }
                    }
                    JSONObject article = major.optJSONObject("article");
                    if (article != null && article.optJSONArray("covers") != null) {
                        JSONArray covers = article.optJSONArray("covers");
                        for (int i = 0; i < covers.length(); i++) addImage(info.images, covers.optString(i));
                    }
                    JSONObject common = major.optJSONObject("common");
                    if (common != null && common.optJSONObject("cover") != null) {
                        addImage(info.images, common.optJSONObject("cover").optString("url"));
                    }
                }
            }
        }
        // The title is always derived from the description text, with no separate title source,
        // and falls back to the prefix plus the id.
        info.title = info.text.isEmpty() ? "动态" + ident : firstLine(info.text);
        if (info.images.isEmpty()) throw new Errors.NotFound("该动态没有可下载的图片");
        return info;
    }

    // ================= 专栏（cv）=================

    public OpusInfo article(String cvid) {
        String pageUrl = "https://www.bilibili.com/read/cv" + cvid;
        String html;
        try {
            // The article is scraped from the rendered page, not from a JSON endpoint. The final
            // true argument is passed through to Http.getText.
            html = http.getText(pageUrl, "https://www.bilibili.com/", true);
        } catch (IOException e) {
            // The IOException is wrapped so callers only need to handle Errors types.
            throw new Errors.BiliError("专栏页面读取失败：" + e.getMessage());
        }

        OpusInfo info = new OpusInfo();
        info.ident = cvid;
        // firstGroup compiles with DOTALL and a lazy group, so the first h1 is taken even when it
        // spans lines. Inner markup is removed by stripTags afterwards.
        info.title = firstGroup(html, "<h1[^>]*>(.*?)</h1>");
        if (info.title.isEmpty()) info.title = firstGroup(html, "<title>(.*?)</title>");
        info.title = stripTags(info.title);
        // Both regexes stop at the first "<" after the opening tag. Text nested inside a child
        // element therefore comes back empty.
        info.author = stripTags(firstGroup(html, "class=\"up-name\"[^>]*>(.*?)<"));
        info.pubdate = stripTags(firstGroup(html, "class=\"create-time\"[^>]*>(.*?)<"));

        // 图片地址可能在 data-src 或 src 里，只收 B 站图床
        String rx = "<img[^>]+(?:data-src|src)=\"([^\"]+)\"";
        // The greedy [^>]+ backtracks to the last src or data-src attribute inside each img tag.
        // Each tag therefore gives exactly one URL.
        Matcher mi = Pattern.compile(rx).matcher(html);
        while (mi.find()) {
            String url = mi.group(1);
            if (url.startsWith("//")) url = "https:" + url;
            // Only URLs on the site's image hosts are kept, so icons and third-party images in the
            // page are skipped.
            if (url.contains("hdslb.com") || url.contains("bilibili.com/bfs")) addImage(info.images, url);
        }
        if (info.title.isEmpty()) info.title = "专栏" + cvid;
        if (info.images.isEmpty()) throw new Errors.NotFound("该专栏没有可下载的图片");
        return info;
    }

    // ================= 公共工具 =================

    // 规范化 URL → 去 @ 后缀 + 补协议，仅收 http(s)，再去重加入
    static void addImage(List<String> list, String url) {
        // Shared by all three image parsers. Skipping null or empty lets callers pass optString
        // results without checking them first.
        if (url == null || url.isEmpty()) return;
        int at = url.indexOf('@');
        if (at > 0) url = url.substring(0, at);
        if (url.startsWith("//")) url = "https:" + url;
        if (!url.startsWith("http")) return;
        // List.contains keeps first-seen order and makes each insert linear. This is fine for the
        // few dozen images per post.
        if (!list.contains(url)) list.add(url);
    }

    /**
     * page is 1-based as sent in pn. The number of pages can be worked out from lastSpaceCount
     * divided by pageSize.
     */
    public List<SpaceItem> spaceVideos(String mid, int page, int pageSize) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("vmid", mid);
        params.put("ps", String.valueOf(pageSize));
        params.put("pn", String.valueOf(page));
        params.put("order", "pubdate");
        JSONObject json = null;
        // A BiliError from the app endpoint is swallowed and gives an empty list, so callers
        // cannot tell an error from a user with no videos. Other exceptions still propagate.
        try { json = http.appApi("https://app.bilibili.com/x/v2/space/archive", params); }
        catch (Errors.BiliError ignored) {}
        List<SpaceItem> items = new ArrayList<>();
        JSONObject data = json == null ? null : json.optJSONObject("data");
        if (data == null) return items;
        lastSpaceCount = data.optInt("count", 0);
        JSONArray arr = data.optJSONArray("item");
        if (arr == null) return items;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            SpaceItem si = new SpaceItem();
            si.kind = "video";
            si.ident = o.optString("bvid");
            si.title = o.optString("title");
            si.cover = o.optString("cover");
            si.duration = o.optInt("duration");
            long ctime = o.optLong("ctime", 0);
            if (ctime > 0) si.date = fmtDate(ctime);
            // Rows without a bvid are dropped because they could not be downloaded.
            if (!si.ident.isEmpty()) items.add(si);
        }
        return items;
    }

    /**
     * Returns one page of image posts. The matching next offset comes from spaceOpusOffset, which
     * sends the same request again. Pass "" or null for the first page.
     */
    public List<SpaceItem> spaceOpus(String mid, String offset) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("host_mid", mid);
        params.put("page", "1");
        if (offset != null && !offset.isEmpty()) params.put("offset", offset);
        JSONObject json = http.api("/x/polymer/web-dynamic/v1/opus/feed/space",
                params, "https://space.bilibili.com/" + mid + "/upload/opus");
        List<SpaceItem> items = new ArrayList<>();
        JSONObject data = json.optJSONObject("data");
        if (data == null) return items;
        JSONArray arr = data.optJSONArray("items");
        if (arr == null) return items;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null) continue;
            SpaceItem si = new SpaceItem();
            si.kind = "opus";
            si.ident = it.optString("opus_id");
            String content = it.optString("content", "");
            // Posts carry no title field, so the first line of their content is used, or the
            // prefix plus the id.
            si.title = content.isEmpty() ? "图文" + si.ident : firstLine(content);
            JSONObject cover = it.optJSONObject("cover");
            if (cover != null) si.cover = cover.optString("url");
            if (!si.ident.isEmpty()) items.add(si);
        }
        return items;
    }

    /**
     * Returns the offset to pass into the next spaceOpus and spaceOpusOffset pair. It returns ""
     * when has_more is false, even if the reply still contains an offset, so "" means stop.
     */
    public String spaceOpusOffset(String mid, String offset) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("host_mid", mid);
        params.put("page", "1");
        if (offset != null && !offset.isEmpty()) params.put("offset", offset);
        JSONObject json = http.api("/x/polymer/web-dynamic/v1/opus/feed/space",
                params, "https://space.bilibili.com/" + mid + "/upload/opus");
        JSONObject data = json.optJSONObject("data");
        if (data == null) return "";
        String next = data.optString("offset", "");
        return data.optBoolean("has_more", false) ? next : "";
    }

    public List<SpaceItem> seasonEpisodes(String id) {
        Map<String, String> params = new LinkedHashMap<>();
        // An all-digit id is treated as a season id and anything else as an episode id. "12345" is
        // sent as season_id and "ep678" as ep_id.
        if (id.matches("\\d+")) params.put("season_id", id);
        else params.put("ep_id", id);
        JSONObject json = http.api("https://api.bilibili.com/pgc/view/web/season", params, "https://www.bilibili.com/bangumi/play/ss" + id);
        List<SpaceItem> items = new ArrayList<>();
        // This endpoint puts its payload under "result", not "data".
        JSONObject result = json.optJSONObject("result");
        if (result == null) return items;
        JSONArray eps = result.optJSONArray("episodes");
        if (eps == null) return items;
        for (int i = 0; i < eps.length(); i++) {
            JSONObject o = eps.optJSONObject(i);
            if (o == null) continue;
            SpaceItem si = new SpaceItem();
            si.kind = "video";
            si.ident = o.optString("bvid");
            si.title = o.optString("share_copy");
            if (si.title.isEmpty()) si.title = o.optString("long_title");
            // Last title fallback uses the episode's short "title" field, such as "3", wrapped
            // into an episode-number label.
            if (si.title.isEmpty()) si.title = "第 " + o.optString("title") + " 话";
            si.cover = o.optString("cover");
            // Divided by 1000 here, so a reported 1440000 is stored as 1440.
            si.duration = o.optInt("duration") / 1000;
            if (!si.ident.isEmpty()) items.add(si);
        }
        Collections.reverse(items); // 反转接口返回的顺序
        return items;
    }

    // 个人空间信息（移动端 app 接口）
    public UserCard userCard(String mid) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("vmid", mid);
        JSONObject json = http.appApi("https://app.bilibili.com/x/v2/space", params);
        UserCard u = new UserCard();
        // mid is always set from the argument, so a failed or empty reply still returns a card
        // with the id, empty name and 0 fans. Errors from appApi itself are not caught here.
        u.mid = mid;
        JSONObject data = json.optJSONObject("data");
        JSONObject card = data == null ? null : data.optJSONObject("card");
        if (card != null) {
            u.name = card.optString("name");
            u.face = card.optString("face");
            u.sign = card.optString("sign");
        }
        JSONObject rel = data == null ? null : data.optJSONObject("relation");
        if (rel != null) u.fans = rel.optInt("follower");
        return u;
    }

    // 登录二维码
    public QrCode qrGenerate() {
        // Step one of login. The returned key must be passed to qrPoll, which is called repeatedly
        // until it reports code 0 or expiry.
        JSONObject json = http.api("https://passport.bilibili.com/x/passport-login/web/qrcode/generate",
                new LinkedHashMap<>(), "https://www.bilibili.com/");
        JSONObject data = json.optJSONObject("data");
        if (data == null) throw new Errors.BiliError("二维码生成失败");
        QrCode q = new QrCode();
        q.url = data.optString("url");
        q.key = data.optString("qrcode_key");
        return q;
    }

    /**
     * The poll request goes through this instance's Http, while the collected cookie is written to
     * the Http passed as an argument.
     */
    public JSONObject qrPoll(String key, Http http) {
        try {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("qrcode_key", key);
        JSONObject json = this.http.api("https://passport.bilibili.com/x/passport-login/web/qrcode/poll",
                params, "https://www.bilibili.com/");
        JSONObject data = json.optJSONObject("data");
        // 对外回传 code, message
        JSONObject out = new JSONObject();
        if (data == null) { out.put("code", -1); out.put("message", "轮询失败"); return out; }
        // Defaults to -1 when the code is missing. That falls into the last branch and is reported
        // as expired.
        int code = data.optInt("code", -1);
        out.put("code", code);
        if (code == 0) {
            // 扫码成功：从 data.url 的查询串和 cookie_info.cookies 中收集 cookie
            Map<String, String> cookies = new LinkedHashMap<>();
            // 1. data.url 查询串里的参数
            String url = data.optString("url", "");
            if (!url.isEmpty()) {
                int q = url.indexOf('?');
                // Only the query part is parsed. A URL without '?' is parsed whole, and pairs
                // without '=' or with an empty name (idx 0) are skipped.
                if (q >= 0) url = url.substring(q + 1);
                for (String p : url.split("&")) {
                    int idx = p.indexOf('=');
                    if (idx > 0) {
                        try {
                            cookies.put(URLDecoder.decode(p.substring(0, idx), "UTF-8"),
                                        URLDecoder.decode(p.substring(idx + 1), "UTF-8"));
                        } catch (Exception ignored) {}
                    }
                }
            }
            // 2. cookie_info.cookies 数组
            JSONObject ci = data.optJSONObject("cookie_info");
            if (ci != null) {
                JSONArray arr = ci.optJSONArray("cookies");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject c = arr.optJSONObject(i);
                        if (c == null) continue;
                        // Added after the query parameters, so a cookie with the same name
                        // overrides the query value. LinkedHashMap keeps the first insertion
                        // position.
                        cookies.put(c.optString("name"), c.optString("value"));
                    }
                }
            }
            if (!cookies.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : cookies.entrySet()) {
                    if (sb.length() > 0) sb.append("; ");
                    // Joined in cookie-header form, for example "a=1; b=2". This is the string
                    // favItems and toview later search for SESSDATA.
                    sb.append(e.getKey()).append('=').append(e.getValue());
                }
                http.setCookie(sb.toString());
            }
            out.put("message", "登录成功");
        } else if (code == 86101) out.put("message", "未扫码");
        else if (code == 86090) out.put("message", "已扫码，等待确认");
        else out.put("message", "二维码已过期");
        return out;
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    // nav 信息（判登录）
    public JSONObject nav() {
        try {
        JSONObject json = http.api("/x/web-interface/nav", new LinkedHashMap<>(), "https://www.bilibili.com/");
        JSONObject d = json.optJSONObject("data");
        JSONObject out = new JSONObject();
        // A reply without data reads as logged out, and only is_login is present in that case.
        if (d == null) { out.put("is_login", false); return out; }
        out.put("is_login", d.optBoolean("isLogin", false));
        out.put("uname", d.optString("uname"));
        out.put("mid", d.optString("mid"));
        out.put("face", d.optString("face"));
        // vip is true whenever a vipStatus object is present, whatever its content.
        out.put("vip", d.optJSONObject("vipStatus") != null);
        return out;
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    // 收藏夹 → 分页装返（依赖登录态的 SESSDATA；未登录直接错，引导用户去账号页登录）
    public boolean hasMore;
    public List<SpaceItem> favItems(String mediaId, int page) {
        // The check is a substring test on the outgoing cookie header. It only shows that a
        // SESSDATA name is present, not that the session is still valid.
        if (!http.cookieHeader().contains("SESSDATA")) {
            throw new Errors.BiliError("收藏夹需要登录：先在「账号」页登录");
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("media_id", mediaId);
        params.put("pn", String.valueOf(page));
        // Page size is fixed at 20, so page n covers items 20(n-1)+1 to 20n.
        params.put("ps", "20");
        params.put("order", "mtime");
        params.put("platform", "web");
        JSONObject json = http.api("/x/v3/fav/resource/list", params, "https://www.bilibili.com/medialist/detail/ml" + mediaId);
        List<SpaceItem> items = new ArrayList<>();
        JSONObject data = json.optJSONObject("data");
        if (data == null) return items;
        hasMore = data.optBoolean("has_more", false);
        JSONArray arr = data.optJSONArray("medias");
        if (arr == null) return items;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m == null) continue;
            SpaceItem si = new SpaceItem();
            si.kind = "video";
            si.ident = m.optString("bvid");
            si.title = m.optString("title");
            si.cover = m.optString("cover");
            si.duration = m.optInt("duration");
            if (!si.ident.isEmpty()) items.add(si);
        }
        return items;
    }

    // 稍后再看列表（同样需登录）
    public List<SpaceItem> toview() {
        if (!http.cookieHeader().contains("SESSDATA")) {
            throw new Errors.BiliError("稍后再看需要登录：先在「账号」页登录");
        }
        Map<String, String> params = new LinkedHashMap<>();
        JSONObject json = http.api("/x/v2/history/toview", params, "https://www.bilibili.com/");
        List<SpaceItem> items = new ArrayList<>();
        JSONObject data = json.optJSONObject("data");
        JSONArray arr = data == null ? null : data.optJSONArray("list");
        if (arr == null) return items;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            SpaceItem si = new SpaceItem();
            si.kind = "video";
            si.ident = o.optString("bvid");
            si.title = o.optString("title");
            si.cover = o.optString("cover");
            si.duration = o.optInt("duration");
            if (!si.ident.isEmpty()) items.add(si);
        }
        return items;
    }

    // 取单个视频信息，转成 SpaceItem
    public SpaceItem videoInSeason(String bvid) {
        // Costs a full video() request per item and throws NotFound like video(). duration is left
        // at 0.
        VideoInfo v = video(bvid);
        SpaceItem si = new SpaceItem();
        si.kind = "video"; si.ident = v.bvid; si.title = v.title; si.cover = v.cover; si.date = v.pubdate;
        return si;
    }

    // 时间戳(秒) → yyyyMMdd（北京时间）
    public static String fmtDate(long secs) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe. Seconds are
        // multiplied by 1000 for Date, and the fixed zone makes the eight-digit result independent
        // of the device's zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return f.format(new Date(secs * 1000L));
    }

    // 从文本里抽首行作标题（限长）
    public static String firstLine(String text) {
        String s = text.replace("\r", "");
        int nl = s.indexOf('\n');
        // nl > 0 means a text that starts with a newline is not cut at that newline. The whole
        // text is trimmed instead.
        String first = nl > 0 ? s.substring(0, nl) : s;
        first = first.trim();
        // Capped at 90 UTF-16 units, so a 120-character line keeps its first 90. A surrogate pair
        // at the cut could be split.
        return first.length() > 90 ? first.substring(0, 90) : first;
    }

    // 用正则抓首组捕获
    public static String firstGroup(String text, String rxPattern) {
        try {
            // A bad pattern or no match both give "", so callers chain fallbacks with isEmpty().
            Pattern p = Pattern.compile(rxPattern, Pattern.DOTALL);
            Matcher m = p.matcher(text);
            if (m.find()) return m.group(1);
        } catch (Exception ignored) {}
        return "";
    }

    // 剥 HTML 标签 + 还原常见实体
    public static String stripTags(String s) {
        if (s == null) return "";
        // Tags are removed before entities are decoded, so "&lt;b&gt;" survives as the literal
        // text "<b>". "<b>A &amp; B</b> " becomes "A & B".
        return s.replaceAll("<[^>]+>", "")
                .replace("&amp;", "&").replace("&quot;", "\"")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").trim();
    }

    // 原样抛出任意异常（含受检的 JSONException），无需声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as an unchecked type at the call site, and the cast is erased, so the
        // original exception propagates unchanged. The declared return type lets callers write
        // "throw sneakyThrow(t)" so the compiler sees that the method ends there.
        throw (T) t;
    }
}
