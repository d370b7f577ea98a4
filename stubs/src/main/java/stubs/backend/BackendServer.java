// Stand-in for the app's own backend server (env_tes ports: worker/, orders/, user/, rest/apk/ on 18083,
// byingcar/token on 18087, rest/msg/msgUpload on 18088): in-memory state, for running the app under Robolectric.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers every API call with HTTP 200 and a JSON object whose resultCode is 1 on success. Parameters are read from
 * the URL query string and from a URL-encoded form body. A request whose "token" header holds a token this server did
 * not issue, or one that has expired, gets 9999; the token endpoint itself accepts any header, so the app can always
 * fetch a new token.
 */
public class BackendServer {

    public static final int MAIN_PORT = 18083;
    public static final int TOKEN_PORT = 18087;
    public static final int MSG_PORT = 18088;

    private static final int OK = 1;
    private static final int BAD_REQUEST = 1000;
    private static final int VERIFICATION_CODE_ERROR = 1001;
    private static final int PHONE_HAS_REGISTERED = 1020;
    private static final int PHONE_NOT_REGISTER = 1021;
    private static final int WRONG_PASSWORD = 1043;
    private static final int WORKER_NOT_FOUND = 1044;
    private static final int WORKER_UNREGISTERED = 2001;
    private static final int TOKEN_EXPIRED = 9999;

    private static final long TOKEN_EXPIRES_SECONDS = 7200;
    // Index = last digit of the phone % 4; the service type bit is 2 << index (sell 2, repair 4, sos 8, troubleTracing 16).
    private static final String[] WORKER_TYPES = {"sell", "repair", "sos", "troubleTracing"};
    private static final String[] MSG_KEYS = {"fid", "fn", "fha", "tid", "tn", "tha", "mf", "ts", "ct", "c"};
    private static final int AVATAR_SIZE = 120;
    private static final int MAX_PICTURE_SIZE = 2048;
    private static final Pattern MAP_FILE = Pattern.compile("map_.*_(\\d{1,4})x(\\d{1,4})\\.png");

    private static BackendServer instance;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final List<JsonObject> owners = new CopyOnWriteArrayList<>();
    private final JsonObject latest;
    private final Map<String, JsonObject> workers = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<Long, JsonObject> orders = new ConcurrentSkipListMap<>();
    private final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    private final List<String> accessLog = new CopyOnWriteArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private long nextWorkerId = 1001;
    private long nextOrderId = 5001;

    private BackendServer() {
        for (JsonElement owner : readJson("owners.json").getAsJsonArray()) {
            owners.add(owner.getAsJsonObject());
        }
        latest = readJson("app-version.json").getAsJsonObject();
    }

    /** Starts the three listeners on 127.0.0.1 once; later calls return the running instance. */
    public static synchronized BackendServer start() {
        if (instance == null) {
            BackendServer server = new BackendServer();
            try {
                for (int port : new int[]{MAIN_PORT, TOKEN_PORT, MSG_PORT}) {
                    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                    http.createContext("/", server::handle);
                    http.start();
                    server.servers.add(http);
                }
            } catch (IOException e) {
                for (HttpServer http : server.servers) {
                    http.stop(0);
                }
                throw new UncheckedIOException(e);
            }
            instance = server;
        }
        return instance;
    }

    /** Frees the ports; the next start() begins afresh. */
    public static synchronized void stop() {
        if (instance != null) {
            for (HttpServer http : instance.servers) {
                http.stop(0);
            }
            instance = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend stand-in on 127.0.0.1:" + MAIN_PORT + ", " + TOKEN_PORT + ", " + MSG_PORT);
        Thread.currentThread().join();
    }

    /** Stored workers by phone: copies of the worker JSON the app receives, plus "passwordMd5". */
    public synchronized Map<String, JsonObject> getWorkers() {
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> e : workers.entrySet()) {
            copy.put(e.getKey(), e.getValue().deepCopy());
        }
        return Collections.unmodifiableMap(copy);
    }

