/*
 * Runs MainApp.main on a daemon thread, giving it a port that is already bound, and captures
 * stdout to read its READY line. It then checks that the app chose a different port, reports the
 * given data folder, and serves the page. It also checks that a posted concurrency of 8 comes back
 * as 4, both in the reply and on a later read.
 */
package com.zenvilin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zenvilin.engine.Web;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

public class MainAppTest {
    @Test
    public void startsOnAnotherPortWhenTakenAndServesPageAndApi() throws Exception {
        Path data = Files.createTempDirectory("zl-app");
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Port 0 lets the OS pick a free port, and holding this socket open for the whole try
        // keeps that port taken while MainApp starts.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setOut(new PrintStream(out, true, "UTF-8"));
            String[] args = {"--port", String.valueOf(taken.getLocalPort()), "--data", data.toString(),
                    "--web", "src/main/assets/web"};
            Thread t = new Thread(() -> {
                try { MainApp.main(args); } catch (Exception ignored) {}
            });
            t.setDaemon(true);
            t.start();
            Matcher m = null;
            // Polls up to 200 times at 50 ms for the READY line, re-reading all captured output on
            // each pass.
            for (int i = 0; i < 200 && (m == null || !m.find()); i++) {
                Thread.sleep(50);
                m = Pattern.compile("READY http://127\\.0\\.0\\.1:(\\d+) data=(.+)").matcher(out.toString("UTF-8"));
            }
            System.setOut(old);
            // find(0) resets the matcher and searches from the start, so the groups below come
            // from a fresh match. If no line is found, the test fails with the captured output as
            // its message.
            assertTrue(out.toString("UTF-8"), m.find(0));
            assertNotEquals(taken.getLocalPort(), Integer.parseInt(m.group(1)));
            assertEquals(data.toFile().getAbsolutePath(), m.group(2).trim());
            String base = "http://127.0.0.1:" + m.group(1);
            assertTrue(Web.get(base + "/").contains("<html"));

            // 8 is sent on purpose: the reply and the following GET must both hold 4, so the
            // server clamps the value before storing it.
            JSONObject saved = Web.post(base + "/api/settings", new JSONObject().put("concurrency", 8));
            assertEquals(4, saved.getJSONObject("settings").getInt("concurrency"));
            assertEquals(4, Web.getJson(base + "/api/settings").getJSONObject("settings").getInt("concurrency"));
        } finally {
            System.setOut(old);
        }
    }
}
