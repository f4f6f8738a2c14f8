/*
 * The download engine. It loads Settings from settings.json in the data folder, builds Http, Api,
 * the Scanner and Subs (on subs.json) and starts Subs' background loop. addVideo and addOpus queue
 * tasks; at most settings.concurrency of them run at once, each on its own worker. A video task
 * saves each chosen part as a single-file MP4 named by video_template; an image task saves every
 * image of an opus, a dynamic or an article named by opus_template. log keeps the recent lines.
 */
package com.zenvilin.engine;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 下载引擎：设置、任务队列、视频与图文下载、日志。 */
public class Engine {
    /**
     * Request for one video task. ident goes to api.video, an empty or null dir falls back to
     * settings.videoDir, and allPages false keeps only the first page.
     */
    public static class VideoSpec {
        public String ident = "";
        public String title = "";
        public String dir = "";
        public boolean allPages;
    }

    /**
     * Request for one image task. subKind picks the Api call in opusInfo, where any value other
     * than dynamic or article goes to api.opus.
     */
    public static class OpusSpec {
        public String ident = "";
        public String subKind = "opus";   // opus | dynamic | article
        public String title = "";
        public String dir = "";
    }

    /** 一个下载任务；status: queued / running / done / error / canceled */
    public static class Task {
        public final String id = UUID.randomUUID().toString().substring(0, 8);
        public final String kind;
        /**
         * Title, status, progress and message are volatile because the worker thread writes them
         * while server threads read them through tasks() and toJson.
         */
        public volatile String title;
        public volatile String status = "queued";
        public volatile double progress;
        public volatile String message = "等待中";
        /**
         * Set by cancel and shutdown. A running task sees it at its next checkCancel or when its
         * download callback returns false, and run then marks it canceled.
         */
        volatile boolean cancel;
        final VideoSpec video;
        final OpusSpec opus;

        Task(VideoSpec video, OpusSpec opus) {
            this.video = video;
            this.opus = opus;
            this.kind = video != null ? "video" : opus.subKind;
            this.title = video != null ? video.title : opus.title;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("kind", kind);
            o.put("ident", video != null ? video.ident : opus.ident);
            o.put("title", title == null ? "" : title);
            o.put("status", status);
            o.put("progress", progress);
            o.put("message", message);
            return o;
        }
    }

    private static final int LOG_LINES = 300;

    public final File dataDir;
    public final Settings settings;
    public final Http http;
    public final Api api;
    public final Scanner scanner;
    public final Subs subs;
    private final Deque<String> logLines = new ArrayDeque<>();
    /**
     * Holds every task ever queued, in insertion order, guarded by this. pump walks it in that
     * order, so queued tasks start first in, first out. Entries stay after a task ends, so tasks()
     * lists finished ones too.
     */
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    /**
     * The cached pool makes a thread whenever one is needed; pump, not the pool, keeps the
     * concurrency limit. Daemon threads never block JVM exit.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "zenvilin-task");
        t.setDaemon(true);
        return t;
    });
    /**
     * Counts tasks handed to workers and not yet finished; it changes only while the lock on this
     * is held.
     */
    private int running;

    public Engine(File dataDir) {
        this.dataDir = dataDir;
        // Order matters here. Http needs settings, Api needs http, and Scanner and Subs receive
        // this engine, so they come last. Subs' loop starts only after every final field is
        // assigned.
        this.settings = Settings.load(new File(dataDir, "settings.json"), dataDir);
        this.http = new Http(settings, new File(dataDir, "cookie.txt"));
        this.api = new Api(http);
        this.scanner = new Scanner(this);
        this.subs = new Subs(this, new File(dataDir, "subs.json"));
        subs.start();
        log("引擎已启动，数据目录 " + dataDir.getAbsolutePath());
    }

    public void log(String line) {
        String stamped = new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + line;
        synchronized (logLines) {
            logLines.addLast(stamped);
            while (logLines.size() > LOG_LINES) logLines.removeFirst();
        }
    }

    public List<String> recentLog() {
        synchronized (logLines) { return new ArrayList<>(logLines); }
    }

    /** 规范化后写入 settings.json */
    public void saveSettings() {
        settings.normalize(dataDir);
        Settings.save(new File(dataDir, "settings.json"), settings);
    }

    public Task addVideo(VideoSpec spec) { return enqueue(new Task(spec, null)); }

