/*
 * Turns placeholder templates into file names or relative paths that can be used on disk, and
 * picks names that do not clash with existing files. render and renderPath substitute placeholders
 * with the same scan as renderRaw, then pass the result through sanitize. renderPath also splits
 * on slashes, so only the template can add directories. ensureExt and ensureExtPath add an
 * extension, and unique picks a free name in a directory. All methods are static, and the only
 * shared state is the alias table, filled once when the class loads.
 */
package com.zenvilin.engine;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 模板命名系统 + 文件名清洗。
 * 支持 ${var} / <var> 占位符以及中文别名（${视频标题} → video_title）。
 */
public final class Naming {

    /** 中文别名 → 内部键 */
    public static final Map<String, String> CN_ALIAS = new LinkedHashMap<>();
    static {
        // Lookups try this table first and otherwise use the placeholder text unchanged, so
        // ${video_title} and ${视频标题} resolve to the same variable; the LinkedHashMap keeps
        // insertion order.
        CN_ALIAS.put("视频标题", "video_title");
        CN_ALIAS.put("视频BV号", "video_id");
        CN_ALIAS.put("视频分集序号", "video_episode");
        CN_ALIAS.put("分集标题", "video_page_title");
        CN_ALIAS.put("UP主昵称", "video_author");
        CN_ALIAS.put("实际清晰度", "video_quality");
        CN_ALIAS.put("发布时间", "video_date");
        CN_ALIAS.put("专栏或动态标题", "opus_title");
        CN_ALIAS.put("专栏或动态id", "opus_id");
        CN_ALIAS.put("专栏或动态图片序号", "opus_order");
        CN_ALIAS.put("专栏或动态作者", "opus_author");
        CN_ALIAS.put("专栏或动态日期", "opus_date");
        CN_ALIAS.put("拓展名", "ext");
    }

    private Naming() {}

