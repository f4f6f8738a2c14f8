/*
 * JUnit rule that gives each test its own temp data directory, a copy of the sample catalogue
 * there, a SiteStub serving it on a free port, and an Engine aimed at that stub through
 * zenvilin.site. before must set the property to the stub's port before the Engine is built, and
 * after stops everything once the test ends. Tests change the catalogue with read and write, start
 * the app's Server with serve when they need its routes, and wait for downloads with settle.
 */
package com.zenvilin.engine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import site.SiteStub;

/** Test rule: the site stand-in on a copy of the sample catalogue, and an engine pointed at it. */
public final class Site extends ExternalResource {
    public static final File SAMPLE = new File("stubs/sample/catalogue.json");
    public File catalogue;
    public SiteStub stub;
    public Engine engine;
    public Path data;
    private Server server;

    @Override
    protected void before() throws Exception {
        data = Files.createTempDirectory("zl-test");
        catalogue = data.resolve("catalogue.json").toFile();
        JSONObject cat = sample();
        // The catalogue copy lives in the temp directory, so the media folder is given as an
        // absolute path to keep pointing at the sample files.
        cat.put("media", new File("stubs/sample/media").getAbsolutePath());
        write(cat);
        stub = SiteStub.start(catalogue, 0);
        System.setProperty("zenvilin.site", "http://127.0.0.1:" + stub.port);
        engine = new Engine(data.toFile());
        // All intervals are zero so tests don't wait between calls; tests raise them when a task
        // must stay running.
        engine.settings.apiInterval = 0;
        engine.settings.fileInterval = 0;
        engine.settings.scanInterval = 0;
    }

    /** Starts the app's server on the engine and returns the base URL of its API. */
    public String serve() throws Exception {
        server = new Server(engine, new File("src/main/assets/web"));
        // Port 0 takes any free port, which is read from server.port only after start.
        server.start(0, "127.0.0.1");
        return "http://127.0.0.1:" + server.port + "/api/";
    }

    public static JSONObject sample() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(SAMPLE.toPath()), StandardCharsets.UTF_8));
    }

    public JSONObject read() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
    }

    public void write(JSONObject cat) throws Exception {
        Files.write(catalogue.toPath(), cat.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] media(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/sample/media", name).toPath());
    }

    /** Waits until no task is queued or running, and returns the tasks. */
    public List<Engine.Task> settle() throws InterruptedException {
        // Polls at most 400 × 25 ms, about 10 s, then returns the tasks anyway, so callers still
        // check each status.
        for (int i = 0; i < 400; i++) {
            boolean busy = false;
            for (Engine.Task t : engine.tasks()) busy |= "queued".equals(t.status) || "running".equals(t.status);
            if (!busy) break;
            Thread.sleep(25);
        }
        return engine.tasks();
    }

    @Override
    protected void after() {
        // server is set only if serve was called.
        if (server != null) server.stop();
        engine.shutdown();
        stub.stop();
    }
}