    public Task addOpus(OpusSpec spec) { return enqueue(new Task(null, spec)); }

    private Task enqueue(Task t) {
        synchronized (this) { tasks.put(t.id, t); }
        log("加入队列：" + t.kind + " " + (t.video != null ? t.video.ident : t.opus.ident));
        pump();
        return t;
    }

    public synchronized List<Task> tasks() { return new ArrayList<>(tasks.values()); }

    /**
     * A queued task is marked canceled here so pump skips it. A running one stays running until
     * its worker sees the flag, and a finished one just gets the flag and keeps its status.
     * Returns false only for an unknown id.
     */
    public synchronized boolean cancel(String id) {
        Task t = tasks.get(id);
        if (t == null) return false;
        t.cancel = true;
        if ("queued".equals(t.status)) { t.status = "canceled"; t.message = "已取消"; }
        return true;
    }

    /** 按 settings.concurrency 启动排队中的任务 */
    private synchronized void pump() {
        for (Task t : tasks.values()) {
            if (running >= settings.concurrency) return;
            if (!"queued".equals(t.status)) continue;
            t.status = "running";
            t.message = "开始下载";
            running++;
            workers.execute(() -> run(t));
        }
    }

    private void run(Task t) {
        try {
            if (t.video != null) runVideo(t, t.video);
            else runOpus(t, t.opus);
            // Forced to 1 on success, since the download callbacks update progress only when the
            // server sends a length.
            t.progress = 1;
            t.status = "done";
            log("完成：" + t.title);
        } catch (CancellationException e) {
            t.status = "canceled";
            t.message = "已取消";
        } catch (Exception e) {
            t.status = "error";
            t.message = String.valueOf(e.getMessage());
            log("失败：" + t.title + "：" + t.message);
        } finally {
            // Runs whatever the outcome: the slot is given back and pump is called again, so the
            // next queued task takes it.
            synchronized (this) { running--; }
            pump();
        }
    }

    private void runVideo(Task t, VideoSpec spec) throws IOException {
        t.message = "读取视频信息";
        Api.VideoInfo v = api.video(spec.ident);
        t.title = v.title;
        List<Api.Page> pages = spec.allPages ? v.pages : v.pages.subList(0, 1);
        File dir = new File(spec.dir == null || spec.dir.isEmpty() ? settings.videoDir : spec.dir);
        // The quality label from settings becomes the site's qn code, e.g. 1080P gives 80.
        int qn = Const.QUALITY.get(settings.quality);
        int saved = 0, skipped = 0;
        for (int i = 0; i < pages.size(); i++) {
            checkCancel(t);
            // Waits settings.apiInterval seconds before each play-URL request, including the first
            // page's.
            pause(settings.apiInterval);
            Api.Page p = pages.get(i);
            Api.Stream s = api.playMp4(v.bvid, p.cid, qn);
            Map<String, String> vars = new HashMap<>();
            vars.put("video_title", v.title);
            vars.put("video_id", v.bvid);
            vars.put("video_episode", String.valueOf(p.index));
            vars.put("video_page_title", p.part);
            vars.put("video_author", v.ownerName);
            vars.put("video_quality", s.quality);
            vars.put("video_date", v.pubdate);
            vars.put("ext", "mp4");
            File f = target(dir, settings.videoTemplate, vars, v.bvid + "-" + p.index, "mp4");
            // null means the file exists and skipExisting is on, so the page is counted as skipped
            // and nothing is downloaded.
            if (f == null) { skipped++; continue; }
            final int done = i, n = pages.size();
            t.message = "下载第 " + p.index + " P（" + s.quality + "）";
            // Overall progress is finished pages plus the current page's byte fraction, over the
            // page count. With i = 1 of 4 pages and half the bytes in, it is (1 + 0.5) / 4 =
            // 0.375. Returning false once cancel is set stops the download.
            Http.Progress progress = (got, total) -> {
                if (total > 0) t.progress = (done + (double) got / total) / n;
                return !t.cancel;
            };
            String referer = "https://www.bilibili.com/video/" + v.bvid;
            // Only an IOException from the main URL triggers one retry on the backup URL, with the
            // same file and callback. CancellationException is not an IOException, so a cancel is
            // never retried. Without a backup, the first error propagates.
            try {
                http.download(s.url, referer, f, progress);
            } catch (IOException e) {
                if (s.backup.isEmpty()) throw e;
                http.download(s.backup, referer, f, progress);
            }
            saved++;
        }
        t.message = "已保存 " + saved + " 个文件" + (skipped > 0 ? "，跳过已存在 " + skipped + " 个" : "");
    }

