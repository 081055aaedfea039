package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the update service that VersionManager names (update-service.example:7071, which
 * stubs/hosts points at 127.0.0.1). It offers the components of stubs/updates.json: the whole jar
 * of each, and a bsdiff patch that jbsdiff makes at start from the jar named in "patchFrom"; and the
 * newer apk and shell (a folder that it zips at start) of its "packages". It serves those files
 * under /files/, honouring a Range header with 206.
 */
public final class UpdateService {
    public static final int PORT = 7071;
    static final String BASE = "http://update-service.example:" + PORT;

    private static HttpServer server;
    /** The offered components, as the service answers them; tests may change them. */
    public static JSONArray components;
    /** The offered apk and shell. */
    public static JSONArray packages;
    private static final Map<String, byte[]> files = new HashMap<>();

    /** Starts the service once and (re)loads its offers from stubs/updates.json. */
    public static synchronized void start() throws Exception {
        JSONObject seed = new JSONObject(new String(read("stubs/updates.json"), StandardCharsets.UTF_8));
        files.clear();
        components = seed.getJSONArray("components");
        for (int i = 0; i < components.length(); i++) {
            JSONObject component = components.getJSONObject(i);
            byte[] jar = read((String) component.remove("file"));
            String name = component.getString("lib") + "-" + component.getString("version");
            component.put("url", serve(name + ".jar", jar)).put("md5", md5(jar));
            String from = (String) component.remove("patchFrom");
            if (from != null) {
                byte[] old = read(from);
                ByteArrayOutputStream patch = new ByteArrayOutputStream();
                Diff.diff(old, jar, patch);
                component.put("patchUrl", serve(name + ".patch", patch.toByteArray()))
                        .put("patchMd5", md5(patch.toByteArray())).put("oldMd5", md5(old));
            }
        }
        packages = seed.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            JSONObject offer = packages.getJSONObject(i);
            String name = offer.getString("type") + "-" + offer.getString("version");
            String file = (String) offer.remove("file");
            offer.put("url", file != null ? serve(name + ".apk", read(file))
                    : serve(name + ".zip", zip(Paths.get((String) offer.remove("dir")))));
        }
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/api/components", UpdateService::components);
            server.createContext("/api/apk", UpdateService::packages);
            server.createContext("/files/", UpdateService::file);
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static byte[] read(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String serve(String name, byte[] data) {
        files.put(name, data);
        return BASE + "/files/" + name;
    }

    static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> params = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void answer(HttpExchange exchange, JSONArray data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        try {
            send(exchange, 200, new JSONObject().put("ret", "success").put("data", data).toString()
                    .getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Components of the given arch (0: any) newer than the given gid's version, or all of them. */
    private static synchronized void components(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI());
        int arch = Integer.parseInt(params.getOrDefault("arch", "0"));
        JSONArray data = new JSONArray();
        String gid = params.get("gid");
        for (int i = 0; i < components.length(); i++) {
            JSONObject component = components.optJSONObject(i);
            int componentArch = component.optInt("arch");
            if ((componentArch == 0 || componentArch == arch) && (gid == null || (gid.equals(component.optString("id"))
                    && component.optInt("version") > Integer.parseInt(params.get("version"))))) {
                data.put(component);
            }
        }
        answer(exchange, data);
    }

    /** The apk newer than versionCode and the shell newer than shellVersion. */
    private static synchronized void packages(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI());
        JSONArray data = new JSONArray();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject offer = packages.optJSONObject(i);
            String installed = params.get("apk".equals(offer.optString("type")) ? "versionCode" : "shellVersion");
            if (offer.optInt("version") > Integer.parseInt(installed == null ? "0" : installed)) {
                data.put(offer);
            }
        }
        answer(exchange, data);
    }

    private static void file(HttpExchange exchange) throws IOException {
        byte[] data;
        synchronized (UpdateService.class) {
            data = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        }
        if (data == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the first offset of a Range header is read, so bytes=100-199 gets everything from
        // offset 100 to the end, unlike an HTTP range request, which asks for just those 100
        // bytes.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from == 0) {
            send(exchange, 200, data);
        } else if (from >= data.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, new byte[0]);
        } else {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            byte[] rest = new byte[data.length - from];
            System.arraycopy(data, from, rest, 0, rest.length);
            send(exchange, 206, rest);
        }
    }
}
