/*
 * Robolectric tests that boot MainActivity, wait until its WebView has loaded the local server's
 * address, and then check what that server serves and what it saves. The first test checks the
 * default folders written to settings.json under the public Download folder. It also checks that
 * Back keeps the activity alive and that destroying the activity stops the server. The second test
 * blocks the public folder with a plain file and checks that the folders fall back to app-specific
 * external storage without being saved.
 */
package com.zenvilin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvilin.engine.Web;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The WebView is taken as the first child of the content view. The loop polls up to 200 times
     * at 50 ms (about 10 s), idling the paused main looper each pass so that posted load calls
     * run, and stops at the first non-null URL.
     */
    private static String loadedUrl(MainActivity a) throws InterruptedException {
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        String url = null;
        for (int i = 0; i < 200 && url == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(web).getLastLoadedUrl();
        }
        assertNotNull("WebView never loaded the server's URL", url);
        return url;
    }

    @Test
    public void bootsServesThePageAndSetsDefaultFolders() throws Exception {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ctl.get();
        String url = loadedUrl(a);
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/"));
        assertTrue(Web.get(url).contains("<html"));

        File settings = new File(a.getFilesDir(), "data/settings.json");
        JSONObject s = new JSONObject(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
        File pub = new File(Environment.getExternalStorageDirectory(), "Download/ZenviLin");
        assertEquals(new File(pub, "视频").getAbsolutePath(), s.getString("video_dir"));
        assertEquals(new File(pub, "图文").getAbsolutePath(), s.getString("opus_dir"));

        // Back on the first page keeps the app (and its server) running in the background.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.isFinishing());
        // After destroy, the server must refuse the request: Web.get is expected to throw
        // IOException, and returning normally fails the test.
        ctl.destroy();
        try {
            Web.get(url);
            fail("server still answers after onDestroy");
        } catch (IOException expected) {
        }
    }

    @Test
    public void withoutAWritablePublicFolderTheFallbackFoldersAreNotSavedAsDefaults() throws Exception {
        File blocker = new File(Environment.getExternalStorageDirectory(), "Download");
        blocker.getParentFile().mkdirs();
        // A regular file named Download means the public folder cannot be created as a directory
        // beneath it.
        Files.write(blocker.toPath(), new byte[0]);  // a file where the public folder would go
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ctl.get();
        String url = loadedUrl(a);
        String videoDir = Web.getJson(url + "api/settings").getJSONObject("settings").getString("video_dir");
        // The API still reports a folder, but it must lie under app-specific external storage.
        assertTrue(videoDir, videoDir.startsWith(a.getExternalFilesDir(null).getAbsolutePath()));
        // No settings.json may exist, so the fallback folders were not saved as defaults.
        assertFalse(new File(a.getFilesDir(), "data/settings.json").exists());
        ctl.destroy();
        blocker.delete();
    }
}
