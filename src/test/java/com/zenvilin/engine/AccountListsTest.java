/*
 * Drives the app's HTTP API end to end: each test gets the Site rule's stub and engine, calls
 * Server's routes through Web, and checks the JSON replies and the files written. Login goes
 * through the QR route, then three polls whose message changes once the QR link is fetched. The
 * favourites and to-view test depends on that login, and the season test resolves an episode link
 * to an id before listing and queueing it. Catalogue edits made with site.read and site.write come
 * before the calls that should see them.
 */
package com.zenvilin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** QR login and the lists to download from, through Server's routes and the site stand-in. */
public class AccountListsTest {
    /**
     * A new rule instance per test gives each test its own temp data directory, stub and engine,
     * so no login or task carries over between tests; base is taken from it in setUp.
     */
    @Rule
    public final Site site = new Site();
    private String base;

    @Before
    public void setUp() throws Exception {
        base = site.serve();
    }


    /**
     * Returns only the message field of the poll reply for the key handed out by the QR route.
     */
    private String poll(String key) throws Exception {
        return Web.getJson(base + "login/poll?key=" + key).getString("message");
    }

    /**
     * The QR reply must carry an SVG, and the three polls must report their messages in exactly
     * this order: before the link is opened, after it is opened, and then the final login result.
     */
    private void login() throws Exception {
        JSONObject qr = Web.post(base + "login/qr", new JSONObject());
        assertTrue(qr.getString("svg").startsWith("<svg"));
        assertEquals("未扫码", poll(qr.getString("key")));
        Web.get(qr.getString("url"));  // the phone opens the QR's link
        assertEquals("已扫码，等待确认", poll(qr.getString("key")));
        assertEquals("登录成功", poll(qr.getString("key")));
    }

    @Test
    public void qrLoginEndsLoggedInAndSurvivesARestart() throws Exception {
        assertFalse(Web.getJson(base + "nav").getBoolean("is_login"));
        login();
        JSONObject nav = Web.getJson(base + "nav");
        assertTrue(nav.getBoolean("is_login"));
        assertEquals("示例用户", nav.getString("uname"));
        assertTrue(nav.getBoolean("vip"));

        // A second Engine on the same data directory must already be logged in, so the login is
        // kept on disk; it is shut down in finally even when the assert fails.
        Engine again = new Engine(site.data.toFile());
        try {
            assertTrue(again.api.nav().getBoolean("is_login"));
        } finally {
            again.shutdown();
        }
    }

    @Test
    public void favouritesAndToViewAreRefusedBeforeLoginAndListedAfter() throws Exception {
        JSONObject cat = site.read();
        JSONArray fav = cat.getJSONArray("favourites").getJSONObject(0).getJSONArray("videos");
        // The sample folder already holds two entries, so adding 21 makes 23: page 1 returns 20
        // with has_more, and page 2 returns 3, whose third item (index 2, overall index 22) is the
        // last one added, BV1Fav20.
        for (int i = 0; i < 21; i++) {
            cat.getJSONArray("videos").put(new JSONObject().put("bvid", "BV1Fav" + i).put("title", "收藏" + i)
                    .put("pages", new JSONArray().put(new JSONObject().put("cid", 8000 + i).put("files", new JSONObject()))));
            fav.put("BV1Fav" + i);
        }
        site.write(cat);
        // Before login both list routes answer with an error field in the JSON instead of items.
        assertEquals("收藏夹需要登录：先在「账号」页登录", Web.getJson(base + "fav?id=777&page=1").getString("error"));
        assertTrue(Web.getJson(base + "toview").getString("error").startsWith("稍后再看需要登录"));

        login();
        JSONObject first = Web.getJson(base + "fav?id=777&page=1");
        assertEquals(20, first.getJSONArray("items").length());
        assertTrue(first.getBoolean("has_more"));
        JSONObject second = Web.getJson(base + "fav?id=777&page=2");
        assertEquals("BV1Fav20", second.getJSONArray("items").getJSONObject(2).getString("ident"));
        assertFalse(second.getBoolean("has_more"));
        assertEquals("BV1Cd411e7mB", Web.getJson(base + "toview").getJSONArray("items").getJSONObject(0).getString("ident"));
    }

    @Test
    public void aSeasonIsListedByEpisodeAndQueued() throws Exception {
        // An episode link resolves to an id that the bangumi route turns into two episode items;
        // those items are posted to queue unchanged and produce one file per episode.
        JSONObject r = Web.post(base + "resolve", new JSONObject().put("input", "https://www.bilibili.com/bangumi/play/ep40001"));
        JSONArray items = Web.getJson(base + "bangumi?id=" + r.getString("id")).getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("BV1Jk411l7mE", items.getJSONObject(0).getString("ident"));
        assertEquals(1440, items.getJSONObject(0).getInt("duration"));
        Web.post(base + "queue", new JSONObject().put("videos", items));
        // settle waits until no task is queued or running, so the files exist before they are
        // checked.
        site.settle();
        assertTrue(new File(site.engine.settings.videoDir, "番剧 第1话-BV1Gh411i7mD-1.mp4").isFile());
        assertTrue(new File(site.engine.settings.videoDir, "番剧 第2话-BV1Jk411l7mE-1.mp4").isFile());
    }
}