    /** Copies of the stored orders (AppointmentInfo JSON), by ascending id. */
    public synchronized List<JsonObject> getOrders() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject order : orders.values()) {
            copy.add(order.deepCopy());
        }
        return Collections.unmodifiableList(copy);
    }

    /** Uploaded messages in arrival order, each with the keys fid, fn, fha, tid, tn, tha, mf, ts, ct, c. */
    public List<Map<String, String>> getUploadedMessages() {
        return Collections.unmodifiableList(messages);
    }

    /** Each request's method and URI as it arrived, in arrival order, as a server's access log keeps them. */
    public List<String> getAccessLog() {
        return Collections.unmodifiableList(accessLog);
    }

    /** The last SMS code sent to each phone (removed once register or modifyPwd used it). */
    public Map<String, String> getSmsCodes() {
        return Collections.unmodifiableMap(smsCodes);
    }

    /** Sets the version code of the latest app version; clients with a lower versionCode are told to update. */
    public synchronized void setLatestVersionCode(int versionCode) {
        latest.addProperty("versionCode", versionCode);
    }

    /** Makes a needed update of the latest app version forced (or optional). */
    public synchronized void setForceUpdate(boolean force) {
        latest.addProperty("forceUpdate", force);
    }

    /** Sets the version of the patch offered for the base package version. */
    public synchronized void setLatestPatchVersion(int patchVersion) {
        latest.getAsJsonObject("patch").addProperty("patchVersion", patchVersion);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int port = exchange.getLocalAddress().getPort();
        String path = exchange.getRequestURI().getPath();
        accessLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            if (port == MAIN_PORT && (path.startsWith("/img/") || path.startsWith("/map/") || path.startsWith("/files/"))) {
                body = file(path);
                type = path.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive";
                if (body == null) {
                    status = 404;
                }
            } else {
                String host = exchange.getRequestHeaders().getFirst("Host");
                Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
                q.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                JsonObject reply = answer(port + path, q,
                        exchange.getRequestHeaders().getFirst("token"), "http://" + (host != null ? host : "127.0.0.1:" + MAIN_PORT));
                body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException e) {
            body = gson.toJson(result(BAD_REQUEST, "bad request: " + e.getMessage())).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private synchronized JsonObject answer(String route, Map<String, String> q, String token, String base) {
        if (!route.equals(TOKEN_PORT + "/byingcar/token") && token != null && !token.isEmpty()) {
            Long expiry = tokens.get(token);
            if (expiry == null || expiry < System.currentTimeMillis()) {
                return result(TOKEN_EXPIRED, "token expired");
            }
        }
        switch (route) {
            case "18083/worker/sendmsg":
                return sendSms(param(q, "phone"));
            case "18083/worker/register":
                return register(param(q, "phone"), param(q, "password"), param(q, "vin"), base);
            case "18083/worker/loginV2":
                return login(param(q, "phone"), param(q, "password"));
            case "18083/worker/checkLogin":
                return checkLogin(param(q, "hxAccount"));
            case "18083/worker/isRegister": {
                JsonObject r = result(OK, "ok");
                r.addProperty("isRegister", workers.containsKey(param(q, "phone")));
                return r;
            }
            case "18083/worker/modifyPwd":
                return modifyPassword(param(q, "phone"), param(q, "password"), param(q, "vin"));
            case "18083/worker/findByHxAccount": {
                JsonObject worker = workerBy("hxAccount", param(q, "hxAccount"));
                if (worker == null) {
                    return result(WORKER_UNREGISTERED, "worker not registered");
                }
                JsonObject r = withWorker(result(OK, "ok"), worker);
                r.getAsJsonObject("worker").remove("loginKey");
                return r;
            }
            case "18083/user/findByHxAccountService":
                return findOwner(param(q, "hxAccountService"), base);
            case "18083/user/getMapByLocation":
                return mapPicture(param(q, "location"), param(q, "zoom"), param(q, "size"), base);
            case "18083/orders/add":
                return addOrder(q, base);
            case "18083/orders/findByWorkerId":
                return listOrders(Long.parseLong(param(q, "workerId")), null);
            case "18083/orders/findByWorkerIdAndStatus":
                return listOrders(Long.parseLong(param(q, "workerId")), param(q, "status"));
            case "18083/orders/updateStatus": {
                JsonObject order = orders.get(Long.parseLong(param(q, "orderId")));
                if (order == null) {
                    return result(BAD_REQUEST, "order not found");
                }
                order.addProperty("status", param(q, "status"));
                return result(OK, "status updated");
            }
            case "18083/rest/apk/getLastedVersion.action":
                return latestVersion(q.get("versionCode"), base);
            case "18083/rest/apk/getLatestAppPatch.action":
                return latestPatch(q.get("packageVersion"), base);
            case "18087/byingcar/token": {
                String newToken = randomHex(16);
                tokens.put(newToken, System.currentTimeMillis() + TOKEN_EXPIRES_SECONDS * 1000);
                JsonObject r = result(OK, "ok");
                r.addProperty("token", newToken);
                r.addProperty("expires", TOKEN_EXPIRES_SECONDS);
                return r;
            }
            case "18088/rest/msg/msgUpload": {
                Map<String, String> message = new LinkedHashMap<>();
                for (String key : MSG_KEYS) {
                    message.put(key, param(q, key));
                }
                for (String key : new String[]{"fid", "tid", "mf", "ts", "ct"}) {
                    Long.parseLong(message.get(key));
                }
                messages.add(Collections.unmodifiableMap(message));
                return result(OK, "message stored");
            }
            default:
                return result(BAD_REQUEST, "unknown endpoint");
        }
    }

    private JsonObject sendSms(String phone) {
        int length = 4 + random.nextInt(3);
        int low = (int) Math.pow(10, length - 1);
        String code = String.valueOf(low + random.nextInt(9 * low));
        smsCodes.put(phone, code);
        JsonObject r = result(OK, "code sent");
        r.addProperty("vin", code);
        return r;
    }

    private JsonObject register(String phone, String password, String vin, String base) {
        if (workers.containsKey(phone)) {
            return result(PHONE_HAS_REGISTERED, "phone already registered");
        }
        if (!vin.equals(smsCodes.get(phone))) {
            return result(VERIFICATION_CODE_ERROR, "verification code error");
        }
        smsCodes.remove(phone);
        long id = nextWorkerId++;
        char last = phone.isEmpty() ? '0' : phone.charAt(phone.length() - 1);
        int digit = Character.isDigit(last) ? last - '0' : 0;
        String tail = phone.substring(Math.max(0, phone.length() - 4));
        JsonObject w = new JsonObject();
        w.addProperty("id", id);
        w.addProperty("name", "Worker " + tail);
        w.addProperty("phone", phone);
        w.addProperty("type", WORKER_TYPES[digit % 4]);
        w.addProperty("serviceType", 2 << (digit % 4));
        w.addProperty("foursName", "4S Store " + tail);
        w.addProperty("foursAddress", tail + " Service Road");
        w.addProperty("lat", 31.2304 + digit * 0.001);
        w.addProperty("lon", 121.4737 + digit * 0.001);
        w.addProperty("carNumber", "W" + tail);
        w.addProperty("gender", digit % 2 == 0 ? 1 : 2);
        w.addProperty("workExperience", String.valueOf(1 + digit));
        w.addProperty("totalPoint", 0.0);
        w.addProperty("count", 0);
        w.addProperty("workerHeader", base + "/img/w" + id + ".png");
        w.addProperty("hxAccount", "w" + id);
        w.addProperty("hxPassword", randomHex(8));
        w.addProperty("loginKey", randomHex(16));
        w.addProperty("passwordMd5", md5(password.getBytes(StandardCharsets.UTF_8)));
        workers.put(phone, w);
        return withWorker(result(OK, "registered"), w);
    }

    private JsonObject login(String phone, String passwordMd5) {
        JsonObject w = workers.get(phone);
        if (w == null) {
            return result(WORKER_NOT_FOUND, "worker not found");
        }
        if (!passwordMd5.equalsIgnoreCase(w.get("passwordMd5").getAsString())) {
            return result(WRONG_PASSWORD, "wrong password");
        }
        w.addProperty("loginKey", randomHex(16));
        return withWorker(result(OK, "logged in"), w);
    }

    private JsonObject checkLogin(String hxAccount) {
        JsonObject w = workerBy("hxAccount", hxAccount);
        if (w == null) {
            return result(WORKER_UNREGISTERED, "worker not registered");
        }
        JsonObject r = result(OK, "ok");
        r.addProperty("loginKey", w.get("loginKey").getAsString());
        return r;
    }

    private JsonObject modifyPassword(String phone, String password, String vin) {
        JsonObject w = workers.get(phone);
        if (w == null) {
            return result(PHONE_NOT_REGISTER, "phone not registered");
        }
        if (!vin.equals(smsCodes.get(phone))) {
            return result(VERIFICATION_CODE_ERROR, "verification code error");
        }
        smsCodes.remove(phone);
        w.addProperty("passwordMd5", md5(password.getBytes(StandardCharsets.UTF_8)));
        return withWorker(result(OK, "password changed"), w);
    }

    private JsonObject findOwner(String hxAccountService, String base) {
        JsonObject owner = ownerBy("hxAccountService", hxAccountService);
        if (owner == null) {
            return result(BAD_REQUEST, "user not found");
        }
        JsonObject user = owner.deepCopy();
        user.addProperty("picPath", base + str(owner, "picPath"));
        JsonObject r = result(OK, "ok");
        r.add("user", user);
        return r;
    }

    private JsonObject mapPicture(String location, String zoom, String size, String base) {
        String[] lonLat = location.split(",");
        String[] wh = size.split("\\*");
        if (lonLat.length != 2 || wh.length != 2) {
            throw new IllegalArgumentException("location must be x,y and size w*h");
        }
        double first = Double.parseDouble(lonLat[0]);
        double second = Double.parseDouble(lonLat[1]);
        int width = Integer.parseInt(wh[0]);
        int height = Integer.parseInt(wh[1]);
        if (width < 1 || height < 1 || width > MAX_PICTURE_SIZE || height > MAX_PICTURE_SIZE) {
            throw new IllegalArgumentException("size out of range");
        }
        JsonObject r = result(OK, "ok");
        r.addProperty("imgUrl", base + "/map/map_" + first + "_" + second + "_z" + Integer.parseInt(zoom)
                + "_" + width + "x" + height + ".png");
        return r;
    }

    private JsonObject addOrder(Map<String, String> q, String base) {
        String type = param(q, "type");
        long userId = Long.parseLong(param(q, "userId"));
        JsonObject worker = workerBy("id", param(q, "workerId"));
        if (worker == null) {
            return result(WORKER_UNREGISTERED, "worker not registered");
        }
        long appointmentTime = Long.parseLong(param(q, "appointmentTime"));
        int amorpm = Integer.parseInt(orDefault(q.get("amorpm"), "0"));
        double km = Double.parseDouble(orDefault(q.get("km"), "0"));
        JsonObject owner = ownerBy("id", String.valueOf(userId));
        JsonObject user = owner != null ? owner : new JsonObject();
        long id = nextOrderId++;
        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("orderNo", type.toUpperCase(Locale.ROOT)
                + new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date(now)) + String.format(Locale.ROOT, "%06d", id));
        o.addProperty("type", type);
        o.addProperty("status", orDefault(q.get("status"), "start"));
        o.addProperty("createDate", now);
        o.addProperty("appointmentTime", appointmentTime);
        o.addProperty("amorpm", amorpm);
        o.addProperty("km", km);
        o.addProperty("memo", orDefault(q.get("memo"), ""));
        o.addProperty("workerid", worker.get("id").getAsLong());
        o.addProperty("workerName", orDefault(q.get("workerName"), str(worker, "name")));
        o.addProperty("workerPhone", str(worker, "phone"));
        o.addProperty("workerHXAccount", str(worker, "hxAccount"));
        o.addProperty("workerCarNumber", orDefault(q.get("workerCarNumber"), str(worker, "carNumber")));
        o.addProperty("foursName", str(worker, "foursName"));
        o.addProperty("address", str(worker, "foursAddress"));
        o.addProperty("userid", userId);
        o.addProperty("userName", owner != null ? str(owner, "name") : orDefault(q.get("userName"), ""));
        o.addProperty("gender", owner != null ? owner.get("gender").getAsInt() : 0);
        o.addProperty("userPhone", str(user, "phone"));
        o.addProperty("userHxAccount", str(user, "hxAccountService"));
        o.addProperty("carNumber", str(user, "plateNumber"));
        o.addProperty("carType", str(user, "carType"));
        o.addProperty("brand", str(user, "carType").split(" ")[0]);
        o.addProperty("picUrl", owner != null ? base + str(owner, "picPath") : "");
        JsonObject place = owner != null ? owner : worker;
        o.addProperty("lat", place.get("lat").getAsDouble());
        o.addProperty("lon", place.get("lon").getAsDouble());
        orders.put(id, o);
        JsonObject r = result(OK, "order added");
        r.add("orders", o.deepCopy());
        return r;
    }

    private JsonObject listOrders(long workerId, String status) {
        JsonArray list = new JsonArray();
        for (JsonObject o : orders.values()) {
            if (o.get("workerid").getAsLong() == workerId && (status == null || status.equals(str(o, "status")))) {
                list.add(o.deepCopy());
            }
        }
        JsonObject r = result(OK, "ok");
        r.add("list", list);
        return r;
    }

    private JsonObject latestVersion(String clientVersionCode, String base) {
        int clientCode = clientVersionCode == null ? 0 : Integer.parseInt(clientVersionCode);
        boolean needUpdate = clientCode < latest.get("versionCode").getAsInt();
        JsonObject data = new JsonObject();
        data.addProperty("isNeedUpdate", needUpdate);
        data.addProperty("isForceUpdate", needUpdate && latest.get("forceUpdate").getAsBoolean());
        data.addProperty("isAddUpdate", false);
        data.addProperty("appName", str(latest, "appName"));
        data.addProperty("versionName", str(latest, "versionName"));
        data.addProperty("updateContent", str(latest, "updateContent"));
        data.addProperty("url", base + "/files/" + apkName());
        data.addProperty("md5String", md5(servedFile(apkName())));
        JsonObject r = result(OK, "ok");
        r.add("data", data);
        return r;
    }

    private JsonObject latestPatch(String packageVersion, String base) {
        JsonObject patch = latest.getAsJsonObject("patch");
        JsonObject r = result(OK, "ok");
        if (str(patch, "packageVersion").equals(packageVersion)) {
            JsonObject data = new JsonObject();
            data.addProperty("packageVersion", packageVersion);
            data.addProperty("patchVersion", patch.get("patchVersion").getAsInt());
            data.addProperty("file", base + "/files/" + patchName());
            data.addProperty("md5", md5(servedFile(patchName())));
            r.add("data", data);
        }
        return r;
    }

    private String apkName() {
        return "app-" + latest.get("versionCode").getAsInt() + ".apk";
    }

    private String patchName() {
        JsonObject patch = latest.getAsJsonObject("patch");
        return "patch-" + str(patch, "packageVersion") + "-" + patch.get("patchVersion").getAsInt() + ".apk";
    }

    /** The bytes of the current app package or patch (generated from its name), or null for any other name. */
    private synchronized byte[] servedFile(String name) {
        if (!name.equals(apkName()) && !name.equals(patchName())) {
            return null;
        }
        return ("Stand-in package " + name + " of " + str(latest, "appName") + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] file(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/files/")) {
            return servedFile(name);
        }
        if (path.startsWith("/img/")) {
            return name.endsWith(".png") ? blankPng(AVATAR_SIZE, AVATAR_SIZE) : null;
        }
        Matcher m = MAP_FILE.matcher(name);
        if (!m.matches()) {
            return null;
        }
        int width = Integer.parseInt(m.group(1));
        int height = Integer.parseInt(m.group(2));
        boolean inRange = width >= 1 && height >= 1 && width <= MAX_PICTURE_SIZE && height <= MAX_PICTURE_SIZE;
        return inRange ? blankPng(width, height) : null;
    }

    private static byte[] blankPng(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] white = new int[width * height];
        Arrays.fill(white, 0xFFFFFF);
        image.setRGB(0, 0, width, height, white, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JsonObject workerBy(String key, String value) {
        for (JsonObject w : workers.values()) {
            if (w.get(key).getAsString().equals(value)) {
                return w;
            }
        }
        return null;
    }

    private JsonObject ownerBy(String key, String value) {
        for (JsonObject owner : owners) {
            if (str(owner, key).equals(value)) {
                return owner;
            }
        }
        return null;
    }

    private static JsonObject withWorker(JsonObject reply, JsonObject worker) {
        JsonObject copy = worker.deepCopy();
        copy.remove("passwordMd5");
        reply.add("worker", copy);
        return reply;
    }

    private static JsonObject result(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("resultCode", code);
        r.addProperty("resultMessage", message);
        return r;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static String param(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing parameter " + name);
        }
        return value;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                if (!part.isEmpty()) {
                    int eq = part.indexOf('=');
                    String key = eq < 0 ? part : part.substring(0, eq);
                    String value = eq < 0 ? "" : part.substring(eq + 1);
                    q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static JsonElement readJson(String name) {
        InputStream in = BackendServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalStateException("missing resource stubs/backend/" + name);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
