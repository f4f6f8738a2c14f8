/*
 * Watches creators' upload lists, favourites, a to-view list and bangumi seasons, and queues newly
 * found works in the engine for download. A daemon loop calls tick every 15 seconds. tick picks at
 * most one due subscription through dueSub, sleeps a random stagger, then runs scan. scan calls
 * fetch and scanChannel for each enabled channel ("video", plus "opus" for the up kind), and
 * scanChannel queues the results through engine.addVideo or engine.addOpus. All state sits in one
 * JSON object, data, which is persisted to file and shared by the public synchronized methods and
 * the scanner thread. lastScanAt enforces a global min_gap between scans.
 */
package com.zenvilin.engine;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UP 主追更：定时扫描投稿列表，发现新作品排入下载队列。
 * 首次只建立基线不下载；约束全局最小扫描间隔、错峰、单轮限量、风控冷却。
 */
public class Subs {
    /**
     * Scan and cap constants in seconds or item counts. SEEN_LIMIT caps each channel's seen list.
     * MIN_INTERVAL is the floor below which a per-sub interval falls back to the global one.
     */
    public static final int MAX_SCAN_PAGES = 40;
    public static final int DEFAULT_INTERVAL = 600;
    public static final int MIN_INTERVAL = 120;
    public static final int SEEN_LIMIT = 600;

    private final Engine engine;
    private final Api api;
    private final Settings settings;
    private final File file;
    /**
     * The whole persisted document: global keys enabled, interval, max_new and min_gap, plus the
     * subs array. Every sub and channel object is mutated in place, so changes reach disk only
     * through save().
     */
    private final JSONObject data = new JSONObject();
    private volatile boolean stop = false;
    private Thread loop;
    /**
     * Epoch seconds of the last finished scan, whether scheduled or from checkNow. It is volatile
     * because the scanner thread writes it while dueSub and snapshot read it.
     */
    public volatile long lastScanAt = 0;

    public Subs(Engine engine, File file) {
        this.engine = engine;
        this.api = engine.api;
        this.settings = engine.settings;
        this.file = file;
        load();
    }

