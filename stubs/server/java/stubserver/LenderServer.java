// Stand-in for the lender's server, used by tests (in-process, port 0) and by the start command (main).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import javax.imageio.ImageIO;

import org.json.*;

/**
 * A small working replacement for the lender's server: the user centre (/usercenter), the credit
 * and loan API (/api) and the file store (/file), all state in memory. Every API reply is
 * {"retcode":int,"msg":string,"data":...} plus extra top-level keys (token, token_expire, needIdcard).
 */
public final class LenderServer {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    interface Route { Object handle(Req q) throws Exception; }

    private final HttpServer http;
    private final ThreadPoolExecutor pool;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Boolean> authRoutes = new HashMap<>();
    final Store store;

    /** Time from submitCredit to the review decision; 60 s by default, tests set 0. */
    public volatile long reviewDelayMillis = 60_000L;
    /** Time from applyWithdraw to disbursement (expecttime = now + this); 0 by default. */
    public volatile long disburseDelayMillis = 0L;
    /** Time from applyRepayment to its settlement (the bank debit); 60 s by default, tests set 0. */
    public volatile long settleDelayMillis = 60_000L;
    /** Give a refused user the diversion page; off, the reply carries no address. */
    public volatile boolean diversion = true;
    /** Print one line per API call to stdout. */
    public volatile boolean logRequests = true;

