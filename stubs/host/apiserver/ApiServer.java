// Stands in for the API server the uploader posts to: POST /track/create and POST /real/saveBatch/v2 on 127.0.0.1.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Checks the bearer token and Client-Type, keeps every request in memory and as one JSON line in
 * a file, keeps batches by batchId (a resend replaces the earlier copy) and answers with the code
 * that app.core.ResponseValidator accepts.
 */
public final class ApiServer {
    public static final int SUCCESS_CODE = app.core.ResponseValidator.SUCCESS_CODE;

    public final String token;
    public final File log;
    public final List<JSONObject> requests = new ArrayList<>();
    public final Map<String, JSONObject> tracks = new LinkedHashMap<>();
    public final Map<String, JSONObject> batches = new LinkedHashMap<>();
    /** Failure switch: null answers normally; "status" 503, "code" a failing code, "oversize" a body over 65 536 chars, "slow" after 9 s. */
    public volatile String fail;
    private final HttpServer server;
    private long nextTripId = 9001;

    public ApiServer(int port, String token, File log) throws IOException {
        this.token = token;
        this.log = log;
        java.nio.file.Files.deleteIfExists(log.toPath()); // one run a log
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The points received for a track, in batch order, each split into its five fields. */
    public synchronized List<String[]> points(String trackId) {
        List<String[]> points = new ArrayList<>();
        for (JSONObject batch : batches.values()) {
            String data = batch.optString("data");
            if (!trackId.equals(batch.optString("trackId")) || data.isEmpty()) continue;
            for (String point : data.split("\\|")) points.add(point.split(",", -1));
        }
        return points;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            int length = Integer.parseInt(exchange.getRequestHeaders().getFirst("Content-Length"));
            byte[] body = exchange.getRequestBody().readNBytes(length);
            JSONObject request = new JSONObject().put("method", exchange.getRequestMethod())
                    .put("path", exchange.getRequestURI().getPath())
                    .put("headers", new JSONObject(headers(exchange)))
                    .put("body", new String(body, StandardCharsets.UTF_8));
            JSONObject json = new JSONObject(request.getString("body"));
            String path = request.getString("path");
            int status = 200;
            JSONObject answer = new JSONObject().put("code", SUCCESS_CODE);
            synchronized (this) {
                requests.add(request);
                try (FileWriter out = new FileWriter(log, true)) {
                    out.write(request + "\n");
                }
                if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    answer.put("code", 401).put("msg", "unauthorized");
                } else if (!"app".equals(exchange.getRequestHeaders().getFirst("Client-Type"))) {
                    status = 400;
                    answer.put("code", 400).put("msg", "Client-Type");
                } else if (!"POST".equals(exchange.getRequestMethod())) {
                    status = 405;
                    answer.put("code", 405);
                } else if ("status".equals(fail)) {
                    status = 503;
                    answer.put("code", 503).put("msg", "unavailable");
                } else if ("code".equals(fail)) {
                    answer.put("code", 500).put("msg", "refused");
                } else if (path.endsWith("/track/create")) {
                    String trackId = json.optString("trackId");
                    JSONObject track = tracks.get(trackId);
                    if (track == null) {
                        track = new JSONObject().put("trackId", trackId).put("tripId", nextTripId++).put("payload", json);
                        tracks.put(trackId, track);
                    }
                    answer.put("data", new JSONObject().put("trackId", trackId).put("tripId", track.getLong("tripId")));
                } else if (path.endsWith("/real/saveBatch/v2")) {
                    batches.put(json.getString("batchId"), json);
                } else {
                    status = 404;
                    answer.put("code", 404);
                }
            }
            if ("oversize".equals(fail)) answer.put("msg", "x".repeat(70000));
            if ("slow".equals(fail)) Thread.sleep(9000);
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            byte[] bytes = ("{\"code\":400,\"msg\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, Object> headers(HttpExchange exchange) {
        Map<String, Object> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join(",", values)));
        return headers;
    }

    /** java -cp ... apiserver.ApiServer [port] [token] [log file]: serves until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String token = args.length > 1 ? args[1] : "host-token";
        File log = args.length > 2 ? new File(args[2]) : File.createTempFile("api-server", ".jsonl");
        ApiServer server = new ApiServer(port, token, log);
        System.out.println(new JSONObject().put("apiBaseUrl", server.baseUrl()).put("authToken", token).put("log", log.getPath()));
    }
}
