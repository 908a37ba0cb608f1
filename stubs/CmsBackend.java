package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Stands for the CMS backend, the library's own server: config, CMS content list and APK download
 * links, WTC content list and detail, client module list, and plain file downloads with Range
 * resume. It serves what lies in its data folder, read again on each request: catalogue.json, one
 * object {"config":{...}, "apps":[...], "items":[...], "modules":[...]} in the shapes the code
 * reads (an app may add "apk", its APK file; a WTC item may add "detail", the answer to its detail
 * call), and the files it names. A file is named by its name in the folder, in "url",
 * "thumbnail_url", "downloadUrl", "downLink", "fileList" and "apk"; each answer gives it out as a
 * URL of this server under /files/. Errors carry the body {"code":..., "message":...}.
 */
public class CmsBackend {

    private static final List<String> FILE_KEYS =
            Arrays.asList("url", "thumbnail_url", "downloadUrl", "downLink", "fileList", "apk");

    private final File data;

    public CmsBackend(StubServer server, File data) {
        this.data = data;
        server.add("/api/adconfig/v2/promote/config/", e -> {
            JsonElement config = catalogue().get("config");
            if (config == null)
                error(e, 404, "B404", "no config");
            else
                send(e, 200, config);
        });
        server.add("/api/vadentcontent/v2/external/contents", this::contents);
        server.add("/api/vad-wtc-mw/v1/TOCS/contents", this::wtc);
        // VCCPListByUser and VCCPListByRedeem
        server.add("/api/vadentrymw/v2/", e -> send(e, 200, named(e, "apps", list("modules"))));
        server.add("/files/", this::file);
    }

    private void contents(HttpExchange e) throws IOException {
        String path = e.getRequestURI().getPath();
        if (!path.endsWith("/downLinkMethod")) {
            send(e, 200, named(e, "apps", list("apps")));
            return;
        }
        String[] parts = path.split("/");
        JsonObject app = find(list("apps"), parts[parts.length - 2]);
        if (app == null || !app.has("apk")) {
            error(e, 404, "B404", "no such content");
            return;
        }
        JsonArray links = new JsonArray();
        links.add(withUrls(e, app).getAsJsonObject().get("apk"));
        JsonObject answer = new JsonObject();
        answer.add("downloadLinks", links);
        send(e, 200, answer);
    }

    private void wtc(HttpExchange e) throws IOException {
        String id = e.getRequestURI().getPath().substring("/api/vad-wtc-mw/v1/TOCS/contents".length());
        JsonArray items = list("items");
        if (!id.isEmpty()) {
            JsonObject item = find(items, id.substring(1));
            if (item == null || !item.has("detail"))
                error(e, 404, "B404", "no such content");
            else
                send(e, 200, withUrls(e, item.get("detail")));
            return;
        }
        int page = 1, limit = 50;
        String query = e.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("page"))
                page = Integer.parseInt(kv[1]);
            else if (kv[0].equals("limit"))
                limit = Integer.parseInt(kv[1]);
        }
        JsonArray slice = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(items.size(), page * limit); i++)
            slice.add(items.get(i));
        send(e, 200, named(e, "items", slice));
    }

    private void file(HttpExchange e) throws IOException {
        String name = e.getRequestURI().getPath().substring("/files/".length());
        File f = new File(data, name);
        if (name.contains("/") || name.startsWith(".") || !f.isFile()) {
            error(e, 404, "B404", "no such file");
            return;
        }
        long length = f.length(), from = 0;
        String range = e.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
            from = Long.parseLong(range.substring(6, range.length() - 1));
        if (from > 0 && from >= length) {
            e.getResponseHeaders().set("Content-Range", "bytes */" + length);
            e.sendResponseHeaders(416, -1);
            e.close();
            return;
        }
        if (from > 0)
            e.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        e.sendResponseHeaders(from > 0 ? 206 : 200, length - from == 0 ? -1 : length - from);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = e.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }

    private JsonObject catalogue() throws IOException {
        File f = new File(data, "catalogue.json");
        if (!f.isFile())
            return new JsonObject();
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private JsonArray list(String name) throws IOException {
        JsonElement list = catalogue().get(name);
        return list == null ? new JsonArray() : list.getAsJsonArray();
    }

    private static JsonObject find(JsonArray list, String id) {
        for (JsonElement element : list) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.has("id") && entry.get("id").getAsString().equals(id))
                return entry;
        }
        return null;
    }

    private static JsonObject named(HttpExchange e, String name, JsonArray list) {
        JsonObject answer = new JsonObject();
        answer.add(name, withUrls(e, list));
        return answer;
    }

    /**
     * A copy of the element in which each file name under one of FILE_KEYS is a URL of this server.
     */
    private static JsonElement withUrls(HttpExchange e, JsonElement element) {
        return withUrls("http://" + e.getRequestHeaders().getFirst("Host") + "/files/", element, false);
    }

    private static JsonElement withUrls(String base, JsonElement element, boolean fileKey) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (String key : element.getAsJsonObject().keySet())
                copy.add(key, withUrls(base, element.getAsJsonObject().get(key), FILE_KEYS.contains(key)));
            return copy;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray())
                copy.add(withUrls(base, item, fileKey));
            return copy;
        }
        if (fileKey && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                && !element.getAsString().contains("://"))
            return new com.google.gson.JsonPrimitive(base + element.getAsString());
        return element;
    }

    static void error(HttpExchange e, int status, String code, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        send(e, status, body);
    }

    static void send(HttpExchange e, int status, JsonElement body) throws IOException {
        try (InputStream in = e.getRequestBody()) {
            in.readAllBytes();
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        e.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(bytes);
        }
    }
}
