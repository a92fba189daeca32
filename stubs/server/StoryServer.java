/*
 * Stand-in for the stories API server, for tests, the example app and manual runs.
 * JDK + Gson only; serves the JSON tree of <data>/stories.json (kept in memory, changed by answers)
 * and the files under <data>. "${base}" in served JSON becomes http://<Host header>/.
 * Paths match by their ending, so any base-path prefix works:
 *   GET  .../v<n>/widget?embed_id=X                    -> {"typeCode": "..."}   (404 for unknown embed)
 *   GET  .../v<n>/stories?embed_id=X&...               -> {"posts": [...]}
 *   GET  .../v<n>/stories/highlights/albums?embed_id=X -> {"albums": [...]}
 *        (for logged_in_code=C: the poll options C voted for with "isSelected": true, and the
 *        questions C answered with "answer", matched by the media's served thumbnail URL)
 *   GET  .../<file under data>, e.g. .../images/red.png -> file bytes (png, jpeg, mp4, else octet-stream)
 *   POST .../analytics  (JSON event)                    -> stored, {"uid": "<uuid>"}
 *   POST .../answers    (JSON answer)                   -> stored, pollVote/emojiID counts raised, the code's
 *                                                          vote and question answer kept, {"uid": "<uuid>"}
 *   anything else                                      -> 404
 * Start: java -cp ~/.m2/repository/com/google/code/gson/gson/2.15.0/gson-2.15.0.jar stubs/server/StoryServer.java 8080 stubs/server/data
 */
