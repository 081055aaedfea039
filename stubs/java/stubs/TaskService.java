package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the task and ad service that BFTSSdk names (task-service.example:7070, which
 * stubs/hosts points at 127.0.0.1). It keeps the tasks and ads of stubs/tasks.json in memory and
 * answers the JSON bodies that BFTSSdk posts: "list" and "take", on /api/tasks and /api/ads.
 */
public final class TaskService {
    public static final int PORT = 7070;

    private static HttpServer server;
    private static JSONArray tasks;
    private static JSONArray ads;

    /** Starts the service once and (re)loads its data from stubs/tasks.json. */
    public static synchronized void start() throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/tasks.json")),
                StandardCharsets.UTF_8));
        tasks = seed.getJSONArray("tasks");
        ads = seed.getJSONArray("ads");
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/api/tasks", exchange -> handle(exchange, tasks, "taskId"));
            server.createContext("/api/ads", exchange -> handle(exchange, ads, "adId"));
            server.start();
        }
    }

    private static void handle(HttpExchange exchange, JSONArray items, String idKey) throws IOException {
        int status = 200;
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(new JSONObject(body), items, idKey).toString();
        } catch (JSONException e) {
            status = 500;
            answer = "{\"ret\":\"fail\",\"errorCode\":\"bad request body\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject answer(JSONObject request, JSONArray items, String idKey) throws JSONException {
        JSONObject answer = new JSONObject();
        synchronized (TaskService.class) {
            String type = request.getString("type");
            if ("list".equals(type)) {
                int count = request.optInt("count", items.length());
                boolean statusOnly = request.optInt("regular") == 1;
                JSONArray data = new JSONArray();
                for (int i = 0; i < items.length() && i < count; i++) {
                    JSONObject item = items.getJSONObject(i);
                    data.put(statusOnly ? new JSONObject().put(idKey, item.getInt(idKey))
                            .put("status", item.getInt("status")) : item);
                }
                return answer.put("ret", "success").put("data", data);
            }
            if ("take".equals(type)) {
                String id = request.optString(idKey);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (String.valueOf(item.getInt(idKey)).equals(id)) {
                        item.put("status", 1);
                        return answer.put("ret", "success");
                    }
                }
                return answer.put("ret", "fail").put("errorCode", "unknown " + idKey + " " + id);
            }
            return answer.put("ret", "fail").put("errorCode", "unknown type " + type);
        }
    }
}
