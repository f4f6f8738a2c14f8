/*
 * Runs the same Engine and Server on a desktop JVM so the web UI can be checked in a browser; the
 * main thread then blocks forever to keep serving.
 */
package com.zenvilin.mobile;

import com.zenvilin.engine.Engine;
import com.zenvilin.engine.Server;

import java.io.File;

/** 桌面调试入口：JVM 下直接跑引擎+服务，浏览器验证 UI。 */
public class MainApp {
    public static void main(String[] args) throws Exception {
        String data = System.getProperty("user.home") + "/.zenvilin";
        int port = 2196; String web = "src/main/assets/web";
        // Stopping one short of the end means a trailing flag with no value is ignored.
        for (int i = 0; i < args.length-1; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i+1]);
            if (args[i].equals("--data")) data = args[i+1];
            if (args[i].equals("--web")) web = args[i+1];
        }
        File dir = new File(data); dir.mkdirs();
        Engine e = new Engine(dir);
        Server s = new Server(e, new File(web));
        s.start(port, "127.0.0.1");
        System.out.println("READY http://127.0.0.1:" + s.port + " data=" + dir.getAbsolutePath());
        Thread.currentThread().join();
    }
}