    /** Binds 127.0.0.1:port (0 = a free port); call start() to serve. */
    public LenderServer(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        store = new Store(loadData());
        UserCenterRoutes.register(this);
        CreditRoutes.register(this);
        pool = new ThreadPoolExecutor(8, 8, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(256), new ThreadPoolExecutor.CallerRunsPolicy());
        pool.allowCoreThreadTimeOut(true);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void setReviewDelayMillis(long ms) { reviewDelayMillis = ms; }

    public void setDisburseDelayMillis(long ms) { disburseDelayMillis = ms; }

    public void setSettleDelayMillis(long ms) { settleDelayMillis = ms; }

    /** Configures a newer release for checkUpdate and init's updateinfo; a null versionName removes it. */
    public void setNewerRelease(int versionCode, String versionName, String description, String downloadUrl, boolean force) {
        synchronized (store) {
            store.newerRelease = versionName == null ? null : obj("versioncode", versionCode, "versionno", String.valueOf(versionCode),
                    "versionname", versionName, "updatedesc", description == null ? "" : description,
                    "downloadurl", downloadUrl == null ? "" : downloadUrl, "updatetime", Store.fmt(store.now()),
                    "updateforce", force ? 1 : 0, "deviceType", 1, "promptrate", 1);
        }
    }

    /** Publishes a file (an app package, an advert image) at /file/{id} and returns its URL. */
    public String publishFile(String name, String contentType, byte[] bytes) {
        synchronized (store) {
            Store.FileRec f = new Store.FileRec();
            f.id = store.hex(8);
            f.owner = "";
            f.name = name;
            f.contentType = contentType;
            f.bytes = bytes;
            f.created = store.now();
            store.files.put(f.id, f);
            return baseUrl() + "/file/" + f.id;
        }
    }

    /** The welcome advert init sends (an image, opened in a page when openUrl is set); a null image removes it. */
    public void setWelcomeAdvert(String imageUrl, String openUrl) {
        synchronized (store) {
            store.welcomeAdvert = imageUrl == null ? null : obj("adverttype", 0, "adverturl", imageUrl, "content", "",
                    "opencontent", openUrl == null ? "" : openUrl, "openmode", openUrl == null ? 0 : 1, "priority", 1,
                    "publishtime", Store.fmt(store.now()));
        }
    }

    /** The blocking message init sends as is_update_version (promptrate 0: shown at every start); a null content removes it. */
    public void setForceMessage(String title, String content) {
        synchronized (store) {
            store.forceMessage = content == null ? null : obj("title", title, "content", content, "promptrate", 0);
        }
    }

    /** The operations advert the home status carries (promptrate 0 each start, 1 up to times a day, 2 once). */
    public void setOperationsAdvert(String adid, String url, int promptrate, int times) {
        synchronized (store) {
            store.operationsAdvert = adid == null ? null : obj("adid", adid, "url", url, "promptrate", promptrate, "times", times);
        }
    }

    /** An operator's message to the user, opened at url; false if no such user. */
    public boolean sendMessage(String mobile, String title, String content, String url) {
        synchronized (store) {
            Store.User u = store.usersByMobile.get(mobile);
            if (u == null) return false;
            store.message(u, title, content);
            u.messages.get(u.messages.size() - 1).url = url == null ? "" : url;
            return true;
        }
    }

    /** The push client id stored for the user, "" if none; null if no such user. */
    public String pushClientId(String mobile) {
        synchronized (store) {
            Store.User u = store.usersByMobile.get(mobile);
            return u == null ? null : u.clientid;
        }
    }

    /** The device info and the location last stored for the user (JSON text, null when none). */
    public String[] deviceAndLocation(String mobile) {
        synchronized (store) {
            Store.User u = store.usersByMobile.get(mobile);
            return u == null ? null : new String[]{u.device == null ? null : u.device.toString(), u.gps == null ? null : u.gps.toString()};
        }
    }

    /** The feedback texts received, oldest first. */
    public java.util.List<String> feedback() {
        synchronized (store) {
            java.util.List<String> out = new ArrayList<>();
            for (JSONObject j : store.suggestions) out.add(j.optString("content"));
            return out;
        }
    }

    /** The event ids of the statistics records received, oldest first. */
    public java.util.List<String> statisticsEvents() {
        synchronized (store) {
            java.util.List<String> out = new ArrayList<>();
            for (JSONObject j : store.statistics) out.add(j.optString("eventid"));
            return out;
        }
    }

    /** The last SMS code drawn for (mobile, type), used or not; null if none. */
    public String lastSmsCode(String mobile, int type) {
        synchronized (store) {
            Store.Code c = store.smsCodes.get(mobile + "#" + type);
            return c == null ? null : c.code;
        }
    }

    /** The last image code drawn for the mobile; null if none or already consumed. */
    public String lastImageCode(String mobile) {
        synchronized (store) {
            return store.imageCodes.get(mobile);
        }
    }

    /** Whether the user of this mobile has this cash (withdrawal) password. */
    public boolean hasCashPassword(String mobile, String password) {
        synchronized (store) {
            Store.User u = store.usersByMobile.get(mobile);
            return u != null && u.cashHash != null && Store.checkSecret(u.cashSalt, u.cashHash, password);
        }
    }

    /** Moves the server's clock forward: token expiry, code validity, review time, due dates and late fees follow it. */
    public void advanceClock(long millis) {
        synchronized (store) {
            store.clockOffset += millis;
        }
    }

    /** The application status (DATA, DATAING, PREP, REFUSE, WITHDRAWAL, WITHDRAWING, REPAYMENT, OVERDUE), or null. */
    public String applicationStatus(String mobile) {
        synchronized (store) {
            Store.User u = store.usersByMobile.get(mobile);
            if (u != null) CreditRoutes.evolve(this, u);
            return u == null ? null : u.app.status;
        }
    }

    /** Number of messages stored for a user, read or not; -1 if no such user. */
    public int messageCount(String mobile) {
        synchronized (store) {
            Store.User u = store.usersByMobile.get(mobile);
            return u == null ? -1 : u.messages.size();
        }
    }

    /** Args: [port (8080)] [review delay in seconds]; the delay may also come from -Dstub.reviewDelay. */
    public static void main(String[] args) {
        LenderServer s = new LenderServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String delay = args.length > 1 ? args[1] : System.getProperty("stub.reviewDelay");
        if (delay != null) s.reviewDelayMillis = Long.parseLong(delay) * 1000L;
        s.start();
        System.out.println("Lender stand-in listening on " + s.baseUrl() + " (review delay " + s.reviewDelayMillis / 1000 + " s)");
    }

    // ------------------------------------------------------------------ plumbing

    void route(String path, boolean auth, Route r) {
        routes.put(path, r);
        authRoutes.put(path, auth);
    }

    private static JSONObject loadData() {
        try (InputStream in = LenderServer.class.getResourceAsStream("data.json")) {
            if (in == null) throw new IllegalStateException("stubserver/data.json is not on the class path");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot load stubserver/data.json", e);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = "GET".equals(ex.getRequestMethod());
            if (get && path.equals("/usercenter/sys/getImagecode")) {
                String mobile = parseForm(ex.getRequestURI().getRawQuery()).getOrDefault("username", ""), code;
                synchronized (store) {
                    code = store.issueImageCode(mobile);
                }
                send(ex, 200, "image/png", png(code, new Color(235, 240, 250)));
            } else if (get && path.startsWith("/file/")) {
                serveFile(ex, path.substring(6));
            } else if (get && path.startsWith("/page/")) {
                String key = path.substring(6), title = store.data.optJSONObject("pages").optString(key,
                        store.data.optJSONObject("faqpages").optString(key, ""));
                if (title.isEmpty()) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/html;charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                        + "</title></head><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/file/upload") || routes.containsKey(path)) {
                api(ex, path, routes.get(path));
            } else {
                send(ex, 404, "application/json;charset=utf-8", envelope(1000004, "接口不存在: " + path, new JSONObject(), null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** One API call: fields from the query and the body (form or multipart), auth, the state machine, the handler. */
    private void api(HttpExchange ex, String path, Route r) throws IOException {
        int code = 200;
        String msg = "成功";
        Object data;
        Req q = null;
        try {
            byte[] body = readBody(ex);
            Map<String, String> f = parseForm(ex.getRequestURI().getRawQuery());
            Map<String, Multipart.Part> parts = null;
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.toLowerCase().startsWith("multipart/")) {
                parts = Multipart.parse(body, ct);
                for (Multipart.Part p : parts.values()) if (p.filename == null) f.put(p.name, p.text());
            } else {
                f.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            q = new Req(f, host == null || host.isEmpty() ? "127.0.0.1:" + port() : host);
            synchronized (store) {
                q.now = store.now();
                boolean auth = r == null || authRoutes.get(path);
                if (auth || !q.opt("token").isEmpty()) q.user = authenticate(q, auth);
                if (q.user != null) CreditRoutes.evolve(this, q.user);
                data = r == null ? UserCenterRoutes.upload(this, q, parts) : r.handle(q);
            }
        } catch (ApiError e) {
            code = e.code;
            msg = e.getMessage();
            data = null;
        } catch (Exception e) {
            e.printStackTrace();
            code = 1000000;
            msg = "服务器繁忙，请稍后再试";
            data = null;
        }
        if (logRequests) System.out.println("[API] " + path + " -> " + code + (code == 200 ? "" : " " + msg));
        send(ex, 200, "application/json;charset=utf-8", envelope(code, msg, data == null ? new JSONObject() : data,
                code == 200 && q != null ? q.extra : null));
    }

    /** Required: missing or unknown token → 1000006, expired → 1000005. Optional (public route): a bad token is ignored. */
    private Store.User authenticate(Req q, boolean required) {
        Store.Session s = store.sessions.get(q.opt("token"));
        if (s == null || !store.usersById.containsKey(s.userId)) {
            if (required) throw new ApiError(1000006, "登录已失效，请重新登录");
            return null;
        }
        if (q.now > s.expire) {
            if (required) throw new ApiError(1000005, "登录已过期，请重新登录");
            return null;
        }
        return store.usersById.get(s.userId);
    }

    private static byte[] envelope(int code, String msg, Object data, JSONObject extra) {
        JSONObject root = new JSONObject();
        if (extra != null) for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
            String k = it.next();
            put(root, k, extra.opt(k));
        }
        return put(root, "retcode", code, "msg", msg, "data", data).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** GET /file/<id>: an upload; /file/logo/<bank> and /file/bg/<bank>: a generated bank picture. */
    private void serveFile(HttpExchange ex, String id) throws IOException {
        JSONObject bank = id.matches("(logo|bg)/\\w+") ? store.banks.get(id.substring(id.indexOf('/') + 1)) : null;
        Store.FileRec f;
        synchronized (store) {
            f = store.files.get(id);
        }
        if (bank != null) send(ex, 200, "image/png", png(id, Color.decode(bank.optString("color", "#888888"))));
        else if (f != null) send(ex, 200, f.contentType, f.bytes);
        else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            if (out.size() > 20 * 1024 * 1024) throw new ApiError(1000002, "请求过大");
        }
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null) for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            try {
                m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            } catch (Exception e) {
                throw new ApiError(1000002, "参数编码错误");
            }
        }
        return m;
    }

    /** A small plain PNG whose line pattern follows the seed (no fonts needed). */
    static byte[] png(String seed, Color bg) {
        BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, 80, 30);
        int h = seed.hashCode();
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color((h >>> (i * 4)) & 0x7f, 60 + i * 20, 120));
            g.drawLine((h >>> i) & 63, i * 5, 80 - ((h >>> (i + 3)) & 63), 30 - i * 4);
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** put(o, k1, v1, k2, v2, ...) without checked exceptions; a null value becomes JSON null. */
    static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject obj(Object... kv) { return put(new JSONObject(), kv); }
}

/** A business error: becomes {"retcode":code,"msg":message,"data":{}}. */
final class ApiError extends RuntimeException {
    final int code;

