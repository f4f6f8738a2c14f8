/*
 * Exercises Scanner jobs and Subs checks against the stub catalogue, writing newer videos for
 * creator 1001 to disk when a test needs them. Scanner.start returns a Job at once and fills it in
 * the background, so finish polls its status. Subs.checkNow returns the number of works queued per
 * channel, and the downloads it queues are awaited with site.settle. Creator 1002 answers with
 * risk control, which starts the Http cool-down; reflection on the private dueSub then shows that
 * no subscription is picked until coolDownUntil is cleared.
 */
package com.zenvilin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Scanning a creator and following subscriptions, through the site stand-in. */
public class ScanSubsTest {
    @Rule
    public final Site site = new Site();
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        engine = site.engine;
    }


    /** Adds videos of creator 1001, newer than every sample video, in the given order. */
    private void addVideos(String... titles) throws Exception {
        // n is the list length before each addition, so bvid, aid and cid stay unique across calls
        // and pubdate rises in call order.
        JSONObject cat = site.read();
        for (String title : titles) {
            int n = cat.getJSONArray("videos").length();
            cat.getJSONArray("videos").put(new JSONObject().put("bvid", "BV1New" + n).put("aid", "9" + n)
                    .put("title", title).put("owner", "1001").put("pubdate", 1800000000L + n)
                    .put("pages", new JSONArray().put(new JSONObject().put("cid", 9000 + n).put("duration", 100)
                            .put("files", new JSONObject().put("116", "v6.mp4")))));
        }
        site.write(cat);
    }

    /**
     * Polls for at most 400 × 25 ms, about 10 s, and returns the job even if it is still running,
     * so the caller asserts its status.
     */
    private static Scanner.Job finish(Scanner.Job job) throws InterruptedException {
        for (int i = 0; i < 400 && "running".equals(job.status); i++) Thread.sleep(25);
        return job;
    }

    @Test
    public void scanListsEveryWorkOverSeveralPagesAndCancelStopsIt() throws Exception {
        // The 33 added videos plus the creator's 3 sample videos give the 36 expected, spread over
        // several pages.
        String[] many = new String[33];
        Arrays.fill(many, "批量");
        addVideos(many);
        Scanner.Job job = finish(engine.scanner.start("1001", Arrays.asList("video", "opus")));
        assertEquals(job.message, "done", job.status);
        assertEquals("示例UP主", job.name);
        assertEquals(36, job.videos.size());
        assertEquals(4, job.opus.size());
        assertEquals("9004", job.opus.get(0).ident);

        // A half-second scanInterval slows paging so that the cancel lands mid-scan. The 700 ms
        // sleep lets the job settle before its status is read, and the opus list stays empty
        // because the scan is stopped during the videos.
        engine.settings.scanInterval = 0.5;
        Scanner.Job stopped = engine.scanner.start("1001", Arrays.asList("video", "opus"));
        engine.scanner.cancel(stopped.id);
        finish(stopped);
        Thread.sleep(700);
        assertEquals("canceled", stopped.status);
        assertTrue(stopped.message, stopped.message.startsWith("已取消"));
        assertTrue(stopped.videos.size() < 36 && stopped.opus.isEmpty());

        Scanner.Job risky = finish(engine.scanner.start("1002", Arrays.asList("video")));
        assertEquals("error", risky.status);
        assertTrue(risky.message, risky.message.startsWith("触发风控"));
    }

    @Test
    public void firstCheckSetsTheBaselineAndLaterChecksQueueOnlyNewFilteredAndCappedWorks() throws Exception {
        // The exclude filter drops the new title containing that word; with both duration limits
        // at 0 the 100-second videos still pass.
        JSONObject channel = new JSONObject().put("enabled", true)
                .put("filters", new JSONObject().put("exclude", "预告").put("min_dur", 0).put("max_dur", 0));
        String id = engine.subs.upsert(new JSONObject().put("mid", "1001").put("kind", "up")
                .put("video", channel).put("opus", new JSONObject().put("enabled", false)))
                .getJSONObject("sub").getString("id");
        // The first check queues nothing and records the newest existing video as since, so only
        // later works count as new.
        assertEquals(0, engine.subs.checkNow(id).getInt("video"));
        JSONObject video = engine.subs.snapshot().getJSONArray("subs").getJSONObject(0).getJSONObject("video");
        assertEquals("BV1Ef411g7mC", video.getString("since"));
        assertTrue(engine.tasks().isEmpty());

        addVideos("新一", "新二预告", "新三");
        // Of three new videos one is filtered out. With max_new at 1 the checks queue 1, then 1,
        // then 0, oldest first, which is why the tasks come out in that order.
        engine.subs.setConfig(new JSONObject().put("max_new", 1));
        assertEquals(1, engine.subs.checkNow(id).getInt("video"));
        assertEquals(1, engine.subs.checkNow(id).getInt("video"));
        assertEquals(0, engine.subs.checkNow(id).getInt("video"));
        List<Engine.Task> tasks = site.settle();
        assertEquals(2, tasks.size());
        assertEquals("新一", tasks.get(0).title);
        assertEquals("新三", tasks.get(1).title);
        assertEquals("done", tasks.get(1).status);
    }

    @Test
    public void riskControlDuringACheckStartsTheCoolDownDuringWhichNothingIsScheduled() throws Exception {
        engine.subs.setConfig(new JSONObject().put("enabled", true));
        String id = engine.subs.upsert(new JSONObject().put("mid", "1002").put("video", new JSONObject().put("enabled", true))
                .put("opus", new JSONObject().put("enabled", false))).getJSONObject("sub").getString("id");
        // Clears any earlier cool-down so that only this check can start one.
        engine.http.coolDownUntil = 0;
        engine.subs.checkNow(id);
        assertTrue(engine.http.cooling());
        JSONObject sub = engine.subs.snapshot().getJSONArray("subs").getJSONObject(0);
        assertEquals("触发风控", sub.getJSONObject("video").getString("last_error"));

        engine.subs.upsert(new JSONObject().put("id", id).put("mid", "1001"));  // due again at once
        // lastScanAt is reset as well so that only the cool-down decides: dueSub returns null
        // while cooling and a subscription once coolDownUntil is cleared.
        engine.subs.lastScanAt = 0;
        Method due = Subs.class.getDeclaredMethod("dueSub");
        due.setAccessible(true);
        assertNull(due.invoke(engine.subs));
        engine.http.coolDownUntil = 0;
        assertNotNull(due.invoke(engine.subs));
    }
}
