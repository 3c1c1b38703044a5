/*
 * Stand-in for the app's API server (ClsDnApi; http://api.staging.example with app_server "test"), which can't be
 * had here. It serves the POST endpoints under /android/ that the app calls, in the shapes that ClsDnApi reads,
 * keeps their state in memory (devices, FCM ids, hash keys, logins, alarms, push logs, error reports, uploads),
 * and serves files under /files/. The site's settings come from stubs/server/site.json.
 * It listens on 127.0.0.1:80; the JVM maps api.staging.example there with -Djdk.net.hosts.file=stubs/hosts.
 * Test and start class path only: not part of the app.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers the app's form or multipart POSTs under /android/ by routing each on its path to an
 * answer built from site.json and from in-memory maps, and serves GET requests for image files
 * from two folders. handle parses the body outside any lock, then records the request and computes
 * the answer under the class lock, which the public run methods also take, so state changes are
 * serialized across the worker threads. A device serial gets its device code from init_app_info,
 * and set_fcm_id and set_login2 refuse serials or codes it has not handed out, so init_app_info
 * must come first for each device. Answers whose msg is FAIL go out with status 403, other answers
 * with 200, and a JSON or runtime error gives a bodiless 500.
 */
public final class ApiServer {
    public static final String BASE_URL = "http://api.staging.example";
    /**
     * Relative to the JVM's working directory; holds site.json and, under files/, the static
     * images that GET /files/ serves.
     */
    private static final Path DIR = Paths.get("stubs", "server");
    /**
     * Uploaded images are written here and served back under /files/upload/.
     */
    private static final Path UPLOADS = Paths.get("target", "stub-uploads");

    private static HttpServer server;
    /**
     * Loaded by start; a required key missing from it surfaces as a JSONException in the endpoint
     * that reads it.
     */
    private static JSONObject site;
    /**
     * Starts as site.json's window; setMaintenance replaces it, and reset or a new start restores
     * the one from site.json.
     */
    private static JSONObject maintenance;

    // state
    private static final Map<String, String> deviceCodes = new HashMap<>();      // device_serial -> device_code
    /**
     * deviceCodeOfToken searches this map by value to turn a push token back into a device code.
     */
    private static final Map<String, String> fcmIds = new HashMap<>();           // device_serial -> fcm_id
    /**
     * Distinct hash keys in arrival order; init_app_info returns the last one.
     */
    private static final List<String> hashKeys = new ArrayList<>();
    /**
     * alarm_idx is the list size plus one at insertion, so indexes are unique until reset empties
     * the list.
     */
    private static final List<Map<String, String>> alarms = new ArrayList<>();   // alarm_idx, device_code, read, ...
    /**
     * Each entry is stored unmodifiable, so the maps that requests() returns can't be changed by a
     * test.
     */
    private static final List<Map<String, String>> requests = new ArrayList<>(); // every request: "path" + its fields

    private ApiServer() {
    }

