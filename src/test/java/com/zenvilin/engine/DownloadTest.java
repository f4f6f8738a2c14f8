/*
 * Queues downloads directly on the Site rule's Engine and, once settle has waited for the tasks,
 * compares each saved file byte for byte with the sample media under stubs/sample/media. The video
 * and images helpers build a VideoSpec or OpusSpec and add it; settings such as quality, templates
 * and skipExisting are changed on engine.settings before the tasks are added. Failures are read
 * from each task's status and message. The cancel test raises apiInterval so that the task is
 * still running when it is canceled.
 */
package com.zenvilin.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Video and image downloads through Engine and the site stand-in. */
public class DownloadTest {
    @Rule
    public final Site site = new Site();
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        engine = site.engine;
    }


    /**
     * The three-part sample video with allPages true saves parts 1 to 3; the other tests pass
     * false and check only part 1.
     */
    private Engine.Task video(String ident, boolean allPages) {
        Engine.VideoSpec spec = new Engine.VideoSpec();
        spec.ident = ident;
        spec.allPages = allPages;
        return engine.addVideo(spec);
    }

    /**
     * subKind states what kind of post the ident names; the tests use opus, dynamic and article.
     */
    private Engine.Task images(String ident, String subKind) {
        Engine.OpusSpec spec = new Engine.OpusSpec();
        spec.ident = ident;
        spec.subKind = subKind;
        return engine.addOpus(spec);
    }

    /**
     * Checking isFile first makes a missing file fail with its path instead of an IO error from
     * readAllBytes.
     */
    private static void assertFile(File f, String media) throws Exception {
        assertTrue(f + " missing", f.isFile());
        assertArrayEquals(Site.media(media), Files.readAllBytes(f.toPath()));
    }

    @Test
    public void videoSavesEveryPartAtTheChosenQuality() throws Exception {
        // Quality is set before addVideo. The av id is accepted, and the files are named by the BV
        // id with the part number from 1.
        engine.settings.quality = "1080P";
        Engine.Task t = video("av170001", true);
        site.settle();
        assertEquals(t.message, "done", t.status);
        File dir = new File(engine.settings.videoDir);
        for (int p = 1; p <= 3; p++) assertFile(new File(dir, "三集连载-BV1Ab411c7mA-" + p + ".mp4"), "v" + p + ".mp4");
    }

    @Test
    public void imagesOfOpusDynamicAndArticleAreSavedInOrderWithTheirOwnExtension() throws Exception {
        images("9001", "opus");
        images("880001", "dynamic");
        images("7001", "article");
        // Each image keeps its own extension, so part 3 of post 9001 is saved as .gif while parts
        // 1 and 2 are .png.
        for (Engine.Task t : site.settle()) assertEquals(t.message, "done", t.status);
        File dir = new File(engine.settings.opusDir);
        assertFile(new File(dir, "第一组图-9001-1.png"), "red.png");
        assertFile(new File(dir, "第一组图-9001-3.gif"), "gray.gif");
        assertFile(new File(dir, "动态配图-880001-2.png"), "blue.png");
        assertFile(new File(dir, "示例专栏-7001-1.png"), "yellow.png");
    }

    @Test
    public void templatesNameFilesWithEveryVariableIntoTheSpecsFolder() throws Exception {
        // Both the <name> and ${name} forms appear, with English and Chinese variable names. The /
        // in the video template makes a subfolder under spec.dir, which replaces videoDir for that
        // task only, while the image still goes to opusDir.
        engine.settings.videoTemplate = "<UP主昵称>/${video_date} <video_page_title> [<实际清晰度>] <video_episode>";
        engine.settings.opusTemplate = "<opus_author>_<opus_date>_<专栏或动态图片序号>.<拓展名>";
        File own = site.data.resolve("own").toFile();
        Engine.VideoSpec spec = new Engine.VideoSpec();
        spec.ident = "BV1Cd411e7mB";
        spec.dir = own.getPath();
        engine.addVideo(spec);
        images("9002", "opus");
        site.settle();
        assertFile(new File(own, "示例UP主/20231116 合集第一期 [1080P 60帧] 1.mp4"), "v4.mp4");
        assertFile(new File(engine.settings.opusDir, "示例UP主_20231115_1.png"), "blue.png");
    }

    @Test
    public void aTitleWithASlashAndADottedNumberStaysOneFileWithItsExtension() throws Exception {
        JSONObject cat = site.read();
        // The slash in the title becomes an underscore, and the ".5" stays part of the name, so
        // the real extension is still appended.
        cat.getJSONArray("videos").getJSONObject(3).put("title", "AC/DC 现场 1.5");
        site.write(cat);
        engine.settings.videoTemplate = "<视频标题>";
        video("BV1Gh411i7mD", false);
        site.settle();
        assertFile(new File(engine.settings.videoDir, "AC_DC 现场 1.5.mp4"), "v6.mp4");
    }

    @Test
    public void existingFileIsSkippedOrGivenAFreeName() throws Exception {
        // A one-byte file already holds the default name. With skipExisting left on, the task
        // leaves that file alone and writes no -1 copy. With it off, the original is still
        // untouched and the download goes to the name with -1 inserted before the extension.
        File first = new File(engine.settings.videoDir, "合集第二期-BV1Ef411g7mC-1.mp4");
        first.getParentFile().mkdirs();
        Files.write(first.toPath(), new byte[]{1});
        video("BV1Ef411g7mC", false);
        site.settle();
        assertEquals(1, first.length());
        assertFalse(new File(first.getParentFile(), "合集第二期-BV1Ef411g7mC-1-1.mp4").exists());

        engine.settings.skipExisting = false;
        video("BV1Ef411g7mC", false);
        site.settle();
        assertEquals(1, first.length());
        assertFile(new File(first.getParentFile(), "合集第二期-BV1Ef411g7mC-1-1.mp4"), "v5.mp4");
    }

    @Test
    public void dashOnlyQualityAndUnknownIdsFailTheTaskWithApisMessage() throws Exception {
        // Three tasks that fail differently: a video whose parts only offer DASH at the default
        // quality, an unknown BV id, and an unknown post id. Each ends with the API's own message.
        Engine.Task dash = video("BV1Ab411c7mA", true);
        Engine.Task missing = video("BV1zz411zz7zz", false);
        Engine.Task noPost = images("123", "opus");
        site.settle();
        assertEquals("error", dash.status);
        assertTrue(dash.message, dash.message.contains("DASH"));
        assertEquals("视频不存在", missing.message);
        assertEquals("图文不存在", noPost.message);
    }

    @Test
    public void aPartsStreamCarriesItsBackupAddress() {
        // The backup address is the main URL with the mirror host segment swapped for the backup
        // one, and quality holds the label of the stream served.
        Api.Stream s = engine.api.playMp4("BV1Ab411c7mA", 502, 116);
        assertTrue(s.url, s.url.endsWith("/stub/v2.mp4"));
        assertEquals(s.url.replace("upos-sz-mirror", "upos-sz-backup"), s.backup);
        assertEquals("1080P 60帧", s.quality);
    }

    @Test
    public void cancelStopsARunningTaskWithoutLeavingAFile() throws Exception {
        // An apiInterval of 1 keeps the task running long enough to be canceled; the loop waits up
        // to 100 × 10 ms for it to reach running. Afterwards the video dir must be missing or
        // empty, with no partial file left.
        engine.settings.apiInterval = 1;
        Engine.Task t = video("BV1Cd411e7mB", false);
        for (int i = 0; i < 100 && !"running".equals(t.status); i++) Thread.sleep(10);
        engine.cancel(t.id);
        List<Engine.Task> all = site.settle();
        assertEquals("canceled", all.get(0).status);
        File[] left = new File(engine.settings.videoDir).listFiles();
        assertTrue(left == null || left.length == 0);
    }
}
