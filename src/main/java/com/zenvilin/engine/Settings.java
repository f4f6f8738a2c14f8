/*
 * Holds the downloader's preferences as public fields and moves them to and from a JSON file. load
 * reads the file through fromJson, which starts from defaults rooted at baseDir and overlays any
 * keys present. normalize then fills blank paths and templates and clamps the numbers into range.
 * merge applies a partial JSON update in place but does not normalize, so the values it sets stay
 * unchecked until normalize runs. save writes toJson with a two-space indent.
 */
package com.zenvilin.engine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Settings {
    public String videoDir = "";
    public String opusDir = "";
    public String quality = "1080P60";
    public String videoTemplate = "<video_title>-<video_id>-<video_episode>.<ext>";
    public String opusTemplate = "<opus_title>-<opus_id>-<opus_order>.<ext>";
    public boolean defaultAllPages = true;
    public boolean defaultSeasonAll = false;
    public boolean skipExisting = true;
    public double apiInterval = 1.2;
    public double scanInterval = 1.6;
    public double fileInterval = 0.8;
    public int concurrency = 2;
    public int maxPages = 200;
    public String proxy = "";

    /**
     * Only the two output folders depend on baseDir; they become absolute subfolders of it. Every
     * other field keeps its field initializer.
     */
    public static Settings defaults(File baseDir) {
        Settings s = new Settings();
        s.videoDir = new File(baseDir, "视频").getAbsolutePath();
        s.opusDir = new File(baseDir, "图文").getAbsolutePath();
        return s;
    }

    /**
     * Repairs the instance in place. Running it twice gives the same result. An unknown quality
     * key falls back to "1080P60". Null or whitespace-only folders and templates are reset.
     * Numbers are clamped: for example, concurrency 8 becomes 4, and an apiInterval of 0.1 becomes
     * 0.5.
     */
    public void normalize(File baseDir) {
        this.quality = Const.QUALITY.containsKey(quality) ? quality : "1080P60";
        if (videoDir == null || videoDir.trim().isEmpty()) {
            videoDir = new File(baseDir, "视频").getAbsolutePath();
        }
        if (opusDir == null || opusDir.trim().isEmpty()) {
            opusDir = new File(baseDir, "图文").getAbsolutePath();
        }
        if (videoTemplate == null || videoTemplate.trim().isEmpty()) {
            videoTemplate = "<video_title>-<video_id>-<video_episode>.<ext>";
        }
        if (opusTemplate == null || opusTemplate.trim().isEmpty()) {
            opusTemplate = "<opus_title>-<opus_id>-<opus_order>.<ext>";
        }
        apiInterval = clamp(apiInterval, 0.5, 10.0);
        scanInterval = clamp(scanInterval, 0.8, 15.0);
        fileInterval = clamp(fileInterval, 0.0, 10.0);
        // The int goes through the double clamp and is cast back. The result lies in [1, 4], so
        // the cast never truncates.
        concurrency = (int) clamp(concurrency, 1, 4);
        maxPages = (int) clamp(maxPages, 1, 2000);
    }

    /**
     * NaN is checked first because Math.min and Math.max would pass NaN through; here it maps to
     * min. For example, clamp(20, 0.8, 15.0) gives 15.0 and clamp(3, 0.8, 15.0) gives 3.0.
     */
    private static double clamp(double value, double min, double max) {
        if (Double.isNaN(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("video_dir", videoDir);
            o.put("opus_dir", opusDir);
            o.put("quality", quality);
            o.put("video_template", videoTemplate);
            o.put("opus_template", opusTemplate);
            o.put("default_all_pages", defaultAllPages);
            o.put("default_season_all", defaultSeasonAll);
            o.put("skip_existing", skipExisting);
            o.put("api_interval", apiInterval);
            o.put("scan_interval", scanInterval);
            o.put("file_interval", fileInterval);
            o.put("concurrency", concurrency);
            o.put("max_pages", maxPages);
            o.put("proxy", proxy);
            return o;
        } catch (Throwable t) {
            // Whatever put throws is rethrown unchanged, so a checked exception escapes without a
            // throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * A key that is absent leaves the value from defaults. proxy alone falls back to an empty
     * string. normalize runs here, so values read from the JSON are always corrected before they
     * are returned.
     */
    public static Settings fromJson(JSONObject data, File baseDir) {
        Settings s = defaults(baseDir);
        s.videoDir = data.optString("video_dir", s.videoDir);
        s.opusDir = data.optString("opus_dir", s.opusDir);
        s.quality = data.optString("quality", s.quality);
        s.videoTemplate = data.optString("video_template", s.videoTemplate);
        s.opusTemplate = data.optString("opus_template", s.opusTemplate);
        s.defaultAllPages = data.optBoolean("default_all_pages", s.defaultAllPages);
        s.defaultSeasonAll = data.optBoolean("default_season_all", s.defaultSeasonAll);
        s.skipExisting = data.optBoolean("skip_existing", s.skipExisting);
        s.apiInterval = data.optDouble("api_interval", s.apiInterval);
        s.scanInterval = data.optDouble("scan_interval", s.scanInterval);
        s.fileInterval = data.optDouble("file_interval", s.fileInterval);
        s.concurrency = data.optInt("concurrency", s.concurrency);
        s.maxPages = data.optInt("max_pages", s.maxPages);
        s.proxy = data.optString("proxy", "");
        s.normalize(baseDir);
        return s;
    }

    /**
     * Only keys present in data are changed. The numeric fields pass the current value as the
     * fallback, so a present but unparsable number leaves that field as it was. Nothing is clamped
     * or filled here.
     */
    public void merge(JSONObject data) {
        if (data.has("video_dir")) videoDir = data.optString("video_dir");
        if (data.has("opus_dir")) opusDir = data.optString("opus_dir");
        if (data.has("quality")) quality = data.optString("quality");
        if (data.has("video_template")) videoTemplate = data.optString("video_template");
        if (data.has("opus_template")) opusTemplate = data.optString("opus_template");
        if (data.has("default_all_pages")) defaultAllPages = data.optBoolean("default_all_pages");
        if (data.has("default_season_all")) defaultSeasonAll = data.optBoolean("default_season_all");
        if (data.has("skip_existing")) skipExisting = data.optBoolean("skip_existing");
        if (data.has("api_interval")) apiInterval = data.optDouble("api_interval", apiInterval);
        if (data.has("scan_interval")) scanInterval = data.optDouble("scan_interval", scanInterval);
        if (data.has("file_interval")) fileInterval = data.optDouble("file_interval", fileInterval);
        if (data.has("concurrency")) concurrency = data.optInt("concurrency", concurrency);
        if (data.has("max_pages")) maxPages = data.optInt("max_pages", maxPages);
        if (data.has("proxy")) proxy = data.optString("proxy");
    }

    /**
     * Each entry reads "placeholder=placeholder description" for one of the six template variables
     * that videoTemplate and opusTemplate use.
     */
    public static List<String> variableHints() {
        List<String> out = new ArrayList<>();
        out.add("<video_title>=<video_title> 视频标题");
        out.add("<video_id>=<video_id> 视频BV号");
        out.add("<video_episode>=<video_episode> 视频分集序号");
        out.add("<opus_title>=<opus_title> 专栏或动态标题");
        out.add("<opus_id>=<opus_id> 专栏或动态id");
        out.add("<opus_order>=<opus_order> 专栏或动态图片序号");
        return out;
    }

    public static void save(File path, Settings s) {
        try {
            // getParentFile is null for a bare file name, so directories are created only when the
            // path has a parent.
            if (path.getParentFile() != null) path.getParentFile().mkdirs();
            // A failed write, like any other throwable, is rethrown unwrapped, so the caller
            // learns that the settings were not saved.
            Files.write(path.toPath(), s.toJson().toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static Settings load(File path, File baseDir) {
        try {
            // A missing file returns fresh defaults and creates nothing on disk.
            if (!path.exists()) return defaults(baseDir);
            String text = new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8);
            // A read error, malformed JSON or any other exception lands in the catch, which
            // returns defaults. The normalize call below repeats the one inside fromJson and
            // changes nothing further.
            Settings s = fromJson(new JSONObject(text), baseDir);
            s.normalize(baseDir);
            return s;
        } catch (Exception e) {
            return defaults(baseDir);
        }
    }

    /**
     * The keys appear in the iteration order of Const.QUALITY's key set.
     */
    public static JSONArray qualityList() {
        JSONArray arr = new JSONArray();
        for (String key : Const.QUALITY.keySet()) arr.put(key);
        return arr;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
