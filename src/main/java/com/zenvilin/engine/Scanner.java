/*
 * Runs background scans of one user's space listings, collecting video and image-text entries page
 * by page into a Job that callers poll. start registers the Job in the shared map and queues run
 * on a single worker thread, so scans execute one at a time in submission order. get and cancel
 * look jobs up by id from other threads. run fetches the user name, then pages through videos
 * and/or opus according to kinds, pausing between pages, and finally records a status and summary
 * message on the Job.
 */
package com.zenvilin.engine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UP 主视频 / 图文 扫描器。
 * 分页抓取空间投稿，汇总成可下载列表。
 */
public class Scanner {

    /**
     * The worker thread writes Job fields and pollers read them; cancel is volatile and the item
     * lists are copy-on-write, so toJson can iterate them while pages are being appended.
     */
    public static class Job {
        /**
         * The id is the first 8 characters of a random UUID and serves as the key in jobs.
         */
        public String id = UUID.randomUUID().toString().substring(0, 8);
        public String mid = "";
        public String name = "";
        public String status = "running"; // running / done / error / canceled
        public String message = "正在检索…";
        public volatile boolean cancel = false;
        public List<Api.SpaceItem> videos = new CopyOnWriteArrayList<>();
        public List<Api.SpaceItem> opus = new CopyOnWriteArrayList<>();

        public JSONObject toJson() {
            try {
                JSONObject o = new JSONObject();
                o.put("id", id);
                o.put("mid", mid);
                o.put("name", name);
                o.put("status", status);
                o.put("message", message);
                o.put("videos", items(videos));
                o.put("opus", items(opus));
                return o;
            } catch (Throwable e) { throw rethrow(e); }
        }

        /**
         * Writes one flat object per entry, in list order, holding its kind, ident, title, cover,
         * date and duration.
         */
        static JSONArray items(List<Api.SpaceItem> list) {
            try {
                JSONArray a = new JSONArray();
                for (Api.SpaceItem it : list) {
                    JSONObject o = new JSONObject();
                    o.put("kind", it.kind); o.put("ident", it.ident); o.put("title", it.title);
                    o.put("cover", it.cover); o.put("date", it.date); o.put("duration", it.duration);
                    a.put(o);
                }
                return a;
            } catch (Throwable e) { throw rethrow(e); }
        }

        /** 原样抛出（包括受检异常），不做包装 */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so any Throwable, checked or not, propagates
            // unwrapped; the RuntimeException return type lets callers write throw rethrow(e) to
            // satisfy the compiler.
            throw (T) thrown;
        }
    }

    private final Engine engine;
    private final Api api;
    private final Settings settings;
    /**
     * start adds entries and nothing here removes them, so finished jobs stay retrievable by id.
     */
    private final Map<String, Job> jobs = Collections.synchronizedMap(new LinkedHashMap<>());
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    public Scanner(Engine engine) {
        this.engine = engine;
        this.api = engine.api;
        this.settings = engine.settings;
    }

    public Job start(String mid, List<String> kinds) {
        Job job = new Job();
        job.mid = mid;
        jobs.put(job.id, job);
        pool.submit(() -> run(job, kinds));
        return job;
    }

    public Job get(String id) { return jobs.get(id); }

    /**
     * An unknown id is ignored. Cancel only sets flags, and the worker notices at its next
     * page-loop check, so a request already in flight still finishes; run later sets the final
     * status to "canceled", or to "error" if it throws.
     */
    public void cancel(String id) {
        Job j = jobs.get(id);
        if (j != null) { j.cancel = true; j.status = "canceled"; j.message = "已取消"; }
    }

    private void pause() {
        try {
            // Waits scanInterval seconds plus up to 600 ms of random jitter, so 1.5 gives 1500 to
            // 2100 ms; an interrupt just ends the wait early.
            Thread.sleep((long) (settings.scanInterval * 1000.0 + Math.random() * 600.0));
        } catch (InterruptedException ignored) {}
    }

    private void run(Job job, List<String> kinds) {
        try {
            // The name lookup runs first; if it throws, no listing is fetched and the job ends in
            // error.
            job.name = api.userCard(job.mid).name;

            if (kinds.contains("video")) {
                job.message = "正在检索视频…";
                int pn = 1, total = 0;
                while (!job.cancel && pn <= settings.maxPages) {
                    List<Api.SpaceItem> got = api.spaceVideos(job.mid, pn, 30);
                    // The reported total is read after the first fetch and read again while it is
                    // still 0, so one page without a count does not fix total at zero.
                    if (total == 0) total = api.lastSpaceCount;
                    if (got.isEmpty()) break;
                    job.videos.addAll(got);
                    job.message = "已检索 " + job.videos.size() + " 个视频…";
                    // With a known total, collecting stops once it is reached; for total 65, the
                    // third page of 30 returns 5 and stops the loop. Without a total, a page under
                    // 20 items is taken as the last, and maxPages caps requests either way.
                    if (total > 0 && job.videos.size() >= total) break;
                    if (total <= 0 && got.size() < 20) break;
                    pn++;
                    pause();
                }
            }
            if (kinds.contains("opus")) {
                job.message = "正在检索图文…";
                String offset = "";
                int pages = 0;
                while (!job.cancel && pages < settings.maxPages) {
                    List<Api.SpaceItem> got = api.spaceOpus(job.mid, offset);
                    if (got.isEmpty()) break;
                    job.opus.addAll(got);
                    job.message = "已检索 " + job.opus.size() + " 个图文…";
                    // The next offset is derived from the offset of the page just fetched; a null
                    // or empty result ends paging, and pages caps requests at maxPages.
                    offset = api.spaceOpusOffset(job.mid, offset);
                    pages++;
                    if (offset == null || offset.isEmpty()) break;
                    pause();
                }
            }
            // Reaching this point after a cancel still keeps whatever was collected and reports
            // the counts under a canceled status.
            job.status = job.cancel ? "canceled" : "done";
            job.message = (job.cancel ? "已取消：视频 " : "检索完成：视频 ") + job.videos.size() + " 个，图文 " + job.opus.size() + " 个";
            engine.log("检索 " + job.name + "：" + job.message);
        } catch (Errors.RiskControl e) {
            job.status = "error";
            job.message = "触发风控，请稍后再试：" + e.getMessage();
            engine.log("检索风控：" + job.message);
        } catch (Exception e) {
            job.status = "error";
            job.message = "检索失败：" + e.getMessage();
            engine.log("检索失败：" + e.getMessage());
        }
    }
}
