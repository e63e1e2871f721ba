// Stand-in for the PlayerFlair web panel's API (the website can't be had here): catalog, tags, player state
// and files from a data folder, on 127.0.0.1 only.
package stubs.panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a small JSON API over HTTP on the loopback address, with a bearer secret required on
 * /api/ paths, and on file paths too when private assets are on. The catalog and tags are read
 * again from the data folder on every request. Unlock and equip state lives only in memory per
 * player UUID and is lost when the process stops. Equipping a decoration unequips the others in
 * the same catalog slot.
 */
public final class PanelServer {
    private static final Pattern PLAYER = Pattern.compile("/api/mc/players/([0-9a-fA-F-]{32,36})(/equip|/unlock)?");
    private final HttpServer http;
    private final Path dataDir;
    private final boolean privateAssets;
    private volatile String secret;
    /** Player UUID -> (decoration id -> equipped), in unlock order. */
    private final Map<UUID, Map<Integer, Boolean>> players = new ConcurrentHashMap<>();

    private PanelServer(int port, Path dataDir, String secret, boolean privateAssets) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        this.secret = secret;
        this.privateAssets = privateAssets;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: PanelServer PORT DATADIR SECRET [--private-assets]");
            System.exit(2);
        }
        PanelServer panel = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], Arrays.asList(args).contains("--private-assets"));
        System.out.println("[panel] " + panel.url() + " serving " + panel.dataDir);
    }

    /** Starts the panel in this process; port 0 takes a free one. */
    public static PanelServer start(int port, Path dataDir, String secret, boolean privateAssets) throws IOException {
        PanelServer panel = new PanelServer(port, dataDir, secret, privateAssets);
        panel.http.start();
        return panel;
    }

    public void stop() { http.stop(0); }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** The secret callers must send from now on. */
    public void setSecret(String secret) { this.secret = secret; }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status;
        try {
            boolean api = path.startsWith("/api/");
            if ((api || privateAssets) && !("Bearer " + secret).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                status = send(ex, 401, json("error", "unauthorized"));
            } else if (api) {
                status = api(ex, path);
            } else {
                Path file = dataDir.resolve("files").resolve(path.replaceFirst("^/files/", "")).normalize();
                boolean ok = ex.getRequestMethod().equals("GET") && path.startsWith("/files/")
                        && file.startsWith(dataDir.resolve("files")) && Files.isRegularFile(file);
                status = ok ? send(ex, 200, Files.readAllBytes(file)) : send(ex, 404, json("error", "not found"));
            }
        } catch (RuntimeException e) {
            status = send(ex, 400, json("error", e.toString()));
        }
        System.out.println("[panel] " + ex.getRequestMethod() + " " + path + " " + status);
    }

    private int api(HttpExchange ex, String path) throws IOException {
        boolean get = ex.getRequestMethod().equals("GET");
        if (get && path.equals("/api/mc/catalog")) return send(ex, 200, wrap("decorations", "catalog.json"));
        if (get && path.equals("/api/mc/tags")) return send(ex, 200, wrap("tags", "tags.json"));
        Matcher m = PLAYER.matcher(path);
        if (!m.matches()) return send(ex, 404, json("error", "not found"));
        UUID uuid = UUID.fromString(m.group(1).replaceFirst("^(\\w{8})-?(\\w{4})-?(\\w{4})-?(\\w{4})-?(\\w{12})$", "$1-$2-$3-$4-$5"));
        Map<Integer, Boolean> owned = players.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
        if (get && m.group(2) == null) {
            JsonArray list = new JsonArray();
            synchronized (owned) {
                owned.forEach((id, equipped) -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", id);
                    o.addProperty("equipped", equipped);
                    list.add(o);
                });
            }
            JsonObject body = new JsonObject();
            body.add("decorations", list);
            return send(ex, 200, body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (get || m.group(2) == null) return send(ex, 405, json("error", "method not allowed"));
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        int id = body.get("decorationId").getAsInt();
        synchronized (owned) {
            if (m.group(2).equals("/unlock")) {
                owned.putIfAbsent(id, false);
            } else if (body.get("equip").getAsBoolean()) {
                // One decoration per slot: equipping takes the others in that slot off.
                JsonArray catalog = read("catalog.json");
                String slot = slotOf(catalog, id);
                owned.replaceAll((other, on) -> on && !slot.equals(slotOf(catalog, other)));
                owned.put(id, true);
            } else {
                owned.computeIfPresent(id, (k, v) -> false);
            }
        }
        return send(ex, 200, json("ok", "true"));
    }

    private static String slotOf(JsonArray catalog, int id) {
        for (JsonElement d : catalog) {
            JsonObject o = d.getAsJsonObject();
            if (o.get("id").getAsInt() == id) return o.has("slot") ? o.get("slot").getAsString() : "back";
        }
        return "?" + id;
    }

    /** The data folder is read again on every request. */
    private JsonArray read(String file) throws IOException {
        return JsonParser.parseString(Files.readString(dataDir.resolve(file))).getAsJsonArray();
    }

    private byte[] wrap(String key, String file) throws IOException {
        JsonObject o = new JsonObject();
        o.add(key, read(file));
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] json(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static int send(HttpExchange ex, int status, byte[] body) throws IOException {
        String path = ex.getRequestURI().getPath();
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") && status == 200 ? "image/png" : "application/json");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
        return status;
    }
}
