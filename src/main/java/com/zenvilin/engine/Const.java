/*
 * Maps each quality label to the site's numeric qn code, from highest to lowest, in a read-only
 * map. Engine.runVideo looks up settings.quality in it to get the qn it requests.
 */
package com.zenvilin.engine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** 常量：清晰度名 → 站点 qn 代码，由高到低。 */
public final class Const {
    private Const() {}

    public static final Map<String, Integer> QUALITY;
    static {
        Map<String, Integer> q = new LinkedHashMap<>();
        q.put("4K", 120);
        q.put("1080P60", 116);
        q.put("1080P+", 112);
        q.put("1080P", 80);
        q.put("720P60", 74);
        q.put("720P", 64);
        q.put("480P", 32);
        q.put("360P", 16);
        QUALITY = Collections.unmodifiableMap(q);
    }
}