    private void runOpus(Task t, OpusSpec spec) throws IOException {
        t.message = "读取图文信息";
        Api.OpusInfo info = opusInfo(spec.subKind, spec.ident);
        t.title = info.title;
        File dir = new File(spec.dir == null || spec.dir.isEmpty() ? settings.opusDir : spec.dir);
        int saved = 0, skipped = 0;
        for (int i = 0; i < info.images.size(); i++) {
            checkCancel(t);
            // No pause comes before the first image, so n images wait n - 1 times
            // settings.fileInterval; video pages, by contrast, each wait.
            if (i > 0) pause(settings.fileInterval);
            String url = info.images.get(i);
            String ext = extension(url);
            Map<String, String> vars = new HashMap<>();
            vars.put("opus_title", info.title);
            vars.put("opus_id", info.ident);
            vars.put("opus_order", String.valueOf(i + 1));
            vars.put("opus_author", info.author);
            vars.put("opus_date", info.pubdate);
            vars.put("ext", ext);
            File f = target(dir, settings.opusTemplate, vars, info.ident + "-" + (i + 1), ext);
            if (f == null) { skipped++; continue; }
            final int done = i, n = info.images.size();
            t.message = "下载第 " + (i + 1) + "/" + n + " 张";
            http.download(url, "https://www.bilibili.com/", f, (got, total) -> {
                if (total > 0) t.progress = (done + (double) got / total) / n;
                return !t.cancel;
            });
            saved++;
        }
        t.message = "已保存 " + saved + " 张图片" + (skipped > 0 ? "，跳过已存在 " + skipped + " 张" : "");
    }

    /** 图文、动态或专栏的信息，按 subKind 取 */
    public Api.OpusInfo opusInfo(String subKind, String ident) {
        // A null subKind, or any value other than dynamic and article, goes to api.opus.
        if ("dynamic".equals(subKind)) return api.dynamic(ident);
        return "article".equals(subKind) ? api.article(ident) : api.opus(ident);
    }

    /** 按模板得到目标文件；已存在时 skip_existing 返回 null，否则另取不冲突的名字 */
    private File target(File dir, String template, Map<String, String> vars, String fallback, String ext) {
        // When the rendered path contains folders, f's parent lies below dir, so Naming.unique
        // gets f's own parent and name. Only an existing file leads to a skip or a new name.
        File f = new File(dir, Naming.ensureExtPath(Naming.renderPath(template, vars, fallback), ext));
        if (!f.exists()) return f;
        if (settings.skipExisting) {
            log("已存在，跳过：" + f.getPath());
            return null;
        }
        return Naming.unique(f.getParentFile(), f.getName());
    }

    /** 图片地址的扩展名（去掉查询串），没有时用 jpg */
    static String extension(String url) {
        // Query and fragment are cut first, then the last path segment is taken, so a URL ending
        // /a/b.PNG?x=1 gives png. A name with no dot or only a leading one like .png gives jpg. So
        // does an extension that is not 1 to 5 lowercase letters or digits.
        String path = url.replaceAll("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
        return ext.matches("[a-z0-9]{1,5}") ? ext : "jpg";
    }

    private static void checkCancel(Task t) {
        if (t.cancel) throw new CancellationException("已取消");
    }

    /**
     * Fractional seconds work, e.g. 1.5 sleeps 1500 ms, and zero or less returns at once. An
     * interrupt ends the sleep early, and the flag is set again so later blocking calls see it.
     */
    private static void pause(double seconds) {
        if (seconds <= 0) return;
        try {
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public JSONArray tasksJson() {
        JSONArray a = new JSONArray();
        for (Task t : tasks()) a.put(t.toJson());
        return a;
    }

    /** 停止追更循环与下载线程 */
    public void shutdown() {
        // Subs is closed first. Every task then gets the cancel flag, and shutdownNow interrupts
        // the workers, which ends any pause early.
        subs.close();
        synchronized (this) {
            for (Task t : tasks.values()) t.cancel = true;
        }
        workers.shutdownNow();
    }
}