package server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StoryServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> analytics = new CopyOnWriteArrayList<>();
    public final List<String> answers = new CopyOnWriteArrayList<>();

    private final Path dataDir;
    private final JsonObject embeds;
    /** Per "embed/code": the poll options voted for, and the question answers by frisbuyPostID. */
    private final Map<String, Set<String>> votes = new HashMap<>();
    private final Map<String, Map<String, String>> questionAnswers = new HashMap<>();
    private final HttpServer http;
    private ExecutorService executor;

    public StoryServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.toPath().toAbsolutePath().normalize();
        String text = Files.readString(this.dataDir.resolve("stories.json"), StandardCharsets.UTF_8);
        this.embeds = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("embeds");
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.http.createContext("/", this::handle);
    }

    public synchronized void start() {
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    public synchronized void stop() {
        http.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String target = path + (query == null ? "" : "?" + query);
        requests.add(method + " " + target);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        try {
            status = route(ex, method, path, query, body);
        } catch (RuntimeException e) {
            status = json(ex, 500, error(String.valueOf(e)));
        }
        System.out.println(method + " " + target + " " + status + ("POST".equals(method) ? " " + body : ""));
        ex.close();
    }

    private int route(HttpExchange ex, String method, String path, String query, String body) throws IOException {
        if ("GET".equals(method)) {
            String embedId = param(query, "embed_id");
            JsonObject embed = embedId != null && embeds.get(embedId) instanceof JsonObject o ? o : null;
            boolean api = path.matches(".*/v\\d+/(widget|stories|stories/highlights/albums)");
            if (api && embed == null) return json(ex, 404, error("unknown embed"));
            JsonObject out = new JsonObject();
            if (path.matches(".*/v\\d+/widget")) out.add("typeCode", embed.get("typeCode"));
            else if (path.matches(".*/v\\d+/stories")) out.add("posts", arr(embed, "posts"));
            else if (path.matches(".*/v\\d+/stories/highlights/albums")) out.add("albums", arr(embed, "albums"));
            else return file(ex, path);
            String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("127.0.0.1:" + port());
            String base = "http://" + host + "/", key = embedId + "/" + param(query, "logged_in_code"), text;
            synchronized (embeds) {
                out = out.deepCopy();
                mark(out, votes.getOrDefault(key, Collections.emptySet()), questionAnswers.getOrDefault(key, Collections.emptyMap()), base);
                text = GSON.toJson(out);
            }
            return json(ex, 200, text.replace("${base}", base));
        }
        if ("POST".equals(method) && (path.endsWith("/analytics") || path.endsWith("/answers"))) {
            JsonElement parsed;
            try { parsed = JsonParser.parseString(body); } catch (JsonParseException e) { parsed = null; }
            if (!(parsed instanceof JsonObject obj)) return json(ex, 400, error("bad json"));
            if (path.endsWith("/analytics")) analytics.add(body);
            else { answers.add(body); apply(obj); }
            return json(ex, 200, GSON.toJson(Map.of("uid", UUID.randomUUID().toString())));
        }
        return json(ex, 404, error("not found"));
    }

    /**
     * Raises poll option / emoji counts named by an answer within its embed, and keeps the
     * answering code's poll vote and question answer.
     */
    private void apply(JsonObject answer) {
        String embedId = str(answer, "embedID"), poll = str(answer, "pollVote"), emoji = str(answer, "emojiID");
        String code = str(answer, "code"), question = str(answer, "questionAnswer"), post = str(answer, "frisbuyPostID");
        synchronized (embeds) {
            if (embedId == null || !(embeds.get(embedId) instanceof JsonObject embed)) return;
            for (JsonElement p : posts(embed))
                for (JsonElement media : arr(p, "media"))
                    for (JsonElement interaction : arr(media, "interactions")) {
                        bump(arr(interaction, "polls"), poll);
                        bump(arr(interaction, "emojis"), emoji);
                    }
            if (code == null) return;
            String key = embedId + "/" + code;
            if (poll != null) votes.computeIfAbsent(key, k -> new HashSet<>()).add(poll);
            if (question != null && post != null) questionAnswers.computeIfAbsent(key, k -> new HashMap<>()).put(post, question);
        }
    }

    /** The posts of stories, or of every album of highlights. */
    private static List<JsonElement> posts(JsonObject embed) {
        List<JsonElement> posts = new ArrayList<>(arr(embed, "posts").asList());
        for (JsonElement album : arr(embed, "albums")) posts.addAll(arr(album, "posts").asList());
        return posts;
    }

    /** Marks the options a code voted for as selected and gives its questions its answers. */
    private static void mark(JsonObject out, Set<String> voted, Map<String, String> answered, String base) {
        for (JsonElement post : posts(out))
            for (JsonElement media : arr(post, "media")) {
                String thumb = media instanceof JsonObject m ? str(m, "thumbnailUrl") : null;
                String answer = thumb == null ? null : answered.get(thumb.replace("${base}", base));
                for (JsonElement interaction : arr(media, "interactions")) {
                    if (!(interaction instanceof JsonObject i)) continue;
                    if (answer != null && "question".equals(str(i, "type"))) i.addProperty("answer", answer);
                    for (JsonElement option : arr(i, "polls"))
                        if (option instanceof JsonObject o && voted.contains(str(o, "id"))) o.addProperty("isSelected", true);
                }
            }
    }

    private static void bump(JsonArray items, String id) {
        if (id == null) return;
        for (JsonElement e : items)
            if (e instanceof JsonObject o && id.equals(str(o, "id"))) {
                int count = o.get("count") instanceof JsonPrimitive p && p.isNumber() ? p.getAsInt() : 0;
                o.addProperty("count", count + 1);
            }
    }

    private int file(HttpExchange ex, String rawPath) throws IOException {
        String[] segs = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8).split("/");
        if (Arrays.asList(segs).contains("..")) return json(ex, 404, error("not found"));
        for (int i = 0; i < segs.length; i++) {  // longest suffix of the path that names a file under dataDir
            Path p = dataDir.resolve(String.join("/", Arrays.copyOfRange(segs, i, segs.length))).normalize();
            if (!p.startsWith(dataDir) || !Files.isRegularFile(p)) continue;
            String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
            String type = name.endsWith(".png") ? "image/png" : name.matches(".*\\.jpe?g") ? "image/jpeg"
                    : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            return send(ex, 200, type, Files.readAllBytes(p));
        }
        return json(ex, 404, error("not found"));
    }

    private static int json(HttpExchange ex, int status, String text) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        return status;
    }

    private static String error(String message) {
        return GSON.toJson(Map.of("error", message));
    }

    private static JsonArray arr(JsonElement parent, String key) {
        return parent instanceof JsonObject o && o.get(key) instanceof JsonArray a ? a : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String param(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        StoryServer server = new StoryServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("StoryServer listening on http://127.0.0.1:" + server.port() + "/ (data: " + server.dataDir + ")");
    }
}
