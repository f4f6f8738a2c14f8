/*
 * Points Http at an in-process HttpServer on a free loopback port through the zenvilin.site
 * property, and each test sets the status and body that server answers before calling. The tests
 * check how api and appApi react. A -352 code or HTTP 412 throws Errors.RiskControl and starts the
 * cool-down. A plain non-zero code is returned by api but thrown as Errors.BiliError by appApi.
 */
package com.zenvilin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Http's reply handling against a local server that answers what each test sets. */
public class HttpTest {
    private HttpServer server;
    /**
     * Volatile because the handler reads these on the server's threads while the test thread
     * changes them.
     */
    private volatile int status = 200;
    private volatile String reply = "{}";
    private Http http;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // Set before the Http is built; the appApi calls below pass a full remote URL, yet they
        // get this server's replies.
        System.setProperty("zenvilin.site", "http://127.0.0.1:" + server.getAddress().getPort());
        http = new Http(new Settings(), Files.createTempFile("cookie", ".txt").toFile());
    }

    @After
    public void tearDown() { server.stop(0); }

    @Test
    public void riskControlCodeAndHttp412StartTheCoolDown() {
        reply = "{\"code\":-352,\"message\":\"风控校验失败\"}";
        try {
            http.api("/x/web-interface/view", new LinkedHashMap<>(), "");
            fail("expected RiskControl");
        } catch (Errors.RiskControl e) {
            assertTrue(e.getMessage().contains("-352"));
        }
        assertTrue(http.cooling());

        // Clears the cool-down left by the first call so that cooling() is checked afresh after
        // the 412 reply.
        http.coolDownUntil = 0;
        status = 412;
        try {
            http.appApi("https://app.bilibili.com/x/v2/space", new LinkedHashMap<>());
            fail("expected RiskControl");
        } catch (Errors.RiskControl expected) {
            assertTrue(http.cooling());
        }
    }

    @Test
    public void appApiRefusesNonZeroCodeWhileApiHandsTheReplyOn() {
        reply = "{\"code\":-404,\"message\":\"啥都木有\"}";
        assertEquals(-404, http.api("/x/web-interface/view", new LinkedHashMap<>(), "").getInt("code"));
        try {
            http.appApi("https://app.bilibili.com/x/v2/space", new LinkedHashMap<>());
            fail("expected BiliError");
        } catch (Errors.BiliError e) {
            // The message is the reply's message followed by its code in full-width brackets.
            assertEquals("啥都木有（-404）", e.getMessage());
        }
        assertFalse(http.cooling());
    }
}