    ApiError(int code, String msg) {
        super(msg, null, false, false);
        this.code = code;
    }
}

/** One API request: its fields, Host and (when a token was sent) user; extra top-level keys for the reply. */
final class Req {
    final Map<String, String> fields;
    final String host;
    final JSONObject extra = new JSONObject();
    Store.User user;
    long now;

    Req(Map<String, String> fields, String host) { this.fields = fields; this.host = host; }

    String need(String k) {
        String v = opt(k);
        if (v.isEmpty()) throw new ApiError(1000002, "缺少参数: " + k);
        return v;
    }

    String opt(String k) {
        String v = fields.get(k);
        return v == null || "null".equals(v) ? "" : v.trim();
    }

    int needInt(String k) { return toInt(need(k), k); }

    int optInt(String k, int def) { return opt(k).isEmpty() ? def : toInt(opt(k), k); }

    private static int toInt(String v, String k) {
        try {
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new ApiError(1000002, "参数格式错误: " + k);
        }
    }

    String base() { return "http://" + host; }

    String fileUrl(String id) { return id == null || id.isEmpty() ? "" : base() + "/file/" + id; }
}

/** multipart/form-data: the boundary from the Content-Type, each part's name, filename and type from its headers. */
final class Multipart {
    static final class Part {
        String name, filename, contentType = "application/octet-stream";
        byte[] body;

