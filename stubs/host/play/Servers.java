/*
 * Stand-ins for the game's servers (ad control, level data, promo codes) and the ad server, on this
 * machine at 127.0.0.1:80: the JVM's proxy settings and hosts file send the app's hosts and its fixed
 * IP here, so no request leaves the machine. Each answers from what it receives and from the data
 * files in stubs/data, which a person can edit, and prints what it received.
 */
package play;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Servers {
    /** Ad reports received, by path and query: "/ad/view?ad=0" -> count. */
    public static final Map<String, Integer> reports = new ConcurrentHashMap<>();
    private static final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    private static HttpServer server;

    /** A data file: the one the system property of its name gives, else stubs/data/fileName. */
    static File data(String fileName) {
        return new File(System.getProperty(fileName, System.getProperty("stubs", "stubs/data") + "/" + fileName));
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", Servers::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("server <- " + exchange.getRequestMethod() + " http://" + host + path
                + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
        byte[] answer = null;
        try {
            if (path.equals("/advert/Obsessive/index")) {
                answer = adControl(form(body).get("channel"));
            } else if (path.equals("/qpz_kai.php")) {
                answer = ads(JsonParser.parseString(body).getAsJsonObject(), host);
            } else if (path.matches("/gamesetting/qiangpozheng/levelData2?\\.xml")) {
                answer = Files.readAllBytes(data(path.substring(path.lastIndexOf('/') + 1)).toPath());
            } else if (path.equals("/gamesetting/qiangpozheng/promocode.php")) {
                answer = promoCode(form(query));
            } else if (path.startsWith("/ad/") && query != null) {
                answer = String.valueOf(reports.merge(path + "?" + query, 1, Integer::sum)).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/ad/")) {
                answer = Files.readAllBytes(data(path.substring(4)).toPath());
            }
        } catch (Exception e) {
            System.out.println("server: " + e);
        }
        String shown = answer == null ? "404" : path.endsWith(".png") ? answer.length + " bytes" : new String(answer, StandardCharsets.UTF_8);
        System.out.println("server -> " + shown.replaceAll("\\s*\n\\s*", " "));
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
        if (answer != null && answer.length > 0) {
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : (encoded == null ? "" : encoded).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        return form;
    }

    /** The start, reset and revive ad settings of the asking channel (adcontrol.json: channel -> settings). */
    private static byte[] adControl(String channel) throws IOException {
        try (Reader reader = new FileReader(data("adcontrol.json"), StandardCharsets.UTF_8)) {
            JsonElement settings = JsonParser.parseReader(reader).getAsJsonObject().get(channel);
            return (settings == null ? "{}" : settings.toString()).getBytes(StandardCharsets.UTF_8);
        }
    }

    /** The ads of ads.json, each image, view and click report served here, at the host the request went to. */
    private static byte[] ads(JsonObject device, String host) throws IOException {
        JsonObject answer = new JsonObject();
        if (!device.has("cw") || !device.has("ch") || !device.has("c_os")) { // not a device's info
            answer.addProperty("code", 1);
            return answer.toString().getBytes(StandardCharsets.UTF_8);
        }
        JsonArray list = new JsonArray();
        try (Reader reader = new FileReader(data("ads.json"), StandardCharsets.UTF_8)) {
            JsonArray ads = JsonParser.parseReader(reader).getAsJsonArray();
            for (int i = 0; i < ads.size(); i++) {
                JsonObject ad = ads.get(i).getAsJsonObject();
                JsonObject item = new JsonObject();
                item.addProperty("img", ad.get("image").getAsString().isEmpty() ? "" : "http://" + host + "/ad/" + ad.get("image").getAsString());
                item.addProperty("click_url", ad.get("click_url").getAsString());
                item.add("click_urls", new Gson().toJsonTree(new String[]{"http://" + host + "/ad/click?ad=" + i}));
                item.add("view_urls", new Gson().toJsonTree(new String[]{"http://" + host + "/ad/view?ad=" + i}));
                list.add(item);
            }
        }
        answer.addProperty("code", 0);
        answer.add("ad_list", list);
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** "2,<reward>" for a known, unused code with the right pwd (the code is then used); else "1,". */
    private static byte[] promoCode(Map<String, String> query) throws IOException {
        Properties codes = new Properties();
        try (Reader reader = new FileReader(data("promocodes.properties"), StandardCharsets.UTF_8)) {
            codes.load(reader);
        }
        String code = query.get("code");
        boolean valid = codes.getProperty("pwd").equals(query.get("pwd")) && code != null
                && !code.equals("pwd") && codes.getProperty(code) != null && usedCodes.add(code);
        return (valid ? "2," + codes.getProperty(code) : "1,").getBytes(StandardCharsets.UTF_8);
    }
}
