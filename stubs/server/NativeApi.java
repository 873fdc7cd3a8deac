package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The native generation's API of the server stand-in: POST /api with one JSON object whose
 * "action" names the operation. Each action but NONCE and FEEDBACK must carry an attestation
 * "nonce::jws" with an unused nonce issued for the same uid and a JWS of the app's package that
 * holds that nonce (status 308 otherwise). OTPs go by SMS to the resident's phone and are checked
 * by the following request (512 when wrong). A profile imported on this device stays active until
 * it is deleted or activated on another device (723 then). Replies carry status_code "200" on
 * success.
 */
public class NativeApi implements HttpHandler {

    private static final String PACKAGE = "in.gov.valberio.mAadhaarPlus";
    private final AppServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> nonces = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Set<String> active = new HashSet<>();
    private final Set<String> elsewhere = new HashSet<>();
    private final Map<String, Map<String, Object>> prefs = new HashMap<>();
    private final Map<String, Long> unlockedUntil = new HashMap<>();
    private final Map<String, List<String[]>> feedback = new HashMap<>();
    private final Map<String, String[]> vids = new HashMap<>();
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();

    private NativeApi(AppServer server) {
        this.server = server;
    }

    static NativeApi register(AppServer server, HttpServer http) {
        NativeApi api = new NativeApi(server);
        http.createContext("/api", api);
        return api;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(AppServer.body(exchange)).getAsJsonObject();
        Map<String, Object> reply;
        synchronized (this) {
            reply = answer(text(request, "action"), text(request, "uid"), request);
        }
        AppServer.reply(exchange, 200, server.gson.toJson(reply));
    }

    /**
     * Makes the profile active on another device: this device's requests for it get 723.
     */
    public synchronized void activateElsewhere(String uid) {
        active.remove(uid);
        elsewhere.add(uid);
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    private Map<String, Object> answer(String action, String uid, JsonObject request) {
        Map<String, String> resident = server.resident(uid);
        if (resident == null) {
            return status("102");
        }
        if ("NONCE".equals(action)) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            String nonce = Base64.getEncoder().encodeToString(bytes);
            nonces.put(nonce, uid);
            return success(data("nonce", nonce));
        }
        if ("FEEDBACK".equals(action)) {
            return feedback(uid, request);
        }
        if (!attested(uid, text(request, "attestation"))) {
            return status("308");
        }
        if ("REQ_OTP".equals(action)) {
            String otp = String.format("%06d", random.nextInt(1000000));
            otps.put(uid, otp);
            server.sendSms(resident.get("phone"), otp + " is the OTP for your mAadhaar profile. Do not share it.");
            return success(data("uid", uid));
        }
        if ("CRE_PRO".equals(action) || "SYN_PRO".equals(action)) {
            if ("SYN_PRO".equals(action) && elsewhere.contains(uid)) {
                return status("723");
            }
            if (!authenticated(uid, action, text(request, "otp"))) {
                return status("512");
            }
            if ("CRE_PRO".equals(action) && active.contains(uid)) {
                return status("721");
            }
            otps.remove(uid);
            elsewhere.remove(uid);
            active.add(uid);
            Map<String, Object> data = data("ekyc_data", ekyc(resident));
            data.put("sskey", resident.get("sskey"));
            return success(data);
        }
        if (!active.contains(uid)) {
            return status("723");
        }
        switch (action) {
            case "GET_PRF":
                return success(data("resident_prefs", prefs(uid)));
            case "UNL_BIO":
                return unlock(uid, text(request, "totp"));
            case "UPD_PRF":
                return updatePrefs(uid, request);
            case "DEL_PRF":
                active.remove(uid);
                Map<String, Object> data = data("uid", uid);
                data.put("resident_mobile_number", resident.get("phone"));
                return success(data);
            case "REQ_QRC":
                return success(data("secureqrcode", qrCode(resident)));
            case "REQ_VID":
                return vid(uid, request);
            case "NFY_REP":
                return notifications(uid, request.getAsJsonArray("parts"));
            default:
                return status("900");
        }
    }

