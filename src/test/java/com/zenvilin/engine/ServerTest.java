/*
 * Checks Server's JSON routes through Web against the Site rule's engine. resolve turns a link or
 * id into a description, queue adds videos and posts as tasks, tasks lists and cancels them,
 * settings normalises and stores values, and log returns progress lines. The static
 * Server.recognize is checked on its own against each link form, returning a kind and an id or
 * null. Tests that need files wait with site.settle before reading tasks or the disk.
 */
package com.zenvilin.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** The page's jobs through Server's routes, with the engine and the site stand-in. */
public class ServerTest {
    @Rule
    public final Site site = new Site();
    private String base;

    @Before
    public void setUp() throws Exception {
        base = site.serve();
    }


    private JSONObject post(String route, JSONObject body) throws Exception {
        return Web.post(base + route, body);
    }

    /**
     * resolve takes the raw text and answers either a description or an error field.
     */
    private JSONObject resolve(String input) throws Exception {
        return post("resolve", new JSONObject().put("input", input));
    }

    @Test
    public void recognisesAndQueuesAVideoSeasonAndAPost() throws Exception {
        // The query string after the id is ignored; the video belongs to a two-entry season, and
        // season_all is false.
        JSONObject v = resolve("https://www.bilibili.com/video/BV1Cd411e7mB/?spm_id_from=x");
        assertEquals("合集第一期", v.getString("title"));
        assertEquals("示例UP主", v.getString("author"));
        assertEquals(2, v.getJSONArray("season").length());
        assertFalse(v.getBoolean("season_all"));
        JSONObject p = resolve("https://www.bilibili.com/opus/9001");
        assertEquals(3, p.getInt("count"));

        JSONArray videos = new JSONArray();
        // Both season entries go to queue unchanged, together with one post, so three tasks are
        // expected.
        for (int i = 0; i < 2; i++) videos.put(v.getJSONArray("season").getJSONObject(i));
        post("queue", new JSONObject().put("videos", videos)
                .put("opus", new JSONArray().put(new JSONObject().put("ident", "9001").put("sub_kind", "opus"))));
        site.settle();
        JSONArray tasks = Web.getJson(base + "tasks").getJSONArray("tasks");
        assertEquals(3, tasks.length());
        for (int i = 0; i < 3; i++) assertEquals("done", tasks.getJSONObject(i).getString("status"));
        assertTrue(new File(site.engine.settings.videoDir, "合集第二期-BV1Ef411g7mC-1.mp4").isFile());
        assertTrue(new File(site.engine.settings.opusDir, "第一组图-9001-2.png").isFile());
        // Once the post is done, the log holds a completion line naming its title.
        assertTrue(Web.getJson(base + "log").getJSONArray("lines").toString().contains("完成：第一组图"));
    }

    @Test
    public void cancelFromTheTaskList() throws Exception {
        // An apiInterval of 1 keeps the task from finishing before the cancel arrives; its id is
        // read back from the tasks listing.
        site.engine.settings.apiInterval = 1;
        post("queue", new JSONObject().put("videos", new JSONArray().put(new JSONObject().put("ident", "BV1Cd411e7mB"))));
        String id = Web.getJson(base + "tasks").getJSONArray("tasks").getJSONObject(0).getString("id");
        assertTrue(post("tasks/cancel", new JSONObject().put("id", id)).getBoolean("ok"));
        site.settle();
        assertEquals("canceled", Web.getJson(base + "tasks").getJSONArray("tasks").getJSONObject(0).getString("status"));
    }

    @Test
    public void savedSettingsComeBackNormalized() throws Exception {
        // Each bad value comes back normalised. The unknown 8K quality becomes 1080P60, the 0.1
        // interval is raised to 0.5, the blank template is replaced by the default, and max_pages
        // 0 is raised to 1. The proxy is stored as given and is read back by a later GET.
        JSONObject s = post("settings", new JSONObject().put("quality", "8K").put("api_interval", 0.1)
                .put("video_template", " ").put("max_pages", 0).put("proxy", "127.0.0.1:7890")).getJSONObject("settings");
        assertEquals("1080P60", s.getString("quality"));
        assertEquals(0.5, s.getDouble("api_interval"), 0);
        assertEquals("<video_title>-<video_id>-<video_episode>.<ext>", s.getString("video_template"));
        assertEquals(1, s.getInt("max_pages"));
        JSONObject again = Web.getJson(base + "settings");
        assertEquals("127.0.0.1:7890", again.getJSONObject("settings").getString("proxy"));
        // The GET reply also carries the quality list, matching Settings.qualityList in length,
        // and six template hints.
        assertEquals(Settings.qualityList().length(), again.getJSONArray("qualities").length());
        assertEquals(6, again.getJSONArray("hints").length());
    }

    @Test
    public void emptyUnknownAndMissingInputsGetAMessage() throws Exception {
        // Blank text, text matching no pattern, and a well-formed but unknown id each get a
        // different error message.
        assertEquals("请输入链接或 ID", resolve(" ").getString("error"));
        assertTrue(resolve("hello").getString("error").startsWith("无法识别"));
        assertEquals("视频不存在", resolve("BV1zz411zz7zz").getString("error"));
    }

    @Test
    public void recognitionOfEachKindOfLink() {
        // Each row is input, expected kind and expected id. AV ids come back lowercased, bare
        // numbers and uid: mean a space, ep keeps its prefix while ss drops it, and the
        // watch-later link always gives the id watchlater.
        String[][] cases = {
                {"BV1Ab411c7mA", "video", "BV1Ab411c7mA"},
                {"https://www.bilibili.com/video/av170001/", "video", "av170001"},
                {"AV170001", "video", "av170001"},
                {"https://www.bilibili.com/opus/9001", "opus", "9001"},
                {"https://t.bilibili.com/880001?share=1", "dynamic", "880001"},
                {"https://www.bilibili.com/dynamic/880001", "dynamic", "880001"},
                {"cv7001", "article", "7001"},
                {"https://www.bilibili.com/read/cv7001", "article", "7001"},
                {"https://space.bilibili.com/1001/upload/video", "space", "1001"},
                {"uid:1001", "space", "1001"},
                {"1001", "space", "1001"},
                {"https://www.bilibili.com/bangumi/play/ss3001", "bangumi", "3001"},
                {"https://www.bilibili.com/bangumi/play/ep40001", "bangumi", "ep40001"},
                {"https://space.bilibili.com/1001/favlist?fid=777", "fav", "777"},
                {"ml777", "fav", "777"},
                {"https://www.bilibili.com/watchlater/#/list", "toview", "watchlater"},
        };
        for (String[] c : cases) assertArrayEquals(c[0], new String[]{c[1], c[2]}, Server.recognize(c[0]));
        // A site link without a recognised path gives null.
        assertNull(Server.recognize("https://www.bilibili.com/"));
    }
}