    /** Starts the server once per JVM. */
    public static synchronized void start() throws IOException {
        // A second start while running does nothing; after stop, start reads site.json again and
        // rebinds, which also drops any window set by setMaintenance.
        if (server != null) return;
        try {
            site = new JSONObject(new String(Files.readAllBytes(DIR.resolve("site.json")), StandardCharsets.UTF_8));
            maintenance = site.optJSONObject("maintenance");
        } catch (JSONException e) {
            // Wrapped so that callers only need to handle IOException.
            throw new IOException("stubs/server/site.json: " + e.getMessage(), e);
        }
        Files.createDirectories(UPLOADS);
        // Backlog of 50; create throws an IOException if the address can't be bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        server.createContext("/", ApiServer::handle);
        // Up to four exchanges run handle at once, which is why handle locks before touching
        // state.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Stops listening, as a server that can't be reached; start() listens again. The state stays. */
    public static synchronized void stop() {
        if (server == null) return;
        // A delay of 0 closes the listener at once, without waiting for exchanges in progress.
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdown();
        // Clearing the field is what lets start run again.
        server = null;
    }

    // ---------------------------------------------------------------- for a run: push, maintenance, what arrived

    /**
     * Records an unread alarm for the device and returns the data map that the FCM message for it carries.
     */
    public static synchronized Map<String, String> sendPush(String deviceCode, String title, String msg, String url, String img) {
        Map<String, String> alarm = new LinkedHashMap<>();
        // With two alarms already recorded, the new one gets "3"; after reset the numbering
        // restarts at "1".
        alarm.put("alarm_idx", String.valueOf(alarms.size() + 1));
        alarm.put("device_code", deviceCode);
        alarm.put("read", "N");
        alarms.add(alarm);

        Map<String, String> data = new LinkedHashMap<>();
        data.put("url", url);
        data.put("title", title);
        data.put("msg", msg);
        data.put("img", img);
        // set_fcm_push_read matches this value against its push_idx field.
        data.put("alarm_idx", alarm.get("alarm_idx"));
        return data;
    }

    /** Sets the maintenance window (null: none), as site.json's "maintenance" does: "yyyy-MM-dd HH:mm" times. */
    public static synchronized void setMaintenance(String start, String end, String content) {
        try {
            // Only start decides whether there is a window; initAppInfo reads end and content with
            // getString, so both must be given whenever start is.
            maintenance = start == null ? null : new JSONObject().put("start", start).put("end", end).put("content", content);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The fields of every request to the endpoint (e.g. "init_app_info") so far, oldest first. */
    public static synchronized List<Map<String, String>> requests(String endpoint) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> request : requests) {
            // Exact match on the full path, so "init_app_info" finds only
            // "/android/init_app_info.cm" requests.
            if (request.get("path").equals("/android/" + endpoint + ".cm")) found.add(request);
        }
        return found;
    }

    public static synchronized boolean isAlarmRead(String alarmIdx) {
        for (Map<String, String> alarm : alarms) {
            if (alarm.get("alarm_idx").equals(alarmIdx)) return "Y".equals(alarm.get("read"));
        }
        // An index that was never recorded reads as not read.
        return false;
    }

    /** Forgets every device, alarm, login and request (site.json stays). */
    public static synchronized void reset() {
        deviceCodes.clear();
        fcmIds.clear();
        hashKeys.clear();
        alarms.clear();
        requests.clear();
        // site is not reloaded, so this needs start to have run once.
        maintenance = site.optJSONObject("maintenance");
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            // GET under /files/ is the only route besides POST under /android/; anything else gets
            // a JSON 404.
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/android/")) {
                send(exchange, 404, new JSONObject().put("msg", "FAIL").put("error", "not found"));
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            // String.valueOf turns a missing header into the text "null", so such a body falls
            // through to form parsing instead of throwing.
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            if (contentType.startsWith("multipart/form-data")) {
                Multipart.parse(body, contentType, params, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }

            JSONObject answer;
            // Recording and answering under one lock means a test that reads requests sees each
            // request together with the state change it caused.
            synchronized (ApiServer.class) {
                Map<String, String> request = new LinkedHashMap<>(params);
                request.put("path", path);
                // File parts are recorded by size only, for example "files" as "2048 bytes".
                for (Map.Entry<String, byte[]> file : files.entrySet()) request.put(file.getKey(), file.getValue().length + " bytes");
                requests.add(Collections.unmodifiableMap(request));
                answer = answer(path, params, files);
            }
            // INSPECTION and answers without msg, such as get_site_domain's, go out with 200.
            send(exchange, "FAIL".equals(answer.optString("msg")) ? 403 : 200, answer);
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private static JSONObject answer(String path, Map<String, String> p, Map<String, byte[]> files) throws JSONException, IOException {
        // The site_code check applies to every endpoint; s_code is checked only when the request
        // sends it, against the code for the current hour.
        if (!site.getString("site_code").equals(p.get("site_code"))) return fail("site_code");
        if (p.containsKey("s_code") && !SecurityCode.isValid(p.get("s_code"), new Date())) return fail("s_code");

        switch (path) {
            case "/android/init_app_info.cm":
                return initAppInfo(p);
            case "/android/get_site_domain.cm":
                // The answer carries no msg field, so send gives it status 200.
                if (!site.getString("unit_code").equals(p.get("unit_code"))) return fail("unit_code");
                return new JSONObject()
                        .put("site_domain", site.getString("site_domain"))
                        .put("domain_list", site.getJSONArray("domain_list"))
                        .put("local_move_domain_list", site.getJSONArray("local_move_domain_list"))
                        .put("share_move_domain_list", site.getJSONArray("share_move_domain_list"));
            case "/android/get_launch_img.cm":
                return success()
                        .put("use_launch_img", site.getString("use_launch_img"))
                        .put("launch_img_url", BASE_URL + "/files/" + site.getString("launch_img"));
            case "/android/set_hash_key.cm":
                // A repeated key is stored once; the answer echoes the key as hash_code.
                if (!hashKeys.contains(p.get("hash_key"))) hashKeys.add(p.get("hash_key"));
                return success().put("hash_code", p.get("hash_key"));
            case "/android/set_fcm_id.cm":
                // The serial must have been registered by an earlier init_app_info.
                if (!deviceCodes.containsKey(p.get("device_serial"))) return fail("device_serial");
                fcmIds.put(p.get("device_serial"), p.get("fcm_id"));
                return success();
            case "/android/check_push_log_switch.cm":
                return success().put("all_push_log", site.getBoolean("all_push_log")).put("site_push_log", site.getBoolean("site_push_log"));
            case "/android/get_fcm_push_cnt.cm":
                // The count is sent as a string here, unlike set_fcm_push_read's number; an
                // unknown token maps to the empty code.
                return success().put("push_cnt", String.valueOf(unread(deviceCodeOfToken(p.get("fcm_token")))));
            case "/android/set_fcm_push_read.cm":
                for (Map<String, String> alarm : alarms) {
                    // An alarm is marked read only when both its index and its device code match;
                    // push_cnt is then the device's remaining unread count.
                    if (alarm.get("alarm_idx").equals(p.get("push_idx")) && alarm.get("device_code").equals(p.get("device_code"))) alarm.put("read", "Y");
                }
                return success().put("push_cnt", unread(p.get("device_code")));
            case "/android/set_push_log.cm":
            case "/android/set_error.cm":
                return success();
            case "/android/set_login2.cm":
                // Checks the device code against the codes handed out by init_app_info, not
                // against serials.
                if (!deviceCodes.containsValue(p.get("device_code"))) return fail("device_code");
                return success();
            case "/android/set_profile_img_upload.cm":
                // Profile images come in the multipart part "files", post images in "post_images";
                // a missing part gives FAIL.
                return upload(files.get("files"));
            case "/android/post_img_upload.cm":
                return upload(files.get("post_images")).put("is_last", p.get("is_last"));
            default:
                // An unknown path fails with 403.
                return fail("unknown endpoint");
        }
    }

    private static JSONObject initAppInfo(Map<String, String> p) throws JSONException {
        if (maintenance != null) {
            // "yyyy-MM-dd HH:mm" strings sort like the times they stand for, so string comparison
            // works; the window includes start and excludes end, to the minute, in the JVM's
            // default time zone.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
            if (now.compareTo(maintenance.getString("start")) >= 0 && now.compareTo(maintenance.getString("end")) < 0) {
                return new JSONObject().put("msg", "INSPECTION").put("end_date", maintenance.getString("end")).put("content", maintenance.getString("content"));
            }
        }
        String serial = p.get("device_serial");
        String deviceCode = deviceCodes.get(serial);
        if (deviceCode == null) {
            // "D" plus the first 12 hex digits of a random UUID; kept per serial, so repeated init
            // calls give the same code.
            deviceCode = "D" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            deviceCodes.put(serial, deviceCode);
        }
        // the app sends its device's language ("KO", "EN", ...); Korean packs go by "KR"
        String language = "KO".equals(p.get("language")) ? "KR" : String.valueOf(p.get("language"));
        if (!site.getJSONObject("lang_packs").has(language)) language = site.getString("default_language");

        return success()
                .put("brand_color", site.getString("brand_color"))
                .put("use_brand_color_in_status_bar", site.getString("use_brand_color_in_status_bar"))
                .put("unit_code", site.getString("unit_code"))
                .put("copy_protection", site.getString("copy_protection"))
                .put("isSitelogin", site.getBoolean("use_login"))
                .put("language", language)
                .put("device_code", deviceCode)
                .put("push_cnt", unread(deviceCode))
                .put("native_hash_key", hashKeys.isEmpty() ? JSONObject.NULL : hashKeys.get(hashKeys.size() - 1))
                .put("tabbar_data", site.getJSONObject("tabbar_data"))
                .put("lang_version", site.getString("lang_version") + "_" + language)
                .put("lang_data", site.getJSONObject("lang_packs").getJSONObject(language));
    }

    private static JSONObject upload(byte[] file) throws JSONException, IOException {
        if (file == null || file.length == 0) return fail("no file");
        // A random name with .jpg whatever the bytes are; the answer reports the byte count.
        String name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
        Files.write(UPLOADS.resolve(name), file);
        return success().put("url", BASE_URL + "/files/upload/" + name).put("size", file.length);
    }

    private static int unread(String deviceCode) {
        int count = 0;
        for (Map<String, String> alarm : alarms) {
            if (alarm.get("device_code").equals(deviceCode) && "N".equals(alarm.get("read"))) count++;
        }
        return count;
    }

    private static String deviceCodeOfToken(String token) {
        for (Map.Entry<String, String> fcmId : fcmIds.entrySet()) {
            // Returns the first serial in HashMap order whose fcm_id equals the token; an unknown
            // token gives the empty string.
            if (fcmId.getValue().equals(token)) return deviceCodes.get(fcmId.getKey());
        }
        return "";
    }

    private static void serveFile(HttpExchange exchange, String name) throws IOException {
        // Names starting with "upload/" come from UPLOADS, all others from stubs/server/files.
        Path file = name.startsWith("upload/") ? UPLOADS.resolve(name.substring("upload/".length())) : DIR.resolve("files").resolve(name);
        // Names containing ".." and anything that is not a regular file get a bodiless 404.
        if (name.contains("..") || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        // The type comes from the extension only: ".png" gives image/png, every other name
        // image/jpeg.
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("msg", "SUCCESS");
    }

    private static JSONObject fail(String error) throws JSONException {
        return new JSONObject().put("msg", "FAIL").put("error", error);
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String body, Map<String, String> params) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // A pair without "=" gets an empty value; a repeated key keeps its last value.
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The security code that ClsDn.createSecurityCode makes: base64 of the SHA-512 hex of the hour's string. */
    static final class SecurityCode {
        static boolean isValid(String sCode, Date now) {
            // Built from the current time in the JVM's default time zone, so a code matches only
            // within the same clock hour.
            String expected = Base64.getEncoder().encodeToString(sha512Hex(
                    "doz" + new SimpleDateFormat("ddHHyyyy", Locale.KOREA).format(now) + "studio"
                            + new SimpleDateFormat("HHyyyyMM", Locale.KOREA).format(now)).getBytes(StandardCharsets.UTF_8));
            // Whitespace is stripped first, so a code wrapped over several lines still matches; a
            // null code never does.
            return sCode != null && sCode.replaceAll("\\s", "").equals(expected);
        }

        private static String sha512Hex(String text) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                    // Two lowercase hex digits per byte, so the 64-byte digest gives 128
                    // characters before Base64.
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** multipart/form-data: text fields into params, file parts into files. */
    static final class Multipart {
        static void parse(byte[] body, String contentType, Map<String, String> params, Map<String, byte[]> files) {
            // Takes the boundary parameter, quoted or not, up to a quote or semicolon; each
            // delimiter in the body is "--" plus it.
            String boundary = "--" + contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            byte[] delimiter = boundary.getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                // Assumes a CRLF after each delimiter; the closing delimiter has no later
                // delimiter after it, so the loop ends at the next check.
                int partStart = start + delimiter.length + 2;              // past the CRLF
                int next = indexOf(body, delimiter, partStart);
                if (next < 0) break;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
                String name = headers.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // The content runs from after the blank line that ends the headers to two bytes
                // before the next delimiter.
                content.write(body, headerEnd + 4, next - 2 - (headerEnd + 4)); // less the CRLF before the delimiter
                // A part with a filename goes to files even if its bytes are text; the key is the
                // name="..." value from its headers.
                if (headers.contains("filename=")) files.put(name, content.toByteArray());
                else params.put(name, new String(content.toByteArray(), StandardCharsets.UTF_8));
                start = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
