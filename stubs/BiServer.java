package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Stands for the BI server (com.htc.vr.bilog's config and log endpoints). On a StubServer it
 * answers POST /api/vrbi/v1/init/&lt;rows&gt;/ (body: the environment) with a config built from
 * the settings below, its "url" map pointing that environment back at this server, and takes
 * POST /api/vrbi/v1/log/s/ and /log/f/ (gzipped when Content-Type is application/gzip, else
 * plain; one JSON record a line), keeping each record it took in {@link #records}.
 */
public class BiServer {

    private static final String API = "/api/vrbi/v1/";

    // The config's settings
    public volatile long expireSeconds = 3600;
    public volatile boolean compress = true;
    public volatile int packageSize = 20 * 1024;
    public volatile int packageLine = 20;
    public volatile int version = 272;
    public final List<String> devAppIds = new CopyOnWriteArrayList<>();
    /** 0 takes uploads; another HTTP status refuses them with that status. */
    public volatile int refuseUploads = 0;

    /** Each config request as "&lt;environment&gt; &lt;rows&gt;". */
    public final List<String> inits = new CopyOnWriteArrayList<>();
    /** Each upload taken as "&lt;method&gt; &lt;records&gt; gzip|plain", method s/ or f/. */
    public final List<String> uploads = new CopyOnWriteArrayList<>();
    /** The records taken, in the order they came. */
    public final List<JSONObject> records = new CopyOnWriteArrayList<>();

    public BiServer(StubServer server) {
        server.add(API, this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        byte[] answer = new byte[0];
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (path.matches(API + "init/\\d+/")) {
                String env = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                inits.add(env + " " + path.substring((API + "init/").length(), path.length() - 1));
                answer = config(env, exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else if (path.equals(API + "log/s/") || path.equals(API + "log/f/")) {
                status = refuseUploads != 0 ? refuseUploads : takeLog(exchange, path.substring((API + "log/").length()));
            }
        } catch (JSONException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private String config(String env, String host) throws JSONException {
        JSONObject config = new JSONObject();
        config.put("expire_time", expireSeconds);
        config.put("compress", compress);
        config.put("package_size", packageSize);
        config.put("package_line", packageLine);
        config.put("version", version);
        config.put("dev_app_id", new JSONArray(devAppIds));
        config.put("url", new JSONObject().put(env, "http://" + host + API + "log/"));
        return config.toString();
    }

    /** Takes all the records of an upload or, when a line is no JSON object, none. */
    private int takeLog(HttpExchange exchange, String method) throws IOException, JSONException {
        boolean gzip = "application/gzip".equals(exchange.getRequestHeaders().getFirst("Content-Type"));
        InputStream body = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
        List<JSONObject> taken = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (!line.isEmpty()) {
                taken.add(new JSONObject(line));
            }
        }
        records.addAll(taken);
        uploads.add(method + " " + taken.size() + (gzip ? " gzip" : " plain"));
        return 200;
    }
}
