/*
 * Sends GET or POST requests with HttpURLConnection and returns the body as text or parsed JSON;
 * call does the work for all three entry points. A non-null body makes the request a POST with
 * that UTF-8 text. The body of an error status is read from the error stream, so a route's error
 * JSON still reaches the test.
 */
package com.zenvilin.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Test helper: plain HTTP calls to the app's local server. */
public final class Web {
    private Web() {}

    public static String get(String url) throws IOException {
        return call(url, null);
    }

    public static JSONObject getJson(String url) throws IOException {
        return new JSONObject(call(url, null));
    }

    public static JSONObject post(String url, JSONObject body) throws IOException {
        return new JSONObject(call(url, body.toString()));
    }

    private static String call(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // getResponseCode sends the request. For a status of 400 or more getInputStream would
        // throw, so the error stream is used.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (InputStream s = in) { return new String(Http.readAll(s), StandardCharsets.UTF_8); }
    }
}