    /**
     * Checks "nonce::jws": the nonce was issued for this uid and not used yet, and the JWS is
     * whole, signed by its digest, of the app's package and holds the same nonce.
     */
    private boolean attested(String uid, String attestation) {
        if (attestation == null || !attestation.contains("::")) {
            return false;
        }
        String nonce = attestation.substring(0, attestation.indexOf("::"));
        String[] jws = attestation.substring(attestation.indexOf("::") + 2).split("\\.");
        if (!uid.equals(nonces.remove(nonce)) || jws.length != 3) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((jws[0] + "." + jws[1]).getBytes(StandardCharsets.UTF_8));
            JsonObject payload = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(jws[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return MessageDigest.isEqual(digest, Base64.getUrlDecoder().decode(jws[2]))
                    && PACKAGE.equals(text(payload, "apkPackageName"))
                    && nonce.equals(new String(Base64.getDecoder().decode(text(payload, "nonce")), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The resident's preferences, first with the biometric lock as the seed data sets it.
     */
    public Map<String, Object> prefs(String uid) {
        Map<String, Object> settings = prefs.get(uid);
        if (settings == null) {
            settings = new LinkedHashMap<>();
            settings.put("enableBiometricsLock", Boolean.parseBoolean(server.resident(uid).get("bioLock")));
            settings.put("unlockBiometrics", false);
            prefs.put(uid, settings);
        }
        Long until = unlockedUntil.get(uid);
        if (until != null && until < System.currentTimeMillis()) {
            unlockedUntil.remove(uid);
            settings.put("unlockBiometrics", false);
            settings.remove("unlockBiometricsExpiryTime");
        }
        return settings;
    }

    /**
     * Unlocks the resident's biometrics for ten minutes when the code is the time-based code of
     * the resident's sskey (its text's bytes as the key, 30-second steps, the step before also
     * taken): 312 when it is no six-digit code, 111 when it does not match. Answers with the
     * preferences, whose expiry is written in IST.
     */
    private Map<String, Object> unlock(String uid, String totp) {
        if (totp == null || !totp.matches("\\d{6}")) {
            return status("312");
        }
        byte[] key = server.resident(uid).get("sskey").getBytes(StandardCharsets.UTF_8);
        long step = System.currentTimeMillis() / 30000;
        if (!totp.equals(totp(key, step)) && !totp.equals(totp(key, step - 1))) {
            return status("111");
        }
        long expiry = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10);
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", java.util.Locale.ENGLISH);
        format.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        Map<String, Object> settings = prefs(uid);
        settings.put("unlockBiometrics", true);
        settings.put("unlockBiometricsExpiryTime", format.format(new Date(expiry)));
        unlockedUntil.put(uid, expiry);
        return success(data("resident_prefs", settings));
    }

    /**
     * HMAC-SHA1 of the step, cut to six digits (RFC 4226).
     */
    private static String totp(byte[] key, long step) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
            int at = hash[19] & 0xf;
            int code = ((hash[at] & 0x7f) << 24 | (hash[at + 1] & 0xff) << 16 | (hash[at + 2] & 0xff) << 8
                    | (hash[at + 3] & 0xff)) % 1000000;
            return String.format("%06d", code);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores the biometric lock sent with the OTP that REQ_OTP sent (512 when wrong) and returns
     * the preferences.
     */
    private Map<String, Object> updatePrefs(String uid, JsonObject request) {
        if (!authenticated(uid, "UPD_PRF", text(request, "otp"))) {
            return status("512");
        }
        otps.remove(uid);
        Map<String, Object> settings = prefs(uid);
        JsonObject sent = request.getAsJsonObject("resident_prefs");
        settings.put("enableBiometricsLock", sent.get("enableBiometricsLock").getAsBoolean());
        return success(data("resident_prefs", settings));
    }

    /**
     * Keeps the resident's feedback under a new reference, which the reply carries.
     */
    private Map<String, Object> feedback(String uid, JsonObject request) {
        String reference = String.valueOf(10000000 + random.nextInt(90000000));
        feedback.computeIfAbsent(uid, key -> new ArrayList<>())
                .add(new String[]{reference, text(request, "email"), text(request, "message")});
        return success(data("reference", reference));
    }

    /**
     * The feedback received from the resident: reference, e-mail and message of each.
     */
    public synchronized List<String[]> feedback(String uid) {
        return new ArrayList<>(feedback.getOrDefault(uid, new ArrayList<>()));
    }

    /**
     * Checks the OTP sent to the resident and keeps the authentication, passed or failed, among
     * the resident's records.
     */
    private boolean authenticated(String uid, String action, String otp) {
        boolean passed = otp != null && otp.equals(otps.get(uid));
        Map<String, String> record = new LinkedHashMap<>();
        record.put("auaName", "mAadhaar");
        record.put("auaCode", PACKAGE);
        record.put("authType", "OTP");
        record.put("ret", passed ? "Y" : "N");
        if (!passed) {
            record.put("err", "512");
        }
        record.put("code", Long.toHexString(random.nextLong()));
        record.put("txn", action);
        record.put("ts", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        records.computeIfAbsent(uid, key -> new ArrayList<>()).add(record);
        return passed;
    }

    /**
     * REQ_VID with the OTP sent: vid type "0" makes a new 16-digit VID in place of the old one,
     * "1" returns the one made last, which lasts a day.
     */
    private Map<String, Object> vid(String uid, JsonObject request) {
        if (!authenticated(uid, "REQ_VID", text(request, "otp"))) {
            return error("512", "Authentication failed");
        }
        otps.remove(uid);
        if ("0".equals(text(request, "vidType"))) {
            String vid = (1 + random.nextInt(9)) + String.format("%015d", Math.floorMod(random.nextLong(), 1000000000000000L));
            vids.put(uid, new String[]{vid, String.valueOf(System.currentTimeMillis())});
        }
        String[] vid = vids.get(uid);
        if (vid == null) {
            return error("404", "No Virtual ID found");
        }
        if (System.currentTimeMillis() - Long.parseLong(vid[1]) > TimeUnit.DAYS.toMillis(1)) {
            return error("410", "The Virtual ID has expired");
        }
        return success(data("vid", vid[0]));
    }

    /**
     * NFY_REP with the five parts of the entry: the OTP sent, the authentication type (ALL or one),
     * the first and the last day (yyyy-MM-dd) and the number of records. Answers the newest
     * matching records as a JSON text; 519 for a filter that does not read.
     */
    private Map<String, Object> notifications(String uid, JsonArray parts) {
        if (!authenticated(uid, "NFY_REP", parts.get(0).getAsString())) {
            return error("100", "Authentication failed");
        }
        otps.remove(uid);
        String type = parts.get(1).getAsString().trim();
        String from = parts.get(2).getAsString().trim();
        String to = parts.get(3).getAsString().trim();
        String count = parts.get(4).getAsString().trim();
        String day = "\\d{4}-\\d{2}-\\d{2}";
        if (!from.matches(day) || !to.matches(day) || !count.matches("\\d{1,4}")) {
            return status("519");
        }
        List<Map<String, String>> kept = records.get(uid);
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = kept.size() - 1; i >= 0 && list.size() < Integer.parseInt(count); i--) {
            String date = kept.get(i).get("ts").substring(0, 10);
            if (("ALL".equalsIgnoreCase(type) || type.equalsIgnoreCase(kept.get(i).get("authType")))
                    && date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                list.add(kept.get(i));
            }
        }
        return success(server.gson.toJson(data("notifications", list)));
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> reply = status(code);
        reply.put("error_message", message);
        return reply;
    }

    /**
     * The resident's QR code, a Base64 PNG made with zxing, holding the masked uid and the
     * resident's name, gender, date of birth and place.
     */
    private static String qrCode(Map<String, String> resident) {
        String text = "uid=XXXXXXXX" + resident.get("uid").substring(8) + ";name=" + resident.get("name") + ";gender=" + resident.get("gender")
                + ";dob=" + resident.get("dob") + ";vtc=" + resident.get("vtc") + ";pc=" + resident.get("pc");
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The resident's eKYC XML, Base64-encoded as the app expects it.
     */
    private static String ekyc(Map<String, String> resident) {
        String xml = "<KycRes ret=\"Y\" code=\"" + Long.toHexString(System.nanoTime()) + "\" txn=\"mAadhaar\" ts=\""
                + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "\">"
                + "<UidData uid=\"" + resident.get("uid") + "\" eid=\"" + escape(resident.get("eid")) + "\">"
                + "<Poi" + attributes(resident, "name", "dob", "gender", "phone", "email") + "/>"
                + "<Poa" + attributes(resident, "co", "house", "street", "lm", "loc", "vtc", "subdist", "dist", "state", "pc", "po")
                + "/><Pht>" + escape(resident.get("photo")) + "</Pht></UidData></KycRes>";
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String attributes(Map<String, String> resident, String... names) {
        StringBuilder xml = new StringBuilder();
        for (String name : names) {
            xml.append(' ').append(name).append("=\"").append(escape(resident.get(name))).append('"');
        }
        return xml.toString();
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static Map<String, Object> status(String code) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status_code", code);
        return reply;
    }

    static Map<String, Object> data(String name, Object value) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(name, value);
        return data;
    }

    static Map<String, Object> success(Object data) {
        Map<String, Object> reply = status("200");
        reply.put("response_data", data);
        return reply;
    }
}
