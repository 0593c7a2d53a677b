// Server replacement for every host the app calls, none of which can be had here: the app's own API
// (www.service.example/api/, answers in the FlatBuffers schema src/main/fbs/answer.fbs), the config
// host (s.appserver.example), the OCR, token and lexer host (aip.baidubce.com, OCR handed on to
// Debian's tesseract, the lexer to HanLP) and three web search engines (www.baidu.com,
// www.sogou.com, www4.bing.com) searching stubs/server/data/passages.txt. It listens on a free
// loopback port and tells the hosts apart by the Host header the app keeps (see HttpClientHolder).
// Orders stay unpaid unless a test calls markPaid.
package answer.replacement;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.seg.common.Term;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import top.answer.assistant.response.AssetResponse;
import top.answer.assistant.response.CheckInResponse;
import top.answer.assistant.response.CountEntry;
import top.answer.assistant.response.Item;
import top.answer.assistant.response.ItemsResponse;
import top.answer.assistant.response.LoginResponse;
import top.answer.assistant.response.OrderEntry;
import top.answer.assistant.response.OrderResponse;
import top.answer.assistant.response.OrdersResponse;
import top.answer.assistant.response.Result;
import top.answer.assistant.response.SigningKeyResponse;

/**
 * Serves every request on one handler, synchronized on the instance, which picks a branch from the
 * Host header with its port removed (the /img/ path excepted) and answers from in-memory maps that
 * live as long as the JVM. A login creates a user and token, and the "token" header then names
 * that user for every API call except login and item. OCR needs either an access token from
 * /oauth/2.0/token, which needs a key pair from keys.txt or ak_sk, or a signature made with a key
 * from the "key" call. Orders are paid only by markPaid, which also locks the instance.
 */
public final class ReplacementServer {
    /**
     * Data folder from the answer.data system property, a relative default resolved against the
     * working directory; most files in it are read again on each request, so edits take effect
     * without a restart.
     */
    static final File DATA = new File(System.getProperty("answer.data", "stubs/server/data"));
    /**
     * One day in milliseconds (86,400,000); a long, so that order.days * DAY in markPaid is
     * computed in long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * The one instance per JVM, set under start's class lock.
     */
    private static ReplacementServer running;

    /**
     * time is when the user's paid time ends, firstTime when the first-purchase offer ends (0 once
     * used), paid is 1 after buying a product without days, lastCheck the yyyyMMdd of the last
     * check-in, and ak and sk the pair the user registered through ak_sk.
     */
    static final class User {
        int id;
        String name, token, avatar, ak, sk, lastCheck;
        long time, firstTime;
        int paid, stop;
        long bitmap;
        /**
         * Counted ids run from stop to stop + offset, so 9 gives ten ids, bits 63 down to 54 of
         * bitmap.
         */
        byte offset = 9;
    }

    /**
     * amount is price times count, days comes from the item (0 when it has none), and paid turns
     * true only through markPaid.
     */
    static final class Order {
        String id, subject;
        int amount, userId, days;
        long time;
        boolean paid;
    }

    /**
     * Login code to user: logging in again with the same code gives back the same user and token.
     */
    final Map<String, User> usersByCode = new HashMap<>();
    /**
     * Token, as sent in the "token" request header, to user.
     */
    final Map<String, User> usersByToken = new HashMap<>();
    /**
     * Client id to secret, seeded from keys.txt and extended by each ak_sk call; /oauth/2.0/token
     * checks against it.
     */
    final Map<String, String> keyPairs = new HashMap<>();
    /**
     * Access token to the client id it was issued for; entries are never removed.
     */
    final Map<String, String> tokens = new HashMap<>();
    /**
     * Signing prefix to "key|expiryMillis"; expired entries stay, and signed() rejects them by
     * time.
     */
    final Map<String, String> signingKeys = new HashMap<>();
    /**
     * Linked, so the orders call lists a user's orders in creation order.
     */
    final Map<String, Order> orders = new LinkedHashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer server;

