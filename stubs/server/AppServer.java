package server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server, which is not available here: one small HTTP server on localhost
 * at the port that the app's settings name, with the seed residents of stubs/server/residents.json.
 * The native API is served by {@link NativeApi}, the older generation's endpoints by
 * {@link OlderApi}. Text messages that the server sends (OTPs, the SMS gateway's answers) are kept
 * in an outbox that tests and tries read. Start it on its own with {@link #main}; tests start it
 * in-process with {@link #start()}.
 */
public class AppServer {

    public static final int PORT = 8088;
    private static AppServer instance;

    final Gson gson = new Gson();
    public NativeApi nativeApi;
    final Map<String, Map<String, String>> residents = new LinkedHashMap<>();
    private final List<String[]> outbox = new ArrayList<>();

    private AppServer() throws IOException {
        File seed = new File("stubs/server/residents.json");
        List<Map<String, String>> list = gson.fromJson(Files.readString(seed.toPath()),
                new TypeToken<List<Map<String, String>>>() {}.getType());
        for (Map<String, String> resident : list) {
            residents.put(resident.get("uid"), resident);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        nativeApi = NativeApi.register(this, http);
        OlderApi.register(this, http);
        http.start();
    }

    /**
     * Starts the server once; later calls return the running one.
     */
    public static synchronized AppServer start() throws IOException {
        if (instance == null) {
            instance = new AppServer();
        }
        return instance;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Server stand-in listening on http://localhost:" + PORT);
    }

    public Map<String, String> resident(String uid) {
        return uid == null ? null : residents.get(uid);
    }

    /**
     * Sends a text message to a phone number: it goes to the outbox.
     */
    public synchronized void sendSms(String number, String text) {
        outbox.add(new String[]{number, text});
    }

    /**
     * The last text sent to the number, or null.
     */
    public synchronized String lastSms(String number) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i)[0].equals(number)) {
                return outbox.get(i)[1];
            }
        }
        return null;
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
