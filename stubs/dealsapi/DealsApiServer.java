/*
 * Stand-in for the deals app's REST API server (deals, shops, wishlists, baskets, vouchers, shares,
 * feedback, notifications), which can't be had here. It answers the same requests the app makes,
 * computed from the data in deals.txt (a classpath resource beside this class) and from state kept
 * in memory (wishlists, baskets, shares, feedback, and a clock a test can move forward).
 *
 * JDK only: com.sun.net.httpserver does the HTTP work. It rejects request targets such as
 * "//vouchers" (it reads them as a host name), so a small relay on the public port collapses
 * repeated slashes in each request's path and hands the request, with its raw target in an
 * X-Raw-Target header, to the HttpServer on an internal loopback port.
 */
package dealsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DealsApiServer {

    record Shop(int id, String name, String type, String category, String locality, String address,
                long phone, double lat, double lng, String about, List<String> images) {}

    static final class Deal {
        String oid, name, description, type, finePrint, promo, image;
        int shopId;
        long startMin, endMin, views;
    }

    record Note(String user, String title, String alert) {}

    record Reply(int code, String type, String body) {}

    private static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";
    private static final Pattern SHARE = Pattern.compile("/deals/([^/]+)/share");

    private final Map<Integer, Shop> shops = new LinkedHashMap<>();
    private final Map<String, Deal> deals = new LinkedHashMap<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, Set<String>> wishlists = new HashMap<>(), baskets = new HashMap<>();
    private final List<Map<String, String>> feedbacks = new ArrayList<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final AtomicLong shiftMin = new AtomicLong();
    private final long t0 = System.currentTimeMillis();
    private HttpServer http;
    private ServerSocket front;
    private ExecutorService httpPool, relayPool;

    private DealsApiServer() {}

    /** Starts the server on 127.0.0.1:port (0 = a free port); all its threads are daemons. */
    public static DealsApiServer start(int port) throws IOException {
        DealsApiServer s = new DealsApiServer();
        s.load();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        s.http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        s.http.createContext("/", s::handle);
        s.httpPool = Executors.newFixedThreadPool(4, daemons());
        s.relayPool = Executors.newCachedThreadPool(daemons());
        s.http.setExecutor(s.httpPool);
        s.http.start();
        s.front = new ServerSocket(port, 50, lo);
        s.relayPool.execute(s::acceptLoop);
        return s;
    }

    public String address() { return "http://127.0.0.1:" + front.getLocalPort(); }

    public void stop() {
        try { front.close(); } catch (IOException ignored) {}
        http.stop(0);
        httpPool.shutdownNow();
        relayPool.shutdownNow();
    }

    /** Moves the server's "now" forward by the given minutes. */
    public void passMinutes(long minutes) { shiftMin.addAndGet(minutes); }

    /** Requests received so far: "GET /path?query", or "POST /path body" with the raw form body. */
    public List<String> requests() { return new ArrayList<>(log); }

    public static void main(String[] args) throws Exception {
        DealsApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.address());
        new CountDownLatch(1).await();
    }

    private static ThreadFactory daemons() {
        return r -> { Thread t = new Thread(r, "dealsapi"); t.setDaemon(true); return t; };
    }

    // ---- data ----

    private void load() throws IOException {
        InputStream in = DealsApiServer.class.getResourceAsStream("/dealsapi/deals.txt");
        if (in == null) throw new FileNotFoundException("classpath resource /dealsapi/deals.txt");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                switch (f[0]) {
                    case "shop" -> shops.put(Integer.parseInt(f[1]), new Shop(Integer.parseInt(f[1]), f[2], f[3], f[4],
                            f[5], f[6], Long.parseLong(f[7]), Double.parseDouble(f[8]), Double.parseDouble(f[9]), f[10],
                            List.of(f[11].split(","))));
                    case "deal" -> {
                        Deal d = new Deal();
                        d.oid = f[1]; d.shopId = Integer.parseInt(f[2]); d.name = f[3]; d.description = f[4];
                        d.type = f[5]; d.finePrint = dash(f[6]); d.startMin = Long.parseLong(f[7]);
                        d.endMin = Long.parseLong(f[8]); d.views = Long.parseLong(f[9]); d.promo = dash(f[10]);
                        d.image = f[11];
                        deals.put(d.oid, d);
                    }
                    case "notification" -> notes.add(new Note(f[1], f[2], f[3]));
                    default -> throw new IOException("deals.txt: unknown record: " + line);
                }
            }
        }
    }

    private static String dash(String s) { return s.equals("-") ? null : s; }

    private long now() { return System.currentTimeMillis() + shiftMin.get() * 60_000L; }
    private long startMs(Deal d) { return t0 + d.startMin * 60_000L; }
    private long endMs(Deal d) { return t0 + d.endMin * 60_000L; }
    private boolean ended(Deal d, long now) { return endMs(d) <= now; }

    // ---- relay: collapse repeated slashes in the request path, then pass on to the HttpServer ----

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket c = front.accept();
                relayPool.execute(() -> relay(c));
            } catch (IOException | RejectedExecutionException e) {
                if (front.isClosed()) return;
            }
        }
    }

    private void relay(Socket client) {
        try (client; Socket back = new Socket(InetAddress.getByName("127.0.0.1"), http.getAddress().getPort())) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = back.getOutputStream();
            relayPool.execute(() -> { // responses go back unchanged
                try { back.getInputStream().transferTo(client.getOutputStream()); } catch (IOException ignored) {}
                try { client.close(); } catch (IOException ignored) {}
            });
            for (String head; (head = readHead(in)) != null; ) {
                String[] lines = head.split("\r?\n", -1);
                String[] req = lines[0].split(" ");
                StringBuilder sb = new StringBuilder();
                long length = 0;
                boolean chunked = false;
                if (req.length == 3 && req[1].startsWith("/")) {
                    int q = req[1].indexOf('?');
                    String path = (q < 0 ? req[1] : req[1].substring(0, q)).replaceAll("/{2,}", "/");
                    sb.append(req[0]).append(' ').append(path).append(q < 0 ? "" : req[1].substring(q))
                      .append(' ').append(req[2]).append("\r\nX-Raw-Target: ").append(req[1]).append("\r\n");
                } else sb.append(lines[0]).append("\r\n");
                for (int i = 1; i < lines.length; i++) {
                    if (lines[i].isEmpty()) continue;
                    String h = lines[i].toLowerCase(Locale.ROOT);
                    if (h.startsWith("content-length:")) length = Long.parseLong(h.substring(15).strip());
                    if (h.startsWith("transfer-encoding:") && h.contains("chunked")) chunked = true;
                    sb.append(lines[i]).append("\r\n");
                }
                out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                if (chunked) { in.transferTo(out); return; } // rare: the rest of the connection passes as is
                out.write(in.readNBytes((int) length));
                out.flush();
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /** The request line and headers, up to the blank line; null at end of stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c, n = 0; (c = in.read()) != -1; ) {
            if (b.size() == 0 && (c == '\r' || c == '\n')) continue;
            b.write(c);
            n = c == '\n' ? n + 1 : c == '\r' ? n : 0;
            if (n == 2) return b.toString(StandardCharsets.ISO_8859_1).strip();
            if (b.size() > 65536) throw new IOException("header too long");
        }
        return null;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String raw = ex.getRequestHeaders().getFirst("X-Raw-Target");
            if (raw == null) raw = ex.getRequestURI().toString();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            log.add(method + " " + raw + (method.equals("POST") ? " " + body : ""));
            int q = raw.indexOf('?');
            String path = (q < 0 ? raw : raw.substring(0, q)).replaceAll("/{2,}", "/");
            Reply r;
            synchronized (this) {
                r = route(method, path, params(q < 0 ? "" : raw.substring(q + 1)), params(body));
            }
            byte[] bytes = r.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) ex.getResponseBody().write(bytes);
        }
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            m.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static Reply text(int code, String s) { return new Reply(code, TEXT, s); }
    private static Reply json(String s) { return new Reply(200, JSON, s); }

    private Reply route(String method, String path, Map<String, String> q, Map<String, String> form) {
        boolean get = method.equals("GET"), post = method.equals("POST");
        Matcher share = SHARE.matcher(path);
        if (get && path.equals("/deals.json")) return listDeals(q);
        if (get && path.equals("/shops.json")) return json(shopsJson(q.get("shop_id")));
        if (get && path.equals("/wishlists.json"))
            return json(dealsJson(inSet(wishlists.get(q.getOrDefault("uid", "")))));
        if (get && path.equals("/notifications.json")) {
            String user = q.getOrDefault("user", "");
            StringJoiner a = new StringJoiner(",", "[", "]");
            for (Note n : notes)
                if (n.user().equals("*") || n.user().equalsIgnoreCase(user))
                    a.add("{\"title\":" + str(n.title()) + ",\"alert\":" + str(n.alert()) + "}");
            return json(a.toString());
        }
        if (!post) return text(404, "not found");
        Deal deal = deals.get(form.getOrDefault("deal_id", ""));
        String uid = form.getOrDefault("uid", "");
        switch (path) {
            case "/wishlists", "/wishlists/remove" -> {
                if (deal == null) return text(404, "unknown deal");
                Set<String> w = wishlists.computeIfAbsent(uid, k -> new LinkedHashSet<>());
                if (path.endsWith("remove")) w.remove(deal.oid); else w.add(deal.oid);
                return text(200, "ok");
            }
            case "/bribe_baskets/remove" -> {
                Set<String> b = baskets.get(form.getOrDefault("user_id", ""));
                if (b == null || !b.remove(form.getOrDefault("deal_id", ""))) return text(404, "not in basket");
                return text(200, "ok");
            }
            case "/vouchers" -> {
                if (deal == null) return text(404, "unknown deal");
                if (ended(deal, now())) return text(403, "deal has ended");
                baskets.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(deal.oid);
                return text(200, voucherCode(uid, deal.oid));
            }
            case "/feedbacks" -> {
                feedbacks.add(form);
                return text(201, "ok");
            }
            default -> {
                if (!share.matches()) return text(404, "not found");
                Deal d = deals.get(share.group(1));
                if (d == null) return text(404, "unknown deal");
                d.views++;
                return text(200, "ok");
            }
        }
    }

    /** "GX" and the first 4 bytes of SHA-256(uid + ":" + deal id), in upper-case hex. */
    static String voucherCode(String uid, String dealId) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest((uid + ":" + dealId).getBytes(StandardCharsets.UTF_8));
            return String.format("GX%02X%02X%02X%02X", h[0], h[1], h[2], h[3]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Deal> inSet(Set<String> ids) {
        List<Deal> l = new ArrayList<>();
        if (ids != null) for (String id : ids) if (deals.containsKey(id)) l.add(deals.get(id));
        return l;
    }

    private Reply listDeals(Map<String, String> q) {
        long now = now();
        Set<String> codes = null;
        if (q.containsKey("promo_codes")) {
            codes = new LinkedHashSet<>();
            for (String c : q.get("promo_codes").split(",")) if (!c.isBlank()) codes.add(c.strip().toUpperCase(Locale.ROOT));
            if ("true".equals(q.get("promo_first"))) {
                for (String c : codes) {
                    List<Deal> of = deals.values().stream().filter(d -> c.equalsIgnoreCase(d.promo)).toList();
                    if (of.isEmpty()) return text(404, "unknown promo code");
                    if (of.stream().allMatch(d -> ended(d, now))) return text(403, "promo code expired");
                }
            }
        }
        Set<String> basket = q.containsKey("basket") ? baskets.getOrDefault(q.get("basket"), Set.of()) : null;
        String category = q.get("category_name"), type = q.get("shop_type"), status = q.get("status");
        String query = q.containsKey("query") ? q.get("query").toLowerCase(Locale.ROOT) : null;
        double radius = -1, lat = 0, lng = 0;
        if (q.containsKey("radius") && q.containsKey("location")) {
            try {
                String[] ll = q.get("location").split(",");
                radius = Double.parseDouble(q.get("radius"));
                lat = Double.parseDouble(ll[0].strip());
                lng = Double.parseDouble(ll[1].strip());
            } catch (RuntimeException e) { radius = -1; }
        }
        List<Deal> out = new ArrayList<>();
        for (Deal d : deals.values()) {
            Shop s = shops.get(d.shopId);
            if (ended(d, now) || s == null) continue;
            if (codes != null ? d.promo == null || !codes.contains(d.promo.toUpperCase(Locale.ROOT))
                              : d.promo != null && basket == null) continue;
            if (basket != null && !basket.contains(d.oid)) continue;
            if (category != null && !category.equalsIgnoreCase(s.category())) continue;
            if (type != null && !type.equalsIgnoreCase(s.type())) continue;
            if ("live".equals(status) && startMs(d) > now) continue;
            if ("upcoming".equals(status) && startMs(d) <= now) continue;
            if (radius >= 0 && km(lat, lng, s.lat(), s.lng()) > radius) continue;
            if (query != null && !(d.name + "\n" + s.name() + "\n" + s.locality()).toLowerCase(Locale.ROOT).contains(query))
                continue;
            out.add(d);
        }
        if ("view_count".equals(q.get("sort"))) out.sort(Comparator.comparingLong((Deal d) -> d.views).reversed());
        if ("earliest".equals(q.get("sort"))) out.sort(Comparator.comparingLong(d -> d.startMin));
        return json(dealsJson(out));
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- JSON ----

    private String dealsJson(List<Deal> list) {
        long now = now();
        StringJoiner a = new StringJoiner(",", "[", "]");
        for (Deal d : list) {
            Shop s = shops.get(d.shopId);
            if (ended(d, now) || s == null) continue;
            long start = startMs(d);
            long mins = Math.max(0, (start - now + 59_999) / 60_000);
            String in = mins >= 60 ? mins / 60 + " hrs " + mins % 60 + " mins" : mins + " mins";
            a.add("{\"id\":{\"$oid\":" + str(d.oid) + "},\"deal_name\":" + str(d.name)
                    + ",\"description\":" + str(d.description) + ",\"image_url\":" + str(d.image)
                    + ",\"shop_location\":" + str(s.locality()) + ",\"deal_type\":" + str(d.type)
                    + ",\"shop_name\":" + str(s.name()) + ",\"fine_print\":" + str(d.finePrint)
                    + ",\"shop_id\":" + s.id() + ",\"starts_at_date\":" + start + ",\"ends_at_date\":" + endMs(d)
                    + ",\"status\":" + str(start <= now ? "live" : "upcoming") + ",\"available_in\":" + str(in) + "}");
        }
        return a.toString();
    }

    private String shopsJson(String id) {
        Shop s;
        try { s = shops.get(Integer.parseInt(id == null ? "" : id.strip())); } catch (NumberFormatException e) { s = null; }
        if (s == null) return "[]";
        StringJoiner img = new StringJoiner(",", "[", "]");
        s.images().forEach(u -> img.add(str(u)));
        return "[{\"shop_id\":" + s.id() + ",\"name\":" + str(s.name()) + ",\"location\":" + str(s.address())
                + ",\"phone_number\":" + s.phone() + ",\"about\":" + str(s.about()) + ",\"latitude\":" + s.lat()
                + ",\"longitude\":" + s.lng() + ",\"images\":" + img + "}]";
    }

    /** A JSON string literal, or null. */
    static String str(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> b.append("\\\"");
                case '\\' -> b.append("\\\\");
                case '\n' -> b.append("\\n");
                case '\r' -> b.append("\\r");
                case '\t' -> b.append("\\t");
                default -> {
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
            }
        }
        return b.append('"').toString();
    }
}