    /** Starts the replacement once for this JVM and returns it. */
    public static synchronized ReplacementServer start() throws IOException {
        // A later call gets the same server; if the constructor throws, running stays null and the
        // next call tries again.
        if (running == null) running = new ReplacementServer();
        return running;
    }

    private ReplacementServer() throws IOException {
        // A line needs exactly two whitespace-separated fields, as in "id secret"; blank lines and
        // lines with other field counts are skipped.
        for (String line : Files.readAllLines(new File(DATA, "keys.txt").toPath())) {
            String[] pair = line.trim().split("\\s+");
            if (pair.length == 2) keyPairs.put(pair[0], pair[1]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Put into the avatar, pay and prize icon URLs given to the app.
     */
    public String base() {
        return "http://127.0.0.1:" + port();
    }

    /** Set by a test: the config host is down (503), or serves this minimum version. */
    public volatile boolean configDown;
    public volatile String minVersion;

    /** A test's own call: the billing stand-in never pays an order by itself. */
    public synchronized void markPaid(String orderId) {
        // Unknown or already paid orders are ignored, so a second call for one order does not add
        // its days twice.
        Order order = orders.get(orderId);
        if (order == null || order.paid) return;
        order.paid = true;
        User user = null;
        // The owner is found by id among logged-in users.
        for (User u : usersByToken.values()) if (u.id == order.userId) user = u;
        if (user == null) return;
        // a product with days adds them to the user's time; only one with no end makes the user paid
        if (order.days > 0) user.time = Math.max(user.time, System.currentTimeMillis()) + order.days * DAY;
        else user.paid = 1;
        // the first-purchase offer is used up
        user.firstTime = 0;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        // A new mutable map from params, so form fields from the body can be added; body fields
        // replace query fields of the same name.
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        // Other bodies, such as the lexer's GBK JSON, stay only in body.
        if (type.contains("x-www-form-urlencoded")) q.putAll(params(new String(body, StandardCharsets.UTF_8)));
        try {
            if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", Files.readAllBytes(new File(DATA, "icon.png").toPath()));
            } else if (host.equals("www.service.example")) {
                // The call is the last path segment, so "/api/v1/login" gives "login".
                api(ex, path.substring(path.lastIndexOf('/') + 1), q);
            } else if (host.equals("s.appserver.example")) {
                config(ex, path);
            } else if (host.equals("aip.baidubce.com")) {
                aip(ex, path, q, body);
            } else if (host.startsWith("www.baidu.com") || host.startsWith("www.sogou.com") || host.startsWith("www4.bing.com")) {
                send(ex, 200, "text/html; charset=utf-8", search(host, path, q).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", ("no such host " + host).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any failure, such as a missing number parameter, becomes a 500 whose body is the
            // exception text.
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- the own API ----

    private void api(HttpExchange ex, String call, Map<String, String> q) throws IOException {
        FlatBufferBuilder b = new FlatBufferBuilder();
        // Null when the header is missing or unknown; only login and item work without a user.
        User user = usersByToken.get(ex.getRequestHeaders().getFirst("token"));
        if (call.equals("login")) {
            String code = q.get("code");
            if (code == null || code.isEmpty()) {
                fb(ex, b, Result.createResult(b, 401, b.createString("no code")));
                return;
            }
            // A new user's id is the user count plus one (1, 2, ...), which stays unique because
            // users are never removed; stop is id * 1000, so user 2 counts ids 2000 to 2009.
            User u = usersByCode.get(code);
            if (u == null) {
                u = new User();
                u.id = usersByCode.size() + 1;
                u.name = "微信用户" + u.id;
                u.token = UUID.randomUUID().toString();
                u.avatar = base() + "/img/avatar" + u.id + ".png";
                u.stop = u.id * 1000;
                // a new user's time ends as it begins; the first-purchase offer runs for three days
                u.time = System.currentTimeMillis();
                u.firstTime = u.time + 3 * DAY;
                usersByCode.put(code, u);
                usersByToken.put(u.token, u);
            }
            // 100 is the success code in every API answer; failures still go out as HTTP 200, with
            // their code in the body.
            fb(ex, b, LoginResponse.createLoginResponse(b, 100, u.id, b.createString(u.name),
                    b.createString(u.token), b.createString(u.avatar)));
            return;
        }
        if (call.equals("item")) {
            // Each item table and its strings are built before the vector that lists them, as
            // FlatBuffers requires children to be finished before the parent; items.json is parsed
            // again on each call.
            List<Integer> offsets = new ArrayList<>();
            for (JsonElement e : items()) {
                JsonObject o = e.getAsJsonObject();
                offsets.add(Item.createItem(b, o.get("id").getAsLong(), b.createString(o.get("name").getAsString()),
                        o.get("type").getAsInt(), o.get("price").getAsInt(), o.get("original_price").getAsInt(),
                        b.createString(o.get("info").getAsString())));
            }
            int vector = ItemsResponse.createItemsVector(b, offsets.stream().mapToInt(i -> i).toArray());
            fb(ex, b, ItemsResponse.createItemsResponse(b, 100, vector));
            return;
        }
        if (user == null) {
            fb(ex, b, Result.createResult(b, 401, b.createString("请先登录")));
            return;
        }
        switch (call) {
            case "asset": {
                int count = CountEntry.createCountEntry(b, user.bitmap, user.stop, user.offset);
                int counts = AssetResponse.createCountsVector(b, new int[]{count});
                // Offset 0 for a missing key or secret leaves that field unset in the answer.
                int ak = user.ak != null ? b.createString(user.ak) : 0;
                int sk = user.sk != null ? b.createString(user.sk) : 0;
                fb(ex, b, AssetResponse.createAssetResponse(b, 100, user.time, user.firstTime, user.paid, ak, sk, counts));
                return;
            }
            case "count": {
                // ids stop .. stop + offset stand for bits 63 .. 63 - offset, as Count.countBits reads them
                int start = Integer.parseInt(q.get("start")), len = Integer.parseInt(q.get("len"));
                for (int id = start; id < start + len; id++) {
                    int k = id - user.stop;
                    if (k >= 0 && k <= user.offset) user.bitmap |= 1L << (63 - k);
                }
                fb(ex, b, Result.createResult(b, 100, 0));
                return;
            }
            case "check": {
                // The date is taken in the server's default time zone; a second check on the same
                // date answers 102 and adds nothing.
                String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                if (today.equals(user.lastCheck)) {
                    fb(ex, b, CheckInResponse.createCheckInResponse(b, 102, 0, b.createString("今天已经签到过了")));
                    return;
                }
                user.lastCheck = today;
                // One day is added to whichever is later, the current end or now, so expired time
                // restarts from now.
                user.time = Math.max(user.time, System.currentTimeMillis()) + DAY;
                fb(ex, b, CheckInResponse.createCheckInResponse(b, 100, 1, 0));
                return;
            }
            case "key": {
                long now = System.currentTimeMillis();
                String stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(new Date(now));
                // Two key calls by one user within the same second give the same prefix, and the
                // second key replaces the first.
                String prefix = "bce-auth-v1/user" + user.id + "/" + stamp + "/1800";
                String key = UUID.randomUUID().toString().replace("-", "");
                // Kept for 1800 seconds, that is 1,800,000 ms after issue; signed() splits the key
                // and the expiry at "|".
                signingKeys.put(prefix, key + "|" + (now + 1800 * 1000L));
                fb(ex, b, SigningKeyResponse.createSigningKeyResponse(b, 100, b.createString(prefix), b.createString(key),
                        b.createString(stamp), now, 1800));
                return;
            }
            case "ak_sk":
                user.ak = q.get("ak");
                user.sk = q.get("sk");
                // Registers the pair, so /oauth/2.0/token then accepts it as client id and secret.
                keyPairs.put(user.ak, user.sk);
                fb(ex, b, Result.createResult(b, 100, 0));
                return;
            case "order": {
                JsonObject item = null;
                // The iid parameter is compared with the item id as a string; the last matching
                // item wins.
                for (JsonElement e : items()) if (e.getAsJsonObject().get("id").getAsString().equals(q.get("iid"))) item = e.getAsJsonObject();
                if (item == null) {
                    fb(ex, b, Result.createResult(b, 404, b.createString("没有这个商品")));
                    return;
                }
                Order order = new Order();
                // Ids run O1000, O1001, ... in creation order across all users.
                order.id = "O" + (1000 + orders.size());
                order.subject = item.get("name").getAsString();
                // A price of 600 with count=2 gives 1200; count defaults to 1.
                order.amount = item.get("price").getAsInt() * Integer.parseInt(q.getOrDefault("count", "1"));
                order.days = item.has("days") ? item.get("days").getAsInt() : 0;
                order.userId = user.id;
                order.time = System.currentTimeMillis();
                orders.put(order.id, order);
                fb(ex, b, OrderResponse.createOrderResponse(b, 100, b.createString(order.id),
                        b.createString(base() + "/pay/" + order.id)));
                return;
            }
            case "orders": {
                List<Integer> offsets = new ArrayList<>();
                // Only the caller's own orders are listed.
                for (Order o : orders.values()) {
                    if (o.userId == user.id) offsets.add(OrderEntry.createOrderEntry(b, b.createString(o.id),
                            b.createString(o.subject), o.time, o.amount));
                }
                int vector = OrdersResponse.createOrdersVector(b, offsets.stream().mapToInt(i -> i).toArray());
                fb(ex, b, OrdersResponse.createOrdersResponse(b, 100, vector));
                return;
            }
            case "confirm": {
                Order order = orders.get(q.get("id"));
                // 100 only for an order of this user that markPaid has paid; an unknown id or
                // another user's order answers 101, like an unpaid one.
                boolean paid = order != null && order.userId == user.id && order.paid;
                fb(ex, b, Result.createResult(b, paid ? 100 : 101, b.createString(paid ? "已支付" : "未支付")));
                return;
            }
            default:
                fb(ex, b, Result.createResult(b, 404, b.createString("no such call " + call)));
        }
    }

    private JsonArray items() throws IOException {
        return gson.fromJson(read("items.json"), JsonArray.class);
    }

    // ---- the config host ----

    private void config(HttpExchange ex, String path) throws IOException {
        // A down config host answers 503 for every path, with no body.
        if (configDown) {
            send(ex, 503, "text/plain", new byte[0]);
        } else if (path.equals("/c.json")) {
            send(ex, 200, "application/json; charset=utf-8", read("config.json").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/s.json")) {
            JsonArray days = gson.fromJson(read("schedule.json"), JsonArray.class);
            String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            for (JsonElement e : days) {
                JsonObject day = e.getAsJsonObject();
                // Each day's "day" is overwritten with today's date, and each prize icon path is
                // prefixed with base(), so "/img/p.png" turns into an /img/ URL that handle
                // serves.
                day.addProperty("day", today);
                for (JsonElement p : day.getAsJsonArray("data")) {
                    JsonObject prize = p.getAsJsonObject();
                    prize.addProperty("icon", base() + prize.get("icon").getAsString());
                }
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(days).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/min.txt")) {
            // A test's minVersion takes the place of min.txt; the file's content is trimmed.
            send(ex, 200, "text/plain", (minVersion != null ? minVersion : read("min.txt").trim()).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    // ---- OCR, token and lexer ----

    private void aip(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws Exception {
        JsonObject out = new JsonObject();
        if (path.equals("/oauth/2.0/token")) {
            // The client id must be in keyPairs, the secret must match it, and grant_type must be
            // client_credentials; anything else answers 401 invalid_client.
            String sk = keyPairs.get(q.get("client_id"));
            if (!"client_credentials".equals(q.get("grant_type")) || sk == null || !sk.equals(q.get("client_secret"))) {
                out.addProperty("error", "invalid_client");
                json(ex, 401, out);
                return;
            }
            String token = "24." + UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, q.get("client_id"));
            out.addProperty("access_token", token);
            // 2592000 seconds is 30 days; this server never expires the token.
            out.addProperty("expires_in", 2592000);
            json(ex, 200, out);
        } else if (path.equals("/rest/2.0/ocr/v1/general_basic")) {
            // An access token from /oauth/2.0/token or a request signature checked by signed() is
            // enough; a failure still answers HTTP 200, with error_code 110.
            if (!tokens.containsKey(q.get("access_token")) && !signed(ex)) {
                out.addProperty("error_code", 110);
                out.addProperty("error_msg", "Access token invalid or no longer valid");
                json(ex, 200, out);
                return;
            }
            String image = q.get("image");
            if (image == null || image.isEmpty()) {
                out.addProperty("error_code", 216101);
                out.addProperty("error_msg", "param image not exist");
                json(ex, 200, out);
                return;
            }
            JsonArray words = new JsonArray();
            // The image is base64 read with the MIME decoder, which skips line breaks; each
            // non-empty tesseract line becomes one words entry.
            for (String line : tesseract(Base64.getMimeDecoder().decode(image))) {
                JsonObject w = new JsonObject();
                w.addProperty("words", line);
                words.add(w);
            }
            out.addProperty("words_result_num", words.size());
            out.add("words_result", words);
            json(ex, 200, out);
        } else if (path.equals("/rpc/2.0/nlp/v1/lexer")) {
            Charset gbk = Charset.forName("GBK");
            // The lexer's request body is JSON in GBK, and the answer is encoded in GBK as well;
            // whitespace-only terms are dropped.
            String text = gson.fromJson(new String(body, gbk), JsonObject.class).get("text").getAsString();
            JsonArray items = new JsonArray();
            for (Term term : HanLP.segment(text)) {
                if (term.word.trim().isEmpty()) continue;
                JsonObject item = new JsonObject();
                item.addProperty("item", term.word);
                // the lexer's coarse tags (n, v, c, u, p, r, w ...): the first letter of HanLP's
                item.addProperty("pos", term.nature.toString().substring(0, 1));
                items.add(item);
            }
            out.addProperty("text", text);
            out.add("items", items);
            send(ex, 200, "application/json;charset=gbk", gson.toJson(out).getBytes(gbk));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * A request signed with a signing key this server issued and that has not expired: its
     * Authorization is the key's prefix, "host" and the HMAC-SHA256 (hex) with that key of the
     * method, path, empty query and host.
     */
    private boolean signed(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // The part before the last "/host/" must be a prefix this server issued; the hex signature
        // follows those 6 characters.
        int cut = auth == null ? -1 : auth.lastIndexOf("/host/");
        String issued = cut < 0 ? null : signingKeys.get(auth.substring(0, cut));
        if (issued == null) return false;
        String[] v = issued.split("\\|");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(v[0].getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // For a POST to /rest/2.0/ocr/v1/general_basic the signed text is
        // "POST\n/rest/2.0/ocr/v1/general_basic\n\nhost:" followed by the Host header as sent,
        // port included if any.
        byte[] signature = mac.doFinal((ex.getRequestMethod() + "\n" + ex.getRequestURI().getRawPath() + "\n\nhost:"
                + ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters in all for HMAC-SHA256.
        for (byte b : signature) hex.append(String.format("%02x", b));
        return auth.substring(cut + 6).equals(hex.toString()) && System.currentTimeMillis() < Long.parseLong(v[1]);
    }

    /**
     * Writes the image to a temporary file, which is deleted in finally even when the run fails,
     * and runs tesseract with Simplified Chinese and English, page mode 6 (one uniform block) and
     * output to standard output.
     */
    static List<String> tesseract(byte[] image) throws Exception {
        File file = File.createTempFile("ocr", ".img");
        try {
            Files.write(file.toPath(), image);
            Process p = new ProcessBuilder("tesseract", file.getPath(), "-", "-l", "chi_sim+eng", "--psm", "6").start();
            // Standard output is read to its end before waitFor, so the process cannot stall on a
            // full pipe.
            byte[] out = p.getInputStream().readAllBytes();
            p.waitFor();
            List<String> lines = new ArrayList<>();
            for (String line : new String(out, StandardCharsets.UTF_8).split("\n")) {
                // tesseract puts spaces between Chinese characters; the words keep only Latin spacing
                line = line.replaceAll("(?<=[^\\x00-\\x7F]) (?=[^\\x00-\\x7F])", "").trim();
                if (!line.isEmpty()) lines.add(line);
            }
            return lines;
        } finally {
            file.delete();
        }
    }

    // ---- the search engines ----

    private String search(String host, String path, Map<String, String> q) throws IOException {
        // Baidu uses wd, Sogou query and Bing q; a missing parameter gives an empty query, no
        // words, no hits and a total of 0.
        String query = q.getOrDefault(host.startsWith("www.baidu") ? "wd" : host.startsWith("www.sogou") ? "query" : "q", "");
        List<String> words = new ArrayList<>();
        for (Term term : HanLP.segment(query)) {
            String w = term.word.trim().toLowerCase(Locale.ROOT);
            // Words are lowercased; a single character counts only when it is non-ASCII and HanLP
            // does not tag it as punctuation (w) or an auxiliary (u), so a lone "a" or "的" is
            // dropped.
            if (w.length() > 1 || (w.length() == 1 && w.charAt(0) > 0x7F && !term.nature.startsWith("w") && !term.nature.startsWith("u"))) words.add(w);
        }
        List<String> hits = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        long total = 0;
        // One passage per line, read again on each search; the score is how many query words the
        // passage contains, each counted once.
        for (String passage : Files.readAllLines(new File(DATA, "passages.txt").toPath(), StandardCharsets.UTF_8)) {
            int score = 0;
            for (String w : words) if (passage.toLowerCase(Locale.ROOT).contains(w)) score++;
            if (score == 0) continue;
            // The total shown is the sum of score squared times 1000, so scores of 2 and 1 give
            // 5000, printed as "5,000".
            total += (long) score * score * 1000;
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) at++;
            hits.add(at, passage);
            scores.add(at, score);
        }
        StringBuilder html = new StringBuilder("<html><body>");
        if (host.startsWith("www.baidu")) {
            html.append("<div class=\"nums\">百度为您找到相关结果约").append(String.format(Locale.US, "%,d", total)).append("个</div>");
            // Baidu shows at most ten results, numbered from 1; Sogou and Bing show all hits.
            for (int i = 0; i < hits.size() && i < 10; i++) {
                html.append("<div id=\"").append(i + 1).append("\" class=\"result\"><h3>结果").append(i + 1)
                        .append("</h3><div class=\"c-abstract\">").append(escape(hits.get(i))).append("</div></div>");
            }
        } else if (host.startsWith("www.sogou")) {
            html.append("<div class=\"num-tips\">搜狗已为您找到约").append(String.format(Locale.US, "%,d", total)).append("条相关结果</div>");
            for (String hit : hits) html.append("<div class=\"best-answer\">").append(escape(hit)).append("</div>");
        } else {
            html.append("<span class=\"sb_count\">").append(String.format(Locale.US, "%,d", total)).append(" results</span><ol id=\"b_results\">");
            for (String hit : hits) {
                html.append("<li class=\"b_algo\"><div class=\"b_caption\"><div class=\"b_attribution\">passages.txt</div><p>")
                        .append(escape(hit)).append("</p></div></li>");
            }
            html.append("</ol>");
        }
        return html.append("</body></html>").toString();
    }

    // ---- plumbing ----

    private static String escape(String s) {
        // & is replaced first, so the entities added afterwards are not escaped again; quotes are
        // left alone because text only goes into element content.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A pair without "=" gets the value ""; a repeated key keeps its last value; the decoder turns
     * "+" into a space.
     */
    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        // An empty or missing query gives a new empty map, which handle can still add body fields
        // to.
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * Finishes the buffer with the given root table and sends only the used bytes.
     */
    private void fb(HttpExchange ex, FlatBufferBuilder b, int root) throws IOException {
        b.finish(root);
        send(ex, 200, "application/octet-stream", b.sizedByteArray());
    }

    private void json(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 tells HttpExchange there is no body, since 0 would mean a chunked body; the output
        // stream is closed in either case to end the exchange.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body.length > 0) out.write(body);
        }
    }
}