    /**
     * 把模板（${var} / <var> / 中文别名）渲染成文件名（不含目录）。
     * 渲染结果会经过 sanitize，为空时退回 fallback。
     */
    public static String render(String template, Map<String, String> vars, String fallback) {
        String tpl = template == null ? "" : template.trim();
        // A blank or null template is replaced by the fallback string, which is then parsed as a
        // template itself.
        if (tpl.isEmpty()) tpl = fallback;
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < tpl.length()) {
            char c = tpl.charAt(i);
            String open = null, close = null;
            if (c == '<') { open = "<"; close = ">"; }
            else if (c == '$' && i + 1 < tpl.length() && tpl.charAt(i + 1) == '{') {
                open = "${"; close = "}";
            }
            if (open != null) {
                // The search starts past index 0, so end is positive only when a closing marker
                // exists; an unmatched < or ${ is copied literally, so "a<b" stays "a<b" until
                // sanitize runs.
                int end = tpl.indexOf(close, i + open.length());
                if (end > 0) {
                    String key = tpl.substring(i + open.length(), end).trim();
                    key = CN_ALIAS.containsKey(key) ? CN_ALIAS.get(key) : key;
                    // A key missing from vars, or mapped to null, renders as empty text instead of
                    // failing.
                    String v = vars.get(key);
                    out.append(v == null ? "" : v);
                    i = end + close.length();
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        // If everything rendered away, for example when every placeholder was empty, the sanitized
        // fallback is returned instead.
        String name = sanitize(out.toString());
        return name.isEmpty() ? sanitize(fallback) : name;
    }

    /** 渲染带目录的模板：变量值里的 / 与 \ 先换成 _，再按模板的 / 或 \ 切分后逐段清洗，丢弃空段、. 与 .. */
    public static String renderPath(String template, Map<String, String> vars, String fallback) {
        String tpl = template == null ? "" : template.trim();
        if (tpl.isEmpty()) tpl = fallback;
        Map<String, String> values = new LinkedHashMap<>();
        // Slashes inside values become underscores before rendering, so a title "A/B" yields the
        // segment "A_B" rather than a new directory.
        for (Map.Entry<String, String> e : vars.entrySet())
            values.put(e.getKey(), e.getValue() == null ? null : e.getValue().replaceAll("[\\\\/]", "_"));
        String rendered = renderRaw(tpl, values);
        // Splitting on runs of either slash and rejoining with '/' normalizes separators; for
        // example, "<video_author>\..//x" with author "Bob" becomes "Bob/x", because the ".." and
        // empty segments are dropped.
        String[] parts = rendered.split("[\\\\/]+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            String clean = sanitize(part);
            if (clean.isEmpty() || ".".equals(clean) || "..".equals(clean)) continue;
            if (out.length() > 0) out.append('/');
            out.append(clean);
        }
        return out.length() == 0 ? sanitize(fallback) : out.toString();
    }

    /** 只替换占位符，不做清洗 */
    public static String renderRaw(String template, Map<String, String> vars) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            String open = null, close = null;
            if (c == '<') { open = "<"; close = ">"; }
            else if (c == '$' && i + 1 < template.length() && template.charAt(i + 1) == '{') {
                open = "${"; close = "}";
            }
            if (open != null) {
                int end = template.indexOf(close, i + open.length());
                if (end > 0) {
                    String key = template.substring(i + open.length(), end).trim();
                    key = CN_ALIAS.containsKey(key) ? CN_ALIAS.get(key) : key;
                    String v = vars.get(key);
                    out.append(v == null ? "" : v);
                    i = end + close.length();
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** 确保路径最后一段有扩展名 */
    public static String ensureExtPath(String name, String ext) {
        // Splits at the last '/' so the directory prefix is kept as is and only the file segment
        // gets the extension check; with no '/', the whole name is the file.
        int slash = name.lastIndexOf('/');
        String dir = slash >= 0 ? name.substring(0, slash + 1) : "";
        String file = slash >= 0 ? name.substring(slash + 1) : name;
        return dir + ensureExt(file, ext);
    }

    /** 清洗文件名非法字符 */
    public static String sanitize(String name) {
        // Path separators, reserved characters and control characters become '_', whitespace runs
        // collapse to one space, and leading or trailing dots and spaces are stripped, so " ..a:b.
        // " becomes "a_b".
        String s = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_")
                .replaceAll("\\s+", " ").trim()
                .replaceAll("^[. ]+", "")
                .replaceAll("[. ]+$", "");
        // Names longer than 170 characters are cut to exactly 170; when the last dot is after
        // index 20 and the suffix from it is at most 8 characters, that suffix is kept, so a
        // 200-character name ending ".mp4" becomes its first 166 characters plus ".mp4".
        if (s.length() > 170) {
            int dot = s.lastIndexOf('.');
            if (dot > 20 && s.length() - dot <= 8) {
                s = s.substring(0, 170 - (s.length() - dot)) + s.substring(dot);
            } else {
                s = s.substring(0, 170);
            }
        }
        return s;
    }

    /** 确保扩展名存在 */
    public static String ensureExt(String name, String ext) {
        // The comparison ignores case, so "a.MP4" with ext "mp4" is returned unchanged.
        if (name.toLowerCase().endsWith("." + ext.toLowerCase())) return name;
        // Any of these media extensions is kept even when ext differs, so "x.jpg" with ext "png"
        // is unchanged; other names get "."+ext appended, so "x.txt" becomes "x.txt.mp4".
        if (name.matches("(?i).*\\.(mp4|flv|m4a|jpe?g|png|gif|webp|bmp|avif)$")) return name; // 已有其他媒体扩展名
        return name + "." + ext;
    }

    /** 给定基础名，若冲突则追加 -n */
    public static File unique(File dir, String fileName) {
        File f = new File(dir, fileName);
        if (!f.exists()) return f;
        // A dot at index 0 is not treated as an extension separator, so ".cfg" gets candidates
        // like ".cfg-1".
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        // For "a.mp4", this tries a-1.mp4 through a-9998.mp4 and takes the first that does not
        // exist at the time of the check; after that, a millisecond timestamp suffix is used
        // without checking.
        for (int i = 1; i < 9999; i++) {
            File c = new File(dir, base + "-" + i + ext);
            if (!c.exists()) return c;
        }
        return new File(dir, base + "-" + System.currentTimeMillis() + ext);
    }
}
