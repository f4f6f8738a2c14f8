package com.zenvilin.engine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;

import site.SiteStub;

/** Test helper: the site stand-in on a copy of the sample catalogue, and an engine pointed at it. */
public final class Site implements AutoCloseable {
    public static final File SAMPLE = new File("stubs/sample/catalogue.json");
    public final File catalogue;
    public final SiteStub stub;
    public final Engine engine;
    public final Path data;

    public Site() throws Exception {
        data = Files.createTempDirectory("zl-test");
        catalogue = data.resolve("catalogue.json").toFile();
        JSONObject cat = sample();
        cat.put("media", new File("stubs/sample/media").getAbsolutePath());
        write(cat);
        stub = SiteStub.start(catalogue, 0);
        System.setProperty("zenvilin.site", "http://127.0.0.1:" + stub.port);
        engine = new Engine(data.toFile());
        engine.settings.apiInterval = 0;
        engine.settings.fileInterval = 0;
        engine.settings.scanInterval = 0;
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
        for (int i = 0; i < 400; i++) {
            boolean busy = false;
            for (Engine.Task t : engine.tasks()) busy |= "queued".equals(t.status) || "running".equals(t.status);
            if (!busy) break;
            Thread.sleep(25);
        }
        return engine.tasks();
    }

    @Override
    public void close() {
        engine.shutdown();
        stub.stop();
    }
}
