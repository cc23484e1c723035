/*
 * Stand-in for the YouDo backend, which can't be had here: a small HTTP server on this machine
 * that does its work for real.
 *   POST /login       the Facebook profile as JSON; each new Facebook id gets its own user id.
 *   GET  /categories  the categories of stubs/categories.txt ("id name" a line).
 *   POST /upload      multipart: "video" and "thumbnail" files and the "post" fields as JSON;
 *                     stored under the storage folder, one folder an upload.
 * Every answer is JSON with a code (1: done) and a message.
 * Start: java -cp target/classes:<gson> backend.YouDoBackend [port, default 8080] [storage folder]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouDoBackend {
    public static final int DEFAULT_PORT = 8080;
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final Path storage;
    private final Map<Long, String> categories = new LinkedHashMap<>();
    private final Map<String, Long> users = new HashMap<>();
    private int uploads;

    public YouDoBackend(int port, Path storage, Path categoriesFile) throws IOException {
        this.storage = storage;
        for (String line : Files.readAllLines(categoriesFile, StandardCharsets.UTF_8)) {
            String[] idName = line.trim().split("\\s+", 2);
            if (idName.length == 2) {
                categories.put(Long.parseLong(idName[0]), idName[1]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", exchange -> answer(exchange, login(exchange)));
        server.createContext("/categories", exchange -> answer(exchange, categories()));
        server.createContext("/upload", exchange -> answer(exchange, upload(exchange)));
    }

    /** @return the port it listens on */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JsonElement login(HttpExchange exchange) throws IOException {
        JsonObject profile = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8), JsonObject.class);
        if (profile == null || !profile.has("id") || profile.get("id").getAsString().isEmpty()) {
            return result(0, "The Facebook profile has no id");
        }
        String facebookId = profile.get("id").getAsString();
        if (!users.containsKey(facebookId)) {
            users.put(facebookId, users.size() + 1L);
        }
        JsonObject answer = result(1, "Welcome " + (profile.has("name") ? profile.get("name").getAsString() : ""));
        answer.addProperty("user_id", users.get(facebookId));
        return answer;
    }

    private JsonElement categories() {
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, String> category : categories.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", category.getKey());
            item.addProperty("name", category.getValue());
            list.add(item);
        }
        return list;
    }

    private synchronized JsonElement upload(HttpExchange exchange) throws IOException {
        Map<String, String> fileNames = new HashMap<>();
        Map<String, byte[]> parts = parts(exchange, fileNames);
        byte[] video = parts.get("video");
        if (video == null || video.length == 0) {
            return result(2, "The video is missing");
        }
        JsonObject post = parts.containsKey("post")
                ? new Gson().fromJson(new String(parts.get("post"), StandardCharsets.UTF_8), JsonObject.class)
                : new JsonObject();
        if (!post.has("vid_user_id") || !users.containsValue(post.get("vid_user_id").getAsLong())) {
            return result(3, "Unknown user");
        }
        if (!post.has("vid_category_id") || !categories.containsKey(post.get("vid_category_id").getAsLong())) {
            return result(4, "Unknown category");
        }
        Path folder = Files.createDirectories(storage.resolve(String.valueOf(++uploads)));
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            String fileName = fileNames.containsKey(part.getKey()) ? part.getKey() + "-" + fileNames.get(part.getKey())
                    : part.getKey() + ".json";
            Files.write(folder.resolve(fileName), part.getValue());
        }
        return result(1, "Uploaded \"" + (post.has("vid_name") ? post.get("vid_name").getAsString() : "") + "\"");
    }

    /** The parts of a multipart/form-data body by name; file parts also give their file name. */
    private static Map<String, byte[]> parts(HttpExchange exchange, Map<String, String> fileNames) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd);
            if (next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
                Matcher fileName = FILENAME.matcher(headers);
                if (fileName.find()) {
                    fileNames.put(name.group(1), Paths.get(fileName.group(1)).getFileName().toString());
                }
            }
            start = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static JsonObject result(int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        return result;
    }

    private static void answer(HttpExchange exchange, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path storage = Paths.get(args.length > 1 ? args[1] : "target/backend-storage");
        YouDoBackend backend = new YouDoBackend(port, storage, Paths.get("stubs/categories.txt"));
        System.out.println("YouDo backend stand-in on http://localhost:" + backend.start() + "/, storing under " + storage);
    }
}
