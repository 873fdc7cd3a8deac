package server;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The older generation's endpoints of the server stand-in, and its SMS gateway: a text that the
 * app sends to the gateway's short code is handed to {@link #receiveSms}, which puts the answer in
 * the outbox for the sender's phone.
 */
public class OlderApi {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The reference number that the gateway last gave out for each uid, until a profile is made
     * with it.
     */
    private static final Map<String, String> references = new ConcurrentHashMap<>();
    /**
     * The requests of the profiles made (uid, imsinum, phonenum and so on), until deleted.
     */
    private static final List<Map<String, String>> profiles = new ArrayList<>();
    /**
     * The feedback received (uid, name, email, feedback); a reference number is its place here.
     */
    private static final List<Map<String, String>> feedback = new ArrayList<>();

    static void register(AppServer server, HttpServer http) {
        http.createContext("/createprofile", exchange -> {
            Map<String, String> request = server.gson.fromJson(decode(exchange.getRequestHeaders().getFirst("requestJson")),
                    Map.class);
            String uid = request.get("uid");
            Map<String, String> resident = server.resident(uid);
            if (resident == null || !references.remove(uid, request.get("refNum"))) {
                AppServer.reply(exchange, 200, answer(server, "10903", ""));
                return;
            }
            synchronized (profiles) {
                profiles.add(request);
            }
            String profile = server.gson.toJson(profile(resident));
            AppServer.reply(exchange, 200, answer(server, "10100", encode(profile)));
        });
        http.createContext("/deleteprofile", exchange -> {
            Map<String, String> request = Map.of("uid", exchange.getRequestHeaders().getFirst("uid"),
                    "imsinum", exchange.getRequestHeaders().getFirst("imsinum"),
                    "phonenum", exchange.getRequestHeaders().getFirst("mobilenum"));
            int count = 0;
            synchronized (profiles) {
                for (int i = profiles.size() - 1; i >= 0; i--) {
                    if (profiles.get(i).entrySet().containsAll(request.entrySet())) {
                        profiles.remove(i);
                        count++;
                    }
                }
            }
            AppServer.reply(exchange, 200, answer(server, "10200", String.valueOf(count)));
        });
        http.createContext("/submitfeedback", exchange -> {
            Map<String, String> item = new LinkedHashMap<>();
            for (String name : new String[]{"uid", "name", "email", "feedback"}) {
                item.put(name, exchange.getRequestHeaders().getFirst(name));
            }
            item.put("feedback", decode(item.get("feedback")));
            String reference;
            synchronized (feedback) {
                feedback.add(item);
                reference = String.valueOf(100000 + feedback.size());
            }
            AppServer.reply(exchange, 200, answer(server, "10300", reference));
        });
    }

    /**
     * The gateway's answer to "UID MDH &lt;uid&gt; &lt;pincode&gt; &lt;name&gt;" from a phone:
     * "Verified &lt;phone&gt; &lt;reference number&gt;" when the uid, PIN code and name are a
     * resident's and the phone is the resident's, "Unregistered &lt;phone&gt;" when the phone is
     * another, else an error text.
     */
    public static void receiveSms(AppServer server, String from, String text) {
        String[] words = text.trim().split("\\s+", 5);
        Map<String, String> resident = words.length == 5 && words[0].equals("UID") && words[1].equals("MDH")
                ? server.resident(words[2]) : null;
        String answer;
        if (resident == null || !resident.get("pc").equals(words[3]) || !resident.get("name").equalsIgnoreCase(words[4])) {
            answer = "Invalid request: Aadhaar number, PIN code and name do not match";
        } else if (!from.endsWith(resident.get("phone"))) {
            answer = "Unregistered " + from;
        } else {
            String reference = String.valueOf(10000000 + RANDOM.nextInt(90000000));
            references.put(words[2], reference);
            answer = "Verified " + resident.get("phone") + " " + reference;
        }
        server.sendSms(from, answer);
    }

    /**
     * The resident as the older screens' profile: the enrolment number with its time, the birth
     * date as yyyy-MM-dd, the photo (empty where none) and the time it was made.
     */
    private static Map<String, Object> profile(Map<String, String> resident) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("uid", resident.get("uid"));
        profile.put("eid", resident.get("eid") + resident.get("enrolled"));
        profile.put("name", resident.get("name"));
        profile.put("dob", LocalDate.parse(resident.get("dob"), DateTimeFormatter.ofPattern("dd-MM-yyyy")).toString());
        profile.put("gender", resident.get("gender"));
        profile.put("mobile", resident.get("phone"));
        profile.put("email", resident.get("email"));
        profile.put("careof", resident.get("co"));
        profile.put("building", resident.get("house"));
        profile.put("street", resident.get("street"));
        profile.put("landmark", resident.get("lm"));
        profile.put("locality", resident.get("loc"));
        profile.put("vtcName", resident.get("vtc"));
        profile.put("subDist", resident.get("subdist"));
        profile.put("districtName", resident.get("dist"));
        profile.put("stateName", resident.get("state"));
        profile.put("pincode", resident.get("pc"));
        profile.put("poName", resident.get("po"));
        profile.put("residentPhoto", resident.getOrDefault("photo", ""));
        profile.put("create_timestamp", System.currentTimeMillis());
        return profile;
    }

    private static String answer(AppServer server, String status, String message) {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("message", message);
        return server.gson.toJson(answer);
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