    private void load() {
        try {
            if (file.exists()) {
                // Copies the top-level keys into the existing data object rather than replacing
                // it. Any read or parse error is swallowed, leaving only the defaults below.
                JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                Iterator<String> it = o.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    data.put(k, o.get(k));
                }
            }
        } catch (Exception ignored) {}
        // Defaults are filled only for missing keys, so values from the file win even if they are
        // out of the ranges that setConfig enforces.
        if (!data.has("enabled")) data.put("enabled", false);
        if (!data.has("interval")) data.put("interval", DEFAULT_INTERVAL);
        if (!data.has("max_new")) data.put("max_new", 20);
        if (!data.has("min_gap")) data.put("min_gap", 90);
        if (!data.has("subs")) data.put("subs", new JSONArray());
    }

    public synchronized void save() {
        try {
            // Writes the whole document pretty-printed with an indent of 2. A write failure is
            // thrown on to the caller, so it is not taken for a saved change.
            Files.write(file.toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized JSONObject snapshot() {
        JSONObject o = new JSONObject();
        o.put("enabled", data.optBoolean("enabled", false));
        o.put("interval", data.optInt("interval", DEFAULT_INTERVAL));
        o.put("max_new", data.optInt("max_new", 20));
        o.put("min_gap", data.optInt("min_gap", 90));
        o.put("now", System.currentTimeMillis() / 1000);
        // lastScanAt 已是秒
        o.put("last_scan_at", lastScanAt);
        JSONArray arr = new JSONArray();
        JSONArray subs = data.optJSONArray("subs");
        for (int i = 0; i < subs.length(); i++) {
            JSONObject s = subs.optJSONObject(i);
            if (s == null) continue;
            // Each sub is deep-copied through a toString round trip, so callers cannot mutate live
            // state through the snapshot.
            JSONObject view = new JSONObject(s.toString());
            view.put("interval_effective", intervalOf(s));
            arr.put(view);
        }
        o.put("subs", arr);
        return o;
    }

    /**
     * Example: a sub with interval 60 (below 120) or 0 (the default for new subs) uses the global
     * interval, e.g. 600. A sub with 300 keeps 300.
     */
    public int intervalOf(JSONObject sub) {
        int iv = sub.optInt("interval", 0);
        if (iv < MIN_INTERVAL) iv = data.optInt("interval", DEFAULT_INTERVAL);
        return iv;
    }

    public synchronized JSONObject setConfig(JSONObject body) {
        if (body.has("enabled")) data.put("enabled", body.optBoolean("enabled"));
        // Clamps incoming values. Example: interval 30 becomes 120, max_new 500 becomes 200,
        // max_new 0 becomes 1, and min_gap 10 becomes 30.
        if (body.has("interval")) data.put("interval", Math.max(MIN_INTERVAL, body.optInt("interval")));
        if (body.has("max_new")) data.put("max_new", Math.max(1, Math.min(200, body.optInt("max_new"))));
        if (body.has("min_gap")) data.put("min_gap", Math.max(30, Math.min(3600, body.optInt("min_gap"))));
        save();
        return snapshot();
    }

    /**
     * Builds a fresh channel record: an empty baseline (since), an empty seen list, filters that
     * pass everything (empty words, durations 0) and blank status fields.
     */
    private static JSONObject channel(boolean enabled) {
        JSONObject c = new JSONObject();
        c.put("enabled", enabled);
        c.put("dir", "");
        c.put("since", "");
        c.put("since_title", "");
        c.put("since_time", 0);
        c.put("seen", new JSONArray());
        c.put("filters", new JSONObject().put("include", "").put("exclude", "").put("min_dur", 0).put("max_dur", 0));
        c.put("last_new", 0);
        c.put("last_message", "");
        c.put("last_error", "");
        return c;
    }

    public synchronized JSONObject upsert(JSONObject body) {
        // Matches an existing sub by id. A missing or unknown id falls through to creating a new
        // sub.
        String id = body.optString("id", "");
        JSONArray subs = data.optJSONArray("subs");
        JSONObject sub = null;
        for (int i = 0; i < subs.length(); i++) {
            JSONObject s = subs.optJSONObject(i);
            if (s != null && s.optString("id").equals(id)) {
                sub = s;
                break;
            }
        }
        boolean created = false;
        if (sub == null) {
            created = true;
            sub = new JSONObject();
            // New ids are the first 8 characters of a random UUID. For a new sub the video channel
            // starts disabled and opus starts enabled.
            sub.put("id", UUID.randomUUID().toString().substring(0, 8));
            sub.put("mid", body.optString("mid"));
            sub.put("name", "");
            sub.put("face", "");
            sub.put("enabled", true);
            sub.put("interval", 0);
            sub.put("kind", body.optString("kind", "up"));
            sub.put("target", body.optString("target", ""));
            sub.put("video", channel(false));
            sub.put("opus", channel(true));
            sub.put("last_check", 0);
            sub.put("created", System.currentTimeMillis() / 1000);
            subs.put(sub);
        }
        // Changing mid clears name and face and sets last_check to 0, so dueSub treats the sub as
        // due at once and prefers it over others.
        if (body.has("mid") && !body.optString("mid").equals(sub.optString("mid"))) {
            sub.put("mid", body.optString("mid"));
            sub.put("name", "");
            sub.put("face", "");
            sub.put("last_check", 0);
        }
        if (body.has("enabled")) sub.put("enabled", body.optBoolean("enabled"));
        if (body.has("interval")) sub.put("interval", body.optInt("interval"));
        if (body.has("kind")) {
            String kind = body.optString("kind", "up");
            if (!kind.equals(sub.optString("kind", "up"))) {
                // 种类变了：清空旧目标和名称
                sub.put("kind", kind);
                sub.put("target", "");
                sub.put("name", "");
            }
        }
        if (body.has("target")) sub.put("target", body.optString("target", ""));
        // For non-up kinds, opus is always turned off. Video is forced on unless the request
        // carries its own video settings, and an empty name gets a label chosen by kind.
        if (!"up".equals(sub.optString("kind", "up"))) {
            // 收藏夹/稍后再看/番剧只走视频，不提供图文
            sub.optJSONObject("opus").put("enabled", false);
            if (!body.has("video")) sub.optJSONObject("video").put("enabled", true);
            if (sub.optString("name").isEmpty()) {
                String kind = sub.optString("kind", "up");
                sub.put("name", "fav".equals(kind) ? "收藏夹" : ("bangumi".equals(kind) ? "番剧" : "稍后再看"));
            }
        }
        // Only channels valid for the current kind are updated, so an opus block in the request is
        // ignored for non-up kinds.
        String[] kinds = "up".equals(sub.optString("kind", "up")) ? new String[]{"video", "opus"} : new String[]{"video"};
        for (String kind : kinds) {
            if (!body.has(kind)) continue;
            JSONObject part = body.optJSONObject(kind);
            if (part == null) continue;
            JSONObject ch = sub.optJSONObject(kind);
            if (ch == null) {
                ch = channel(false);
                sub.put(kind, ch);
            }
            if (part.has("enabled")) ch.put("enabled", part.optBoolean("enabled"));
            if (part.has("dir")) ch.put("dir", part.optString("dir"));
            if (part.optJSONObject("filters") != null) ch.put("filters", part.optJSONObject("filters"));
            if (part.has("since")) {
                String since = part.optString("since");
                // A new baseline discards the old seen list and resets last_check, so the next
                // scheduled scan measures new works against the new since value.
                if (!since.equals(ch.optString("since"))) {
                    ch.put("seen", new JSONArray());   // 基线变了，旧记录作废
                    sub.put("last_check", 0);
                }
                ch.put("since", since);
                ch.put("since_title", part.optString("since_title", ""));
                ch.put("since_time", part.optLong("since_time", 0));
            }
        }
        // The user card is looked up only on creation, and outside the loop above. A failed lookup
        // leaves name and face empty.
        if (created && !sub.optString("mid").isEmpty()) {
            try {
                Api.UserCard card = api.userCard(sub.optString("mid"));
                sub.put("name", card.name);
                sub.put("face", card.face);
            } catch (Exception ignored) {}
        }
        save();
        JSONObject view = new JSONObject();
        // Returns a detached copy of the sub together with a fresh snapshot of the whole state.
        view.put("sub", new JSONObject(sub.toString()));
        view.put("state", snapshot());
        return view;
    }

    /**
     * Rebuilds the array without every entry whose id matches, also dropping null entries. Returns
     * whether anything was removed.
     */
    public synchronized boolean delete(String id) {
        JSONArray subs = data.optJSONArray("subs");
        JSONArray kept = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < subs.length(); i++) {
            JSONObject s = subs.optJSONObject(i);
            if (s != null && s.optString("id").equals(id)) {
                removed = true;
            } else if (s != null) {
                kept.put(s);
            }
        }
        data.put("subs", kept);
        save();
        return removed;
    }

    public void start() {
        // A daemon thread, so it does not keep the JVM alive. Calling start twice would create a
        // second loop and overwrite the loop reference.
        loop = new Thread(this::tickLoop, "zenvilin-subs");
        loop.setDaemon(true);
        loop.start();
    }

    /**
     * Sets stop and interrupts the thread. An interrupt during the 15-second sleep ends the loop
     * at once. An interrupt during tick's own sleeps is swallowed, so the loop exits the next time
     * it checks stop.
     */
    public void close() {
        stop = true;
        Thread t = loop;
        if (t != null) t.interrupt();
    }

    private void tickLoop() {
        while (!stop) {
            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                break;
            }
            try {
                tick();
            } catch (Exception e) {
                engine.log("追更调度异常：" + e.getMessage());
            }
        }
    }

    /**
     * Returns null while the feature is disabled, while engine.http.cooling() reports true, or
     * within min_gap seconds of lastScanAt. Example: lastScanAt 1000, now 1050, gap 90 gives null.
     * Otherwise it returns the enabled sub whose interval has elapsed and whose last_check is
     * oldest, so subs reset to 0 win.
     */
    private synchronized JSONObject dueSub() {
        if (!data.optBoolean("enabled", false)) return null;
        if (engine.http.cooling()) return null;
        long now = System.currentTimeMillis() / 1000;
        int gap = data.optInt("min_gap", 90);
        if (now - lastScanAt < gap) return null;
        JSONObject best = null;
        long oldest = Long.MAX_VALUE;
        JSONArray subs = data.optJSONArray("subs");
        for (int i = 0; i < subs.length(); i++) {
            JSONObject s = subs.optJSONObject(i);
            if (s == null || !s.optBoolean("enabled", true)) continue;
            long last = s.optLong("last_check", 0);
            if (now - last < intervalOf(s)) continue;
            if (last < oldest) {
                oldest = last;
                best = s;
            }
        }
        return best;
    }

    private void tick() {
        JSONObject sub = dueSub();
        if (sub == null) return;
        // 错峰抖动：避免多个 UP 同时到期
        try {
            // Random stagger of 1000 to 4000 ms before scanning.
            Thread.sleep((long) (Math.random() * 3000.0) + 1000L);
        } catch (InterruptedException ignored) {}
        scan(sub);
    }

    /**
     * Runs a scan immediately on the caller's thread, ignoring enabled flags, intervals and
     * cool-down. It still updates last_check and lastScanAt, which delays the next scheduled scan
     * by min_gap.
     */
    public JSONObject checkNow(String id) {
        JSONObject sub = null;
        synchronized (this) {
            JSONArray subs = data.optJSONArray("subs");
            for (int i = 0; i < subs.length(); i++) {
                JSONObject s = subs.optJSONObject(i);
                if (s != null && s.optString("id").equals(id)) {
                    sub = s;
                    break;
                }
            }
        }
        if (sub == null) throw new Errors.ParseError("订阅不存在");
        return scan(sub);
    }

    private JSONObject scan(JSONObject sub) {
        long now = System.currentTimeMillis() / 1000;
        JSONObject result = new JSONObject();
        String mid = sub.optString("mid");
        String name = sub.optString("name").isEmpty() ? mid : sub.optString("name");
        String kind = sub.optString("kind", "up");
        boolean up = "up".equals(kind);
        String[] kinds = up ? new String[]{"video", "opus"} : new String[]{"video"};
        for (String ckind : kinds) {
            JSONObject ch = sub.optJSONObject(ckind);
            if (ch == null || !ch.optBoolean("enabled", false)) {
                result.put(ckind, 0);
                continue;
            }
            try {
                // knownIds gives fetch its stop markers, so paging ends once a page reaches an
                // already known work.
                List<Api.SpaceItem> items = fetch(ckind, sub, knownIds(ch));
                int added = scanChannel(sub, ckind, ch, items);
                result.put(ckind, added);
            } catch (Errors.RiskControl e) {
                synchronized (this) { ch.put("last_error", "触发风控"); }
                // On risk control the channel records an error and a shared cool-down deadline is
                // set Http.COOL_DOWN_MS ahead. While cooling lasts, dueSub schedules nothing.
                engine.http.coolDownUntil = System.currentTimeMillis() + Http.COOL_DOWN_MS;  // 冷却 3 分钟
                result.put(ckind, 0);
            } catch (Exception e) {
                synchronized (this) { ch.put("last_error", String.valueOf(e.getMessage())); }
                result.put(ckind, 0);
            }
            // 频道之间也间隔，别把同一个 UP 连打
            try {
                // Pause after every channel, including the last: scanInterval times 1000 ms plus a
                // random 800 to 2200 ms. Example: scanInterval 1.0 gives 1800 to 3200 ms.
                Thread.sleep((long) (settings.scanInterval * 1000.0 + 800.0 + Math.random() * 1400.0));
            } catch (InterruptedException ignored) {}
        }
        // last_check is updated even when channels failed, so a failing sub waits a full interval
        // before it is retried.
        synchronized (this) { sub.put("last_check", now); }
        lastScanAt = now;
        save();
        engine.log("追更扫描 " + name + "：视频新增 " + result.optInt("video") + " 个，图文新增 " + result.optInt("opus") + " 个");
        return result;
    }

    /**
     * Fav kind pages up to 12 times. Video pages up to 8 times with 30 items per page. Opus chains
     * up to 12 requests by offset. Each stops as soon as a page contains a known ident. toview
     * and bangumi use a single call and ignore known.
     */
    private List<Api.SpaceItem> fetch(String ckind, JSONObject sub, Set<String> known) {
        List<Api.SpaceItem> items = new ArrayList<>();
        String kind = sub.optString("kind", "up");
        String offset = "";
        String target = sub.optString("target", "");
        if ("fav".equals(kind)) {
            for (int page = 1; page <= 12; page++) {
                List<Api.SpaceItem> part = api.favItems(target, page);
                if (part.isEmpty()) break;
                items.addAll(part);
                boolean hit = false;
                for (Api.SpaceItem item : part) {
                    if (known.contains(item.ident)) { hit = true; break; }
                }
                // Stops on a hit, or when api.hasMore is false after the page just fetched.
                if (hit || !api.hasMore) break;
                pause();
            }
            return items;
        }
        if ("toview".equals(kind)) return api.toview();
        if ("bangumi".equals(kind)) return api.seasonEpisodes(target);
        String mid = sub.optString("mid", "");
        if ("video".equals(ckind)) {
            for (int page = 1; page <= 8; page++) {
                List<Api.SpaceItem> part = api.spaceVideos(mid, page, 30);
                if (part.isEmpty()) break;
                items.addAll(part);
                boolean hit = false;
                for (Api.SpaceItem item : part) {
                    if (known.contains(item.ident)) { hit = true; break; }
                }
                if (hit) break;
                // Video paging also stops once the collected count reaches api.lastSpaceCount
                // (when that is positive), or when a page returns fewer than 20 items.
                if (api.lastSpaceCount > 0 && items.size() >= api.lastSpaceCount) break;
                if (part.size() < 20) break;
                pause();
            }
        } else {
            for (int page = 0; page < 12; page++) {
                List<Api.SpaceItem> part = api.spaceOpus(mid, offset);
                if (part.isEmpty()) break;
                items.addAll(part);
                boolean hit = false;
                for (Api.SpaceItem item : part) {
                    if (known.contains(item.ident)) { hit = true; break; }
                }
                if (hit) break;
                // The next offset comes from spaceOpusOffset. A null or empty offset ends the
                // chain.
                offset = api.spaceOpusOffset(mid, offset);
                if (offset == null || offset.isEmpty()) break;
                pause();
            }
        }
        return items;
    }

    private void pause() {
        try {
            // Sleep of scanInterval seconds plus up to 500 ms of random jitter between page
            // requests.
            Thread.sleep((long) (settings.scanInterval * 1000.0 + Math.random() * 500.0));
        } catch (InterruptedException ignored) {}
    }

    /** 按频道过滤规则筛选：include 按空格分隔且需全部命中，exclude 命中任一即过滤；另按时长上下限过滤 */
    private boolean keep(JSONObject ch, Api.SpaceItem item) {
        JSONObject f = ch.optJSONObject("filters");
        if (f == null) return true;
        // Matching is case-insensitive on the title. Example: include "live 4k" needs both words,
        // and exclude "ad promo" drops a title containing either. Duration limits of 0 are off,
        // and items with duration 0 or less skip the duration checks.
        String title = item.title == null ? "" : item.title.toLowerCase();
        String include = f.optString("include", "").trim().toLowerCase();
        String exclude = f.optString("exclude", "").trim().toLowerCase();
        if (!include.isEmpty()) {
            for (String token : include.split("\\s+")) {
                if (!token.isEmpty() && !title.contains(token)) return false;
            }
        }
        if (!exclude.isEmpty()) {
            for (String token : exclude.split("\\s+")) {
                if (!token.isEmpty() && title.contains(token)) return false;
            }
        }
        int minDur = f.optInt("min_dur", 0);
        int maxDur = f.optInt("max_dur", 0);
        if (item.duration > 0) {
            if (minDur > 0 && item.duration < minDur) return false;
            if (maxDur > 0 && item.duration > maxDur) return false;
        }
        return true;
    }

    /**
     * The set of idents that count as already known: the seen list plus the since baseline when it
     * is set.
     */
    private synchronized Set<String> knownIds(JSONObject ch) {
        Set<String> known = new HashSet<>();
        JSONArray seen = ch.optJSONArray("seen");
        if (seen != null) {
            for (int i = 0; i < seen.length(); i++) known.add(seen.optString(i));
        }
        String since = ch.optString("since", "");
        if (!since.isEmpty()) known.add(since);
        return known;
    }

    private synchronized int scanChannel(JSONObject sub, String ckind, JSONObject ch, List<Api.SpaceItem> items) {
        List<String> order = new ArrayList<>();
        for (Api.SpaceItem item : items) order.add(item.ident);
        // An empty fetch leaves seen untouched and only records a status message.
        if (order.isEmpty()) {
            ch.put("last_message", "没有检索到作品");
            return 0;
        }
        String since = ch.optString("since", "");
        List<Api.SpaceItem> newItems = new ArrayList<>();
        // While since is empty, the scan records up to SEEN_LIMIT idents in seen, makes the newest
        // work the baseline and queues nothing.
        if (since.isEmpty()) {
            // 首次扫描：只建立基线，不下载旧作品
            JSONArray seen = new JSONArray();
            for (int i = 0; i < Math.min(order.size(), SEEN_LIMIT); i++) seen.put(order.get(i));
            ch.put("seen", seen);
            ch.put("since", order.get(0));
            ch.put("since_title", items.get(0).title);
            ch.put("last_message", "首次扫描仅建立基线（" + order.size() + " 个作品，不下载旧作品）");
            return 0;
        }
        // items is treated as newest first. Example: order E,D,C,B,A with since C gives pos 2, and
        // subList(0, 3) gives E,D,C, which includes the baseline item itself.
        int pos = order.indexOf(since);
        if (pos >= 0) {
            newItems.addAll(items.subList(0, pos + 1));
        } else {
            // When the baseline ident is not in the fetched list, falls back to comparing each
            // item's date string with fmtDate(since_time) as strings. If since_time is 0, nothing
            // is new.
            long sinceTime = ch.optLong("since_time", 0);
            if (sinceTime > 0) {
                String sinceDate = Api.fmtDate(sinceTime);
                for (Api.SpaceItem item : items) {
                    if (item.date != null && !item.date.isEmpty() && item.date.compareTo(sinceDate) >= 0) {
                        newItems.add(item);
                    }
                }
            }
        }
        Collections.reverse(newItems);  // 由旧到新排队
        JSONArray seenArr = ch.optJSONArray("seen");
        List<String> seen = new ArrayList<>();
        if (seenArr != null) for (int i = 0; i < seenArr.length(); i++) seen.add(seenArr.optString(i));
        List<Api.SpaceItem> toQueue = new ArrayList<>();
        int cap = data.optInt("max_new", 20);
        int filtered = 0;
        // Items already in seen are skipped without counting as filtered. Collection stops once
        // max_new items are accepted, so later new items wait for a future scan.
        for (Api.SpaceItem item : newItems) {
            if (seen.contains(item.ident)) continue;
            if (!keep(ch, item)) {
                filtered++;
                continue;
            }
            toQueue.add(item);
            if (toQueue.size() >= cap) break;
        }
        if (toQueue.isEmpty()) {
            ch.put("last_message", filtered > 0 ? "没有符合过滤规则的新作品" : "没有新作品");
            return 0;
        }
        String dir = ch.optString("dir", "");
        int queued = 0;
        for (Api.SpaceItem item : toQueue) {
            // Video tasks request all pages. Opus tasks carry subKind "opus". Both use the
            // channel's dir.
            if ("video".equals(ckind)) {
                Engine.VideoSpec spec = new Engine.VideoSpec();
                spec.ident = item.ident;
                spec.title = item.title;
                spec.dir = dir;
                spec.allPages = true;
                engine.addVideo(spec);
            } else {
                Engine.OpusSpec spec = new Engine.OpusSpec();
                spec.ident = item.ident;
                spec.subKind = "opus";
                spec.title = item.title;
                spec.dir = dir;
                engine.addOpus(spec);
            }
            queued++;
        }
        // 已见集合：新排队作品在前，并入旧记录，截断到上限
        List<String> merged = new ArrayList<>();
        for (Api.SpaceItem item : toQueue) merged.add(item.ident);
        for (String id : seen) if (!merged.contains(id)) merged.add(id);
        JSONArray out = new JSONArray();
        for (int i = 0; i < Math.min(merged.size(), SEEN_LIMIT); i++) out.put(merged.get(i));
        ch.put("seen", out);
        ch.put("last_new", toQueue.size());
        ch.put("last_message", "新增 " + toQueue.size() + " 个作品，已建 " + queued + " 个下载任务"
                + (filtered > 0 ? "，过滤掉 " + filtered + " 个" : ""));
        return toQueue.size();
    }
}