        String text() { return new String(body, StandardCharsets.UTF_8).trim(); }
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");

    /** Parts by name; a repeated name (several files) gets "#2", "#3", ... appended. */
    static Map<String, Part> parse(byte[] body, String contentType) {
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) throw new ApiError(1000002, "multipart 缺少 boundary");
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        byte[] data = new byte[body.length + 2];   // a leading CRLF lets the first delimiter match like the others
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        for (int pos = indexOf(data, delim, 0); pos >= 0; ) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int headEnd = indexOf(data, crlf2, start), next = indexOf(data, delim, start);
            if (headEnd < 0 || next < 0 || headEnd > next) break;
            Part part = new Part();
            for (String line : new String(data, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    part.name = attr(line, "name");
                    part.filename = attr(line, "filename");
                } else if (line.toLowerCase().startsWith("content-type:")) {
                    part.contentType = line.substring(13).trim();
                }
            }
            part.body = Arrays.copyOfRange(data, headEnd + 4, next);
            String key = part.name;
            for (int i = 2; key != null && parts.containsKey(key); i++) key = part.name + "#" + i;
            if (key != null) parts.put(key, part);
            pos = next;
        }
        return parts;
    }

    private static String attr(String header, String name) {
        Matcher m = Pattern.compile("(?i)[; ]" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
