package standin.content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's content servers, which can't be had: an HTTP server on this machine
 * that holds puzzle files and serves the puzzle metadata built from them (each puzzle's version and
 * address, and the mission map's) and each file zipped, and text bundles zipped from the .po files
 * it holds, with an ETag from their content (304 when the request already has it).
 */
public class ContentServer {

    public static final String MISSION_MAP = "mission_map_index.json";

    private final HttpServer server;
    private final Map<String, JSONObject> puzzles = new ConcurrentHashMap<>();
    private final Map<String, Map<String, byte[]>> bundles = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** How many bundle requests already had the bundle, and were answered 304. */
    public volatile int notModified;
    /** When set, every request is answered with this status and no body. */
    public volatile int failWith;

    public ContentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The address the app asks for a device's puzzle metadata under. */
    public String puzzlesAddress() {
        return address() + "puzzles/";
    }

    /** A puzzle file, or the mission map, as the server holds it. */
    public void hold(String fileName, JSONObject content) {
        puzzles.put(fileName, content);
    }

    /** The files a text bundle holds, served zipped at /component/version/po_zip_bundle. */
    public void holdBundle(String component, String version, Map<String, byte[]> files) {
        bundles.put("/" + component + "/" + version + "/po_zip_bundle", files);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try {
            if (failWith != 0) {
                send(exchange, failWith, "text/plain", new byte[0]);
            } else if (path.startsWith("/puzzles/")) {
                send(exchange, 200, "application/json", metadata().toString().getBytes(StandardCharsets.UTF_8));
            } else if (bundles.containsKey(path)) {
                byte[] zip = zip(bundles.get(path));
                String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(zip)) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    notModified++;
                    send(exchange, 304, "application/zip", new byte[0]);
                } else {
                    send(exchange, 200, "application/zip", zip);
                }
            } else if (path.startsWith("/files/") && path.endsWith(".zip")) {
                String name = path.substring("/files/".length(), path.length() - ".zip".length());
                JSONObject file = puzzles.get(name);
                if (file == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "application/zip", zip(java.util.Collections.singletonMap(name, file.toString().getBytes(StandardCharsets.UTF_8))));
                }
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", new byte[0]);
        }
    }

    private JSONObject metadata() throws JSONException {
        JSONArray statuses = new JSONArray();
        JSONObject map = new JSONObject();
        for (Map.Entry<String, JSONObject> entry : puzzles.entrySet()) {
            String url = address() + "files/" + entry.getKey() + ".zip";
            JSONObject version = entry.getValue().getJSONObject("version");
            if (entry.getKey().equals(MISSION_MAP)) {
                map.put("url", url).put("version", version);
            } else {
                statuses.put(new JSONObject().put("id", entry.getValue().getString("id")).put("version", version).put("url", url));
            }
        }
        return new JSONObject().put("puzzleMap", map).put("puzzles", statuses);
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : new java.util.TreeMap<>(files).entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
