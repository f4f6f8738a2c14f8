/*
 * Hosts a full-screen WebView as the app's whole UI. onCreate sets up the view and a partial wake
 * lock, asks for storage access, and then hands the slow work to a background thread. That thread,
 * boot, unpacks the bundled web assets, builds the Engine, picks default output folders on first
 * run, and starts the Server on the loopback address. Only after that does it load the server's
 * URL into the WebView on the UI thread. Back walks the WebView history before sending the task to
 * the background, and onDestroy releases the lock, the server and the engine.
 */
package com.zenvilin.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenvilin.engine.Engine;
import com.zenvilin.engine.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 安卓入口：启动 Java 下载引擎 + 本地 HTTP 服务，WebView 加载移动端 UI。 */
public class MainActivity extends Activity {
    private static final String TAG = "ZenviLin";
    private WebView web;
    private Server server;
    private Engine engine;
    private PowerManager.WakeLock wakeLock;
    /**
     * Default local port; boot replaces it with the port the server reports after it starts.
     */
    private int port = 2196;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        web = new WebView(this);
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setTextZoom(100);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {
                // Only pages served by the local server stay in the WebView. Any other URL goes to
                // the system as a view intent, and it is still cancelled here when no app can
                // handle it.
                if (u.startsWith("http://127.0.0.1")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Exception ignored) {}
                return true;
            }
        });
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running while the screen is off. It is acquired
            // with no timeout and released only in onDestroy.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZenviLin:download");
            wakeLock.acquire();
        } catch (Exception ignored) {}
        requestStorage();
        // web must already exist before this thread starts, because boot posts loads to it from
        // its callbacks.
        new Thread(this::boot, "zenvilin-boot").start();
    }

    private void requestStorage() {
        try {
            // API 30 and later needs all-files access granted on a settings screen; older versions
            // use the runtime write and read permissions instead.
            if (Build.VERSION.SDK_INT >= 30) {
                if (!Environment.isExternalStorageManager())
                    startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
            } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } catch (Exception ignored) {}
    }

    /** 公共可写目录（"Download/ZenviLin"），不可写时返回 null。 */
    private static File publicRoot() {
        File d = new File(Environment.getExternalStorageDirectory(), "Download/ZenviLin");
        try {
            d.mkdirs();
            File t = new File(d, ".w");
            // The mkdirs result is ignored, so creating and then deleting a probe file is what
            // proves the folder is writable.
            if (t.exists() || t.createNewFile()) { t.delete(); return d; }
        } catch (Exception ignored) {}
        return null;
    }

    private void boot() {
        try {
            File data = new File(getFilesDir(), "data"); data.mkdirs();
            File webDir = new File(getFilesDir(), "web");
            copyAssets("web", webDir);
            engine = new Engine(data);
            File pub = publicRoot();
            // Defaults are written only when no settings.json exists yet, so later user choices
            // survive restarts. Without a writable public root (storage access may not be granted
            // yet), the folders go under the app-specific external directory for this run only and
            // are not saved, so a later start with access still picks the public root.
            if (!new File(data, "settings.json").exists()) {
                File root = pub == null ? new File(getExternalFilesDir(null), "ZenviLin") : pub;
                engine.settings.videoDir = new File(root, "视频").getAbsolutePath();
                engine.settings.opusDir = new File(root, "图文").getAbsolutePath();
                if (pub != null) engine.saveSettings();
            }
            server = new Server(engine, webDir);
            server.start(port, "127.0.0.1");
            port = server.port;
            // The URL uses the port the server reports, not the requested 2196. When onDestroy
            // already ran while boot was working, what boot started is released here instead.
            runOnUiThread(() -> {
                if (isDestroyed()) { server.stop(); engine.shutdown(); }
                else web.loadUrl("http://127.0.0.1:" + port + "/");
            });
        } catch (Exception e) {
            Log.e(TAG, "启动失败", e);
            final String m = String.valueOf(e.getMessage());
            runOnUiThread(() -> {
                Toast.makeText(this, "启动失败：" + m, Toast.LENGTH_LONG).show();
                web.loadDataWithBaseURL(null, "<h3 style='color:#f66;font-family:sans-serif;padding:20px'>启动失败：" + m + "</h3>",
                        "text/html", "utf-8", null);
            });
        }
    }

    private void copyAssets(String path, File dest) throws IOException {
        String[] list = getAssets().list(path);
        if (list == null) return;
        // A path with an empty listing is copied as a single file; a path with children is
        // recreated as a folder and walked recursively.
        if (list.length == 0) { copyFile(path, dest); return; }
        dest.mkdirs();
        for (String n : list) copyAssets(path + "/" + n, new File(dest, n));
    }

    private void copyFile(String path, File dest) throws IOException {
        // Existing non-empty files are not overwritten on later launches.
        if (dest.exists() && dest.length() > 0) return;
        dest.getParentFile().mkdirs();
        try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    @Override public boolean onKeyDown(int k, KeyEvent e) {
        if (k == KeyEvent.KEYCODE_BACK) {
            if (web != null && web.canGoBack()) { web.goBack(); return true; }
            // Back on the first page moves the task to the background instead of finishing it, so
            // the server and engine keep running.
            moveTaskToBack(true); return true;
        }
        return super.onKeyDown(k, e);
    }

    @Override protected void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (server != null) server.stop();
        if (engine != null) engine.shutdown();
        super.onDestroy();
    }
}
