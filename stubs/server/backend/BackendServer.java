// Stands in for the app's hotel backend: one in-memory HTTP server (JDK httpserver + Gson) serving both the
// Retrofit API (api/*APIService.kt) and the older AQuery API (server/manager/ServiceAccessor.java).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Start with {@code new BackendServer(port).start()} (port 0 = a free port, see {@link #port()}), stop with
 * {@link #stop()}. Tests read SMS codes with {@link #lastSmsCode(String)} and complete a third-party payment with
 * {@link #notifyPaid(String)} (or {@code POST api/pay/notify} with {@code out_trade_no}). Every sign endpoint
 * (alipay, huabei, weixin, unionpay tn, shpay, ali_credit, gift card, wallet recharge) opens a payment that only
 * this call completes.
 */
public final class BackendServer {
    public static final int DEFAULT_PORT = 18080;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Set<String> PAYABLE = Set.of("R", "W", "B");
    static final Set<String> LIVE = Set.of("R", "W", "B", "P", "D", "A", "I", "Q");

    private final int requestedPort;
    private final JsonObject seed;
    private HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final Random random = new Random();
    private int seq = 100;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, Map<String, String>> sms = new HashMap<>();
    final Map<String, String> lastSms = new HashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, Runnable> payments = new HashMap<>();
    final Map<String, String> payRefs = new HashMap<>();
    final Map<String, List<Map<String, Object>>> hotelComments = new HashMap<>();
    final Set<String> activations = new HashSet<>();
    final List<Map<String, Object>> feedbacks = new ArrayList<>();
    final Map<String, Map<String, Object>> giftCards = new LinkedHashMap<>();
    final Map<String, String> devices = new HashMap<>();
    final Map<String, JsonObject> cities = new LinkedHashMap<>(), hotels = new LinkedHashMap<>(),
            brands = new LinkedHashMap<>(), scenics = new LinkedHashMap<>(), strategies = new LinkedHashMap<>(),
            events = new LinkedHashMap<>();

    public BackendServer(int port) { this(port, defaultSeed()); }

    public BackendServer(int port, Path seedFile) {
        requestedPort = port;
        try {
            seed = new JsonParser().parse(Files.readString(seedFile)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("seed " + seedFile, e);
        }
        index("cities", "code", cities); index("hotels", "code", hotels); index("brands", "code", brands);
        index("scenics", "id", scenics); index("strategies", "id", strategies); index("events", "code", events);
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(o.get("phone").getAsString());
            u.name = o.get("name").getAsString(); u.email = o.get("email").getAsString();
            u.ctf = o.get("ctf_code").getAsString(); u.pwd = o.get("password").getAsString();
            u.walletPwd = o.get("wallet_password").getAsString(); u.balance = o.get("balance").getAsInt();
            u.points = o.get("points").getAsInt(); u.level = o.get("level").getAsInt();
        }
        OldApi.register(this, NewApi.register(this));
    }

    /** The seed file: system property {@code backend.seed}, else {@code stubs/server/seed.json} under the working dir. */
    static Path defaultSeed() { return Paths.get(System.getProperty("backend.seed", "stubs/server/seed.json")); }

    private void index(String key, String id, Map<String, JsonObject> into) {
        for (JsonElement e : seed.getAsJsonArray(key)) into.put(e.getAsJsonObject().get(id).getAsString(), e.getAsJsonObject());
    }

    // ---- public API for tests and main ----

    public synchronized BackendServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public synchronized void stop() { if (http != null) http.stop(0); http = null; }

    public int port() { return http == null ? requestedPort : http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    /** The last SMS code generated for a phone (any purpose), or null. */
    public synchronized String lastSmsCode(String phone) { return lastSms.get(phone); }

    /** Completes a pending third-party payment: a payment id (out_trade_no / tn / prepay_id) or an order code. */
    public synchronized boolean notifyPaid(String id) {
        String payId = payRefs.getOrDefault(id, id);
        Runnable r = payments.remove(payId);
        if (r == null) return false;
        payRefs.values().remove(payId);
        r.run();
        return true;
    }

    /** A fresh auth_token for a registered phone (seed user 13800000000, or one registered by a test), or null. */
    public synchronized String tokenFor(String phone) {
        User u = byPhone(phone);
        return u == null ? null : login(u);
    }

    /** An order's status code (R, P, C, O ...), or null when unknown. */
    public synchronized String orderStatus(String orderCode) {
        Order o = orders.get(orderCode);
        return o == null ? null : o.status;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", DEFAULT_PORT);
        BackendServer s = new BackendServer(port).start();
        System.out.println("backend listening on " + s.baseUrl());
    }

    // ---- HTTP ----

    interface Handler extends Function<Req, Object> {}

    record Route(String method, String[] parts, int wild, Handler h) {
        List<String> match(Req r) {
            if (!method.equals("*") && !method.equals(r.method)) return null;
            String[] segs = r.path.split("/");
            if (segs.length != parts.length) return null;
            List<String> vars = new ArrayList<>();
            for (int i = 0; i < segs.length; i++) {
                if (parts[i].equals("{}")) vars.add(segs[i]);
                else if (!parts[i].equals(segs[i])) return null;
            }
            return vars;
        }
    }

    /** Registers a handler; {@code {}} in the path matches one segment. Literal routes win over patterns. */
    void on(String method, String path, Handler h) {
        String[] parts = path.replaceAll("^/+", "").split("/");
        int wild = 0;
        for (String p : parts) if (p.equals("{}")) wild++;
        routes.add(new Route(method, parts, wild, h));
    }

    static final class Req {
        final String method, path;
        final Map<String, String> p = new LinkedHashMap<>();
        List<String> vars = List.of();
        JsonObject json;

        Req(String method, String path) { this.method = method; this.path = path; }
        String s(String k) { String v = p.get(k); return v == null ? "" : v; }
        String s(String k, String def) { String v = p.get(k); return v == null || v.isEmpty() ? def : v; }
        int i(String k, int def) {
            try { return (int) Math.round(Double.parseDouble(s(k))); } catch (NumberFormatException e) { return def; }
        }
        double d(String k) { try { return Double.parseDouble(s(k)); } catch (NumberFormatException e) { return 0; } }
        String v(int n) { return vars.get(n); }
        boolean has(String k) { return !s(k).isEmpty(); }
    }

    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String text;
        byte[] picture = null;
        try {
            // A request line "//api/..." parses as an authority "api": put it back into the path.
            java.net.URI uri = ex.getRequestURI();
            String raw = uri.getScheme() == null && uri.getRawAuthority() != null ? uri.getRawAuthority() + "/" + uri.getRawPath() : uri.getRawPath();
            String path = URLDecoder.decode(raw, StandardCharsets.UTF_8)
                    .replaceAll("/+", "/").replaceAll("^/|/$", "");
            Req r = new Req(ex.getRequestMethod().toUpperCase(), path);
            form(ex.getRequestURI().getRawQuery(), r.p);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                r.json = new JsonParser().parse(body).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : r.json.entrySet())
                    if (e.getValue().isJsonPrimitive()) r.p.put(e.getKey(), e.getValue().getAsString());
            } else form(body, r.p);
            Route best = null;
            List<String> vars = null;
            for (Route rt : routes) {
                List<String> v = rt.match(r);
                if (v != null && (best == null || rt.wild < best.wild)) { best = rt; vars = v; }
            }
            Object out;
            synchronized (this) {
                if (best == null) {
                    if (r.method.equals("GET") && (!path.startsWith("api/") || path.startsWith("api/v4/static_pages/")
                            || path.equals("api/v3/coupons/rule"))) { type = "text/html; charset=utf-8"; out = page(r); }
                    else { status = 404; out = err(404, "not found: " + path); }
                } else {
                    r.vars = vars;
                    try { out = best.h.apply(r); } catch (Fail f) { out = err(f.code, f.getMessage()); }
                }
            }
            if (out instanceof String page && page.startsWith("<!DOCTYPE")) type = "text/html; charset=utf-8"; // a page a handler made
            if (out instanceof byte[] b) { type = "image/bmp"; picture = b; } // a picture a handler made
            text = out instanceof String s ? s : picture != null ? "" : GSON.toJson(out);
        } catch (RuntimeException e) {
            status = 500;
            text = GSON.toJson(err(500, String.valueOf(e)));
        }
        byte[] bytes = picture != null ? picture : text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Web pages the app opens from the base URL (static pages, pay pages): a plain page naming the path. */
    private String page(Req r) {
        String title = r.path.isEmpty() ? "index" : r.path;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1></body></html>";
    }

    // ---- envelopes ----

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static Map<String, Object> ok(Object data) { return ok("成功", data); }

    static Map<String, Object> ok(String msg, Object data) { return m("result_code", 0, "result", msg, "data", data); }

    static Map<String, Object> err(int code, String msg) { return m("result_code", code, "result", msg); }

    /** The old API's flat success envelope. */
    static Map<String, Object> flat(Object... kv) {
        Map<String, Object> map = m("result", "ok", "result_code", 0);
        map.putAll(m(kv));
        return map;
    }

    static Fail fail(int code, String msg) { return new Fail(code, msg); }

    // ---- helpers shared by both APIs ----

    String nextId(String prefix) { return prefix + (++seq); }

    /** Standard Base64 of UTF-8 text, as the app's encoding helpers send it. */
    static String decode(String s) {
        try { return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return s; }
    }

    /**
     * The code is only stored and printed to standard output, and no text message reaches the
     * phone, so tests have to read it back through lastSmsCode.
     */
    String sendSms(String phone, String purpose) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        sms.computeIfAbsent(phone, k -> new HashMap<>()).put(purpose, code);
        lastSms.put(phone, code);
        System.out.println("[backend] sms " + purpose + " " + phone + " " + code);
        return code;
    }

    /** Checks a code sent to a phone for one of the purposes; a wrong or missing code fails. */
    void checkSms(String phone, String code, String... purposes) {
        Map<String, String> byPurpose = sms.getOrDefault(phone, Map.of());
        for (String p : purposes) if (!code.isEmpty() && code.equals(byPurpose.get(p))) return;
        throw fail(1002, "验证码错误");
    }

    void useSms(String phone, String purpose) { Map<String, String> b = sms.get(phone); if (b != null) b.remove(purpose); }

    User newUser(String phone) {
        User u = new User();
        u.code = String.valueOf(8_000_000 + users.size() + 1);
        u.phone = phone;
        users.put(u.code, u);
        return u;
    }

    User byPhone(String phone) {
        for (User u : users.values()) if (!phone.isEmpty() && (phone.equals(u.phone) || phone.equals(u.email))) return u;
        return null;
    }

    String login(User u) {
        String t = "T" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        tokens.put(t, u);
        return t;
    }

    /** The user of the request: auth_token holds a token, or (for some callers) the user code. */
    User me(Req r) {
        String t = r.s("auth_token");
        User u = tokens.getOrDefault(t, users.get(t));
        if (u == null) throw fail(1043, "登录已失效，请重新登录");
        return u;
    }

    User meOrNull(Req r) {
        String t = r.s("auth_token");
        return tokens.getOrDefault(t, users.get(t));
    }

    JsonArray seedArray(String key) { return seed.getAsJsonArray(key); }
    JsonObject seedObject(String key) { return seed.getAsJsonObject(key); }

    String version() { return seed.get("version").getAsString(); }

    JsonObject hotel(String code) {
        JsonObject h = hotels.get(code);
        if (h == null) throw fail(1001, "酒店不存在");
        return h;
    }

    static JsonObject room(JsonObject hotel, String type) {
        for (JsonElement e : hotel.getAsJsonArray("rooms"))
            if (e.getAsJsonObject().get("room_type").getAsString().equals(type)) return e.getAsJsonObject();
        throw fail(1001, "房型不存在");
    }

    static String str(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? "" : e.getAsString(); }

    static int num(JsonObject o, String k) { JsonElement e = o.get(k); return e == null ? 0 : e.getAsInt(); }

    static LocalDate day(String s, LocalDate def) {
        try { return s.length() >= 10 ? LocalDate.parse(s.substring(0, 10)) : def; } catch (RuntimeException e) { return def; }
    }

    /** Stay dates of a request: start_date/end_date (or start_time/end_time), today + 1 night when missing. */
    static LocalDate[] stay(Req r) {
        LocalDate a = day(r.s("start_date", r.s("start_time")), LocalDate.now());
        LocalDate b = day(r.s("end_date", r.s("end_time")), a.plusDays(1));
        if (!b.isAfter(a)) b = a.plusDays(1);
        return new LocalDate[]{a, b};
    }

    /** The room's price for one night: weekend_price on Friday and Saturday nights. */
    static int nightPrice(JsonObject room, LocalDate d) {
        boolean weekend = d.getDayOfWeek() == DayOfWeek.FRIDAY || d.getDayOfWeek() == DayOfWeek.SATURDAY;
        return weekend && room.has("weekend_price") ? num(room, "weekend_price") : num(room, "price");
    }

    static List<Integer> nightly(JsonObject room, LocalDate a, LocalDate b) {
        List<Integer> l = new ArrayList<>();
        for (LocalDate d = a; d.isBefore(b); d = d.plusDays(1)) l.add(nightPrice(room, d));
        return l;
    }

    /** Rooms of a type still free on every night of [a, b): the seed stock minus live orders overlapping it. */
    int remain(String hotel, JsonObject room, LocalDate a, LocalDate b) {
        int free = num(room, "stock");
        for (LocalDate d = a; d.isBefore(b); d = d.plusDays(1)) {
            int used = 0;
            for (Order o : orders.values())
                if (o.hotel.equals(hotel) && o.roomType.equals(str(room, "room_type")) && LIVE.contains(o.status)
                        && !d.isBefore(LocalDate.parse(o.start)) && d.isBefore(LocalDate.parse(o.end))) used += o.amount;
            free = Math.min(free, num(room, "stock") - used);
        }
        return Math.max(free, 0);
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)), y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371.0;
    }

    static <T> List<T> filter(Iterable<T> in, Predicate<T> p) {
        List<T> l = new ArrayList<>();
        for (T t : in) if (p.test(t)) l.add(t);
        return l;
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(page, 0) * size;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));
    }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    static String join(List<String> l) { return l.stream().collect(Collectors.joining(",")); }

    void message(User u, String title, String content) {
        u.messages.add(0, m("id", u.messages.size() + 1, "title", title, "content", content, "type", "1",
                "created_at", LocalDate.now().toString(), "read", false));
    }

    void walletLog(User u, String type, int value, String desc) {
        u.walletLogs.add(0, m("log_seq", nextId("L"), "type", type, "new_value", value, "desc", desc,
                "balance", u.balance, "created_at", LocalDate.now().toString(), "invoiced", false));
    }

    /** Marks an order paid by a channel: wallet/third-party amounts move, pending goes to 0. */
    void payOrder(Order o, String channel, int amount) {
        if (!PAYABLE.contains(o.status)) return;
        if (channel.equals("wallet")) o.wallet += amount; else o.third += amount;
        o.pending = 0;
        o.status = "P";
        o.payMethod = channel;
        message(users.get(o.user), "支付成功", "订单" + o.code + "已支付");
    }

    /** Opens a third-party payment for a reference (order code, gift order, recharge); notifyPaid completes it. */
    String payment(String ref, Runnable onPaid) {
        String old = payRefs.remove(ref);
        if (old != null) payments.remove(old);
        String payId = nextId("PAY");
        payments.put(payId, onPaid);
        payRefs.put(ref, payId);
        return payId;
    }

    // ---- state ----

    static final class User {
        String code, phone, email = "", name = "", ctf = "", pwd, walletPwd;
        int level = 1, points, carbon, balance;
        boolean ticketClaimed, launched;
        final Set<String> favs = new LinkedHashSet<>();
        final Map<String, String> third = new LinkedHashMap<>();
        final List<Map<String, Object>> contacts = new ArrayList<>(), invoices = new ArrayList<>(), cards = new ArrayList<>(),
                schedules = new ArrayList<>(), walletLogs = new ArrayList<>(), pointLogs = new ArrayList<>(),
                giftOrders = new ArrayList<>(), giftUse = new ArrayList<>(), coupons = new ArrayList<>(),
                messages = new ArrayList<>();
        Map<String, Object> delivery;
        String oldPhoneVerified = "";
    }

    static final class Order {
        String code, user, hotel, roomType, start, end, status, contactName = "", contactPhone = "", payMethod = "",
                memo = "", arrTime = "", saleCode = "BAR", invoiceTitle = "";
        int amount, total, pending, wallet, score, third, flag;
        boolean mustPay, deleted, commented, aliCredit;
        List<Integer> daily = List.of();
        List<String> rooms = new ArrayList<>(), coupons = new ArrayList<>();
        List<Map<String, Object>> contacts = new ArrayList<>();
        JsonObject lmm;
        long created = System.currentTimeMillis();
    }

    static long days(LocalDate a, LocalDate b) { return ChronoUnit.DAYS.between(a, b); }
}
