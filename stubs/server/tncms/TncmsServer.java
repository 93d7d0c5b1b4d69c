/*
 * Stand-in for the TNCMS webservice, which can't be had here: an HTTPS server on localhost that
 * answers the paths APIService calls, computed from stubs/tncms-data.json and the request, with
 * the users' asset lists and video markers kept in memory. It serves stubs/localhost.p12.
 */
package tncms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TncmsServer {

    /** Requests received, so that a caller can see that nothing was sent. */
    public final AtomicInteger requests = new AtomicInteger();
    /** The query and form fields of the last request. */
    public volatile Map<String, String> lastParams;
    /** Each user's asset lists: auth token, then list name, then asset ids. */
    public final Map<String, Map<String, Set<String>>> lists = new HashMap<>();
    private final Map<String, Long> markers = new HashMap<>();
    private final JSONObject data;
    private final HttpsServer server;

    private static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public TncmsServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/tncms-data.json")), UTF_8));
        char[] password = "localhost".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/tncms/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        requests.incrementAndGet();
        int code = 200;
        Object body;
        try {
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            lastParams = params;
            String path = exchange.getRequestURI().getPath()
                    .replaceFirst("^/tncms/(webservice/v1/)?", "").replaceFirst("/$", "");
            body = answer(path, params);
        } catch (Status status) {
            code = status.code;
            body = "{\"error\": " + JSONObject.quote(status.getMessage()) + "}";
        } catch (Exception e) {
            code = 500;
            body = "{\"error\": " + JSONObject.quote(String.valueOf(e)) + "}";
        }
        try {
            byte[] bytes = body.toString().getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private Object answer(String path, Map<String, String> params) throws Exception {
        switch (path) {
            case "editorial/get":
                return find("assets", "id", params.get("id"));
            case "editorial/search":
                return search(params);
            case "eedition/list_publications":
                return data.getJSONArray("publications");
            case "eedition/list_editions":
                return filter("editions", "pub_id", find("publications", "id", params.get("pub_id")));
            case "eedition/list_pages":
                return new JSONObject().put("pages",
                        filter("pages", "edition_id", find("editions", "id", params.get("edition_id"))));
            case "eedition/get_page":
                return find("pages", "id", params.get("page_id"));
            case "eedition/mergepdf":
                JSONObject edition = find("editions", "uuid", params.get("uuid"));
                return new JSONObject().put("uuid", edition.getString("uuid"))
                        .put("url", "/pdf/" + edition.getString("uuid") + ".pdf")
                        .put("pages", filter("pages", "edition_id", edition).length());
            case "video/set_marker":
                String user = token(params);
                String asset = find("assets", "id", params.get("asset_id")).getString("id");
                long seconds = Long.parseLong(params.get("seconds"));
                markers.put(user + "/" + asset, seconds);
                return new JSONObject().put("asset_id", asset).put("seconds", seconds);
            case "assetlist/add_asset":
            case "assetlist/remove_asset":
                String owner = token(params);
                String id = find("assets", "id", params.get("asset")).getString("id");
                Set<String> list = lists.computeIfAbsent(owner, t -> new LinkedHashMap<>())
                        .computeIfAbsent(params.get("list"), l -> new LinkedHashSet<>());
                boolean changed = path.endsWith("add_asset") ? list.add(id) : list.remove(id);
                return new JSONObject().put("list", params.get("list")).put("changed", changed)
                        .put("total", list.size());
            case "assetlist/get_lists":
                return new JSONObject().put("results",
                        new JSONArray(lists.getOrDefault(token(params), Map.of()).keySet()));
            case "assetlist/get_assets":
                JSONArray results = new JSONArray();
                for (String assetId : lists.getOrDefault(token(params), Map.of())
                        .getOrDefault(params.get("list"), Set.of())) {
                    results.put(find("assets", "id", assetId));
                }
                return new JSONObject().put("results", results);
            case "user/get_public_profile":
                return find("profiles", "slug", params.get("user"));
            default:
                throw new Status(404, "no such path: " + path);
        }
    }

    /** Assets matching every given filter, newest first, paged by o and l. */
    private JSONObject search(Map<String, String> params) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray assets = data.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            List<String> title = Arrays.asList(asset.getString("title").toLowerCase().split("\\W+"));
            boolean matches = Arrays.stream(params.getOrDefault("q", "").toLowerCase().split("\\W+"))
                    .allMatch(word -> word.isEmpty() || title.contains(word))
                    && oneOf(params.get("c[]"), asset.getString("section"))
                    && oneOf(params.get("a"), asset.getString("author"))
                    && oneOf(params.get("t"), asset.getString("type"))
                    && !asset.getString("app").equals(params.get("nsa"));
            if (matches) {
                rows.add(asset);
            }
        }
        rows.sort((a, b) -> b.optString("start_time").compareTo(a.optString("start_time")));
        int from = Math.min(rows.size(), Integer.parseInt(params.getOrDefault("o", "0")));
        int to = Math.min(rows.size(), from + Integer.parseInt(params.getOrDefault("l", "" + rows.size())));
        return new JSONObject().put("total", rows.size()).put("rows", new JSONArray(rows.subList(from, to)));
    }

    /** True when the comma-separated values are absent or empty, or include the value. */
    private static boolean oneOf(String values, String value) {
        return values == null || values.isEmpty() || Arrays.asList(values.split(",")).contains(value);
    }

    private JSONObject find(String table, String key, String value) throws Exception {
        JSONArray rows = data.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(key).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        throw new Status(404, "no " + table + " with " + key + " " + value);
    }

    /** The rows of the table whose key names the parent's id. */
    private JSONArray filter(String table, String key, JSONObject parent) throws Exception {
        JSONArray rows = data.getJSONArray(table);
        JSONArray found = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(key).equals(parent.getString("id"))) {
                found.put(rows.getJSONObject(i));
            }
        }
        return found;
    }

    private static String token(Map<String, String> params) {
        String token = params.get("authtoken");
        if (token == null || token.isEmpty()) {
            throw new Status(401, "authtoken is missing");
        }
        return token;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String part : raw.split("&")) {
                String[] pair = part.split("=", 2);
                params.put(URLDecoder.decode(pair[0], UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "");
            }
        }
        return params;
    }
}
