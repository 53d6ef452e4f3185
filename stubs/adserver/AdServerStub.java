/*
 * Stand-in for the ad server behind RequestUrlConfig (an ad service, not rebuilt here): a small JDK
 * HttpServer on 127.0.0.1 that answers the four paths the SDK posts to from the data file ads.json
 * and serves the files its orders point at from files/. The SDK keeps its URLs; a run points the
 * JVM's http.proxyHost and http.proxyPort at this server, which matches requests by path.
 */
package adserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServerStub {

    /** The data file's content: "adSource" and "ads" by channel ad type; a run may change it. */
    public final JsonObject data;
    /** Every form posted to the api, with its path under "path". */
    public final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();
    /** The Range header of each file request ("" without one). */
    public final List<String> fileRanges = new CopyOnWriteArrayList<>();
    /** Pause after each 4 KB of a served file, to watch a download while it runs. */
    public volatile int chunkDelayMillis;
    /** Pause before each api answer, to answer late. */
    public volatile int apiDelayMillis;
    /** When not 0, the ad list answers this code with no data. */
    public volatile int adListCode;
    /** Serve files whole, as a server that ignores the Range header does. */
    public volatile boolean ignoreRange;

    private final File filesDir;
    private final HttpServer server;
    private int flowCount;

    public AdServerStub(File dir) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "ads.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        filesDir = new File(dir, "files");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerApi(exchange);
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        server.start();
    }

    /** The stand-in in stubs/adserver, started. */
    public static AdServerStub start() throws IOException {
        return new AdServerStub(new File("stubs/adserver"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The forms posted to /api/eventReport.do. */
    public List<Map<String, String>> reports() {
        List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
        for (Map<String, String> post : posts) {
            if ("/api/eventReport.do".equals(post.get("path"))) {
                reports.add(post);
            }
        }
        return reports;
    }

    private void answerApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(readAll(exchange), StandardCharsets.UTF_8));
        form.put("path", path);
        posts.add(form);
        try {
            Thread.sleep(apiDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.addProperty("msg", "ok");
        switch (path) {
            case "/api/getAdList.do":
                answerAdList(form, answer);
                break;
            case "/api/getAdOrderInfo.do":
                JsonObject order = findOrder(form.get("adOrderId"));
                if (order == null) {
                    answer.addProperty("code", 20);
                    answer.addProperty("msg", "no such order");
                } else {
                    answer.add("data", order);
                }
                break;
            case "/api/getPriorAdSource.do":
                answer.add("data", data.get("adSource"));
                break;
            case "/api/eventReport.do":
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = answer.toString().replace("{port}", String.valueOf(port())).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One page of the orders of the posted channelAdType; code 21 where the type has none. */
    private void answerAdList(Map<String, String> form, JsonObject answer) {
        if (adListCode != 0) {
            answer.addProperty("code", adListCode);
            answer.addProperty("msg", "refused");
            return;
        }
        JsonElement orders = data.getAsJsonObject("ads").get(form.get("channelAdType"));
        if (orders == null || orders.getAsJsonArray().size() == 0) {
            answer.addProperty("code", 21);
            answer.addProperty("msg", "no ad");
            return;
        }
        int pageNum = Integer.parseInt(form.getOrDefault("pageNum", "1"));
        int pageSize = Integer.parseInt(form.getOrDefault("pageSize", "10"));
        JsonArray page = new JsonArray();
        JsonArray all = orders.getAsJsonArray();
        for (int i = (pageNum - 1) * pageSize; i < Math.min(all.size(), pageNum * pageSize); i++) {
            page.add(all.get(i));
        }
        JsonObject adInfo = new JsonObject();
        synchronized (this) {
            adInfo.addProperty("adFlowId", "flow" + (++flowCount));
        }
        adInfo.add("adContent", page);
        answer.add("data", adInfo);
    }

    private JsonObject findOrder(String adOrderId) {
        for (Map.Entry<String, JsonElement> type : data.getAsJsonObject("ads").entrySet()) {
            for (JsonElement order : type.getValue().getAsJsonArray()) {
                if (order.getAsJsonObject().get("adOrderId").getAsString().equals(adOrderId)) {
                    return order.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Serves a file whole, or from the offset of a "bytes=N-" Range with 206. */
    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(filesDir, new File(exchange.getRequestURI().getPath()).getName());
        String range = exchange.getRequestHeaders().getFirst("Range");
        fileRanges.add(range == null ? "" : range);
        if (ignoreRange) {
            range = null;
        }
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long offset = (range == null) ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        long length = file.length() - offset;
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (file.length() - 1) + "/" + file.length());
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, length);
        try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            input.seek(offset);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                out.flush();
                if (chunkDelayMillis > 0) {
                    Thread.sleep(chunkDelayMillis);
                }
            }
        } catch (InterruptedException | IOException e) {
            // the client went away, as a paused download does
        }
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
