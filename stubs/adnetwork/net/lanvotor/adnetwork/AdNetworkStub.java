/*
 * A stand-in for the ad network and the push server, which cannot be had here.
 * It answers the ad library's requests from JSON files in a data folder:
 *   /getallschemes.php                -> <data>/getallschemes.json
 *   /getschemes.php?app_id=X          -> <data>/X/getschemes.json
 *   /getappdetail.php?app_id=X        -> <data>/X/getappdetail.json
 *   /ad.php?app_id=X&type=T           -> <data>/X/ad-T.json
 *   /push/android-gcm/ws/index_gcm.php -> true (text/plain)
 *   any other path, e.g. /still.png   -> <data>/still.png, as its bytes (an ad's image or video)
 * A missing file answers {"Succeed":0}. Point the ad hosts at 127.0.0.1
 * (e.g. -Djdk.net.hosts.file=stubs/hosts); it listens on 127.0.0.1:80. Java 8 APIs only.
 */
package net.lanvotor.adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class AdNetworkStub {
    private static final String FAILED = "{\"Succeed\":0}";

    private final File dataDir;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public AdNetworkStub(File dataDir) {
        this.dataDir = dataDir;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(); // unbound; the JDK binds its channel with SO_REUSEADDR on Unix
        server.bind(new InetSocketAddress("127.0.0.1", 80), 16);
        executor = Executors.newFixedThreadPool(4); // the app makes parallel requests
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The requests received so far, one line each, as printed. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String line = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                + (body.isEmpty() ? "" : " " + body);
        requests.add(line);
        System.out.println(line);

        String type = "application/json; charset=UTF-8";
        byte[] bytes = FAILED.getBytes(StandardCharsets.UTF_8);
        if (path.equals("/push/android-gcm/ws/index_gcm.php")) {
            bytes = "true".getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=UTF-8";
        } else {
            File file = fileFor(path, parseQuery(query));
            if (file.isFile()) {
                bytes = Files.readAllBytes(file.toPath());
                if (!path.endsWith(".php")) type = "application/octet-stream";
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private File fileFor(String path, Map<String, String> q) {
        String id = q.get("app_id"), type = q.get("type");
        switch (path) {
            case "/getallschemes.php": return new File(dataDir, "getallschemes.json");
            case "/getschemes.php": return new File(dataDir, id + "/getschemes.json");
            case "/getappdetail.php": return new File(dataDir, id + "/getappdetail.json");
            case "/ad.php": return new File(dataDir, id + "/ad-" + type + ".json");
            default: return new File(dataDir, path);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }
}
