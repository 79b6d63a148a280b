/*
 * Stand-in for the app's backend: answers every call in com.braviria.rycdkh.network.Api on
 * 127.0.0.1, JDK only, state in memory seeded from a small JSON file (stubs/server/seed.json).
 * Answers are {code, msg, result}: code 1 ok, 101 initial password (login), 99 "登录失效" for a
 * missing or unknown authToken header on calls the app makes only when signed in, 0 with a msg
 * for other failures. Always HTTP 200 (the app's interceptor retries anything else once).
 * It also serves uploaded images (/img/..) and the update file checkUpdate names (/download/..).
 * Run: java stubs/server/stubserver/StubServer.java [port] [seedPath]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    // Calls the app makes before sign-in (or from the forced-change prompt, which has no token)
    private static final List<String> OPEN = Arrays.asList("/chargeWorker/login", "/chargeWorker/loginV2",
            "/chargeWorker/modifyPwdBefore", "/chargeWorker/checkUpdate", "/park/cityList", "/park/districtList",
            "/park/list", "/upload/exception");

    private HttpServer server;
    private ExecutorService pool;
    private List<Map<String, Object>> users, stations, orders, suggestions;
    private List<Object> plates, feedbackTypes;
    private Map<String, Object> update;
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<Map<String, Object>> crashLogs = new ArrayList<>();
    private final List<String> requestUris = new ArrayList<>();
    private int seq = 100;

    public static StubServer start(int port, String seedPath) throws IOException {
        StubServer s = new StubServer();
        s.load(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.pool = Executors.newFixedThreadPool(4);
        s.server.setExecutor(s.pool);
        final StubServer self = s;
        s.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                self.serve(ex);
            }
        });
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Crash logs received by /upload/exception, oldest first: type, happenTime, remark. */
    public synchronized List<Map<String, Object>> getCrashLogs() {
        return new ArrayList<>(crashLogs);
    }

    /** Every request's path and query as received, oldest first. */
    public synchronized List<String> getRequestUris() {
        return new ArrayList<>(requestUris);
    }

    /** The stored password of an account, null if there is no such account. */
    public synchronized String getPassword(String account) {
        Map<String, Object> u = user(account);
        return u == null ? null : str(u.get("password"));
    }

    /** The live update entry (version, isForce, content, file, size); tests may change it. */
    public Map<String, Object> getUpdate() {
        return update;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String seed = args.length > 1 ? args[1] : "stubs/server/seed.json";
        StubServer s = start(port, seed);
        System.out.println("stub server on http://127.0.0.1:" + s.getPort());
    }

    @SuppressWarnings("unchecked")
    private void load(String seedText) {
        Map<String, Object> seed = (Map<String, Object>) Json.parse(seedText);
        users = (List<Map<String, Object>>) seed.get("users");
        stations = (List<Map<String, Object>>) seed.get("stations");
        orders = (List<Map<String, Object>>) seed.get("orders");
        suggestions = (List<Map<String, Object>>) seed.get("suggestions");
        plates = (List<Object>) seed.get("plates");
        feedbackTypes = (List<Object>) seed.get("feedbackTypes");
        update = Collections.synchronizedMap((Map<String, Object>) seed.get("update"));
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                requestUris.add(ex.getRequestURI().toString());
            }
            if (path.startsWith("/img/")) {
                byte[] img;
                synchronized (this) {
                    img = images.get(path.substring(5));
                }
                send(ex, img == null ? 404 : 200, imageType(img), img == null ? new byte[0] : img);
            } else if (path.startsWith("/download/")) {
                byte[] file = new byte[num(update.get("size"))];
                byte[] head = "stub update file".getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(head, 0, file, 0, Math.min(head.length, file.length));
                send(ex, 200, "application/vnd.android.package-archive", file);
            } else {
                Map<String, Object> answer;
                try {
                    Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                    // form fields (the app's password fields) count as parameters too
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    if (type != null && type.startsWith("application/x-www-form-urlencoded")) q.putAll(query(new String(body, StandardCharsets.UTF_8)));
                    answer = call(path, q, ex, body);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    answer = fail("服务器错误: " + e);
                }
                send(ex, 200, "application/json;charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            try {
                q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return q;
    }

    // ---- calls ----

    private synchronized Map<String, Object> call(String path, Map<String, String> q, HttpExchange ex, byte[] body) {
        Map<String, Object> me = tokens.get(ex.getRequestHeaders().getFirst("authToken"));
        if (me == null && !OPEN.contains(path)) return answer(99, "登录失效", null);
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null ? "127.0.0.1:" + getPort() : host);
        switch (path) {
            case "/chargeWorker/login":
            case "/chargeWorker/loginV2":
                return login(q.get("mobile"), q.get("pwd"));
            case "/chargeWorker/modifyPwd":
                return changePassword(me, q.get("pwdOld"), q.get("pwdNew"));
            case "/chargeWorker/modifyPwdBefore": {
                Map<String, Object> u = user(q.get("account"));
                return u == null ? fail("账号不存在") : changePassword(u, q.get("pwdOld"), q.get("pwdNew"));
            }
            case "/chargeWorker/checkUpdate": {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("version", str(update.get("version")));
                r.put("isForce", str(update.get("isForce")));
                r.put("content", str(update.get("content")));
                r.put("downloadUrl", base + "/download/" + str(update.get("file")));
                return ok(r);
            }
            case "/park/cityList": {
                List<Object> cities = new ArrayList<>();
                for (Map<String, Object> s : stations) if (!cities.contains(s.get("city"))) cities.add(s.get("city"));
                return ok(cities);
            }
            case "/park/districtList": {
                List<Object> districts = new ArrayList<>();
                for (Map<String, Object> s : stations) {
                    if (str(s.get("city")).equals(q.get("city")) && !districts.contains(s.get("district"))) {
                        districts.add(s.get("district"));
                    }
                }
                return ok(districts);
            }
            case "/park/list":
                return parkList(me, q);
            case "/park/parkOne": {
                Map<String, Object> s = station(q.get("uuid"));
                if (s == null) return fail("充电站不存在");
                return ok(stationView(s, me, dbl(q.get("longitude")), dbl(q.get("latitude"))));
            }
            case "/park/collectPark": {
                Map<String, Object> s = station(q.get("parkUuid"));
                if (s == null) return fail("充电站不存在");
                List<Object> collects = list(me.get("collects"));
                collects.remove(s.get("uuid"));
                if (num(q.get("type")) == 0) collects.add(s.get("uuid"));
                return ok(null);
            }
            case "/park/collectParkList":
            case "/park/collectParkListDetail": {
                List<Object> out = new ArrayList<>();
                for (Object uuid : list(me.get("collects"))) {
                    Map<String, Object> s = station(str(uuid));
                    if (s != null) out.add(stationView(s, me, dbl(q.get("longitude")), dbl(q.get("latitude"))));
                }
                return ok(out);
            }
            case "/park/pile": {
                List<Object> piles = new ArrayList<>();
                for (Map<String, Object> s : stations) {
                    if (!str(s.get("pileParkId")).equals(q.get("pileParkId"))) continue;
                    for (Map<String, Object> p : piles(s)) if (num(p.get("pileType")) == num(q.get("pileType"))) piles.add(p);
                }
                return ok(page(piles, q));
            }
            case "/charge/searchCarCode": {
                List<Object> out = new ArrayList<>();
                String key = str(q.get("carCode")).trim().toUpperCase();
                for (Object plate : plates) {
                    if (!str(plate).toUpperCase().contains(key)) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("name", plate);
                    out.add(m);
                }
                return ok(out);
            }
            case "/charge/beginCharge":
                return beginCharge(q.get("pileNum"));
            case "/charge/charge":
                return charge(me, q);
            case "/charge/chargePolling":
                return chargePolling(me, q.get("pileNum"));
            case "/charge/endChargeByPileNum": {
                Map<String, Object> o = lastOrder(me, q.get("pileNum"));
                if (o == null || num(o.get("status")) != 0) return fail("该充电桩没有进行中的充电");
                finish(o, 0);
                return ok(null);
            }
            case "/charge/charging":
            case "/charge/queryOne": {
                Map<String, Object> o = order(me, q.get("uuid"));
                return o == null ? fail("订单不存在") : ok(o);
            }
            case "/charge/chargeOrderOne": {
                Map<String, Object> o = order(me, q.get("uuid"));
                if (o == null) return fail("订单不存在");
                return ok(num(o.get("status")) == 1 ? o : null);
            }
            case "/charge/queryChargeListPage": {
                int type = num(q.get("orderType"));
                List<Object> out = new ArrayList<>();
                for (int i = orders.size() - 1; i >= 0; i--) {
                    Map<String, Object> o = orders.get(i);
                    if (!o.get("account").equals(me.get("account"))) continue;
                    if (type == 3 || num(o.get("status")) == (type == 1 ? 0 : 1)) out.add(o);
                }
                return ok(page(out, q));
            }
            case "/chargeWorker/getListSuggestion": {
                List<Object> out = new ArrayList<>();
                for (int i = suggestions.size() - 1; i >= 0; i--) {
                    if (suggestions.get(i).get("account").equals(me.get("account"))) out.add(suggestions.get(i));
                }
                return ok(page(out, q));
            }
            case "/chargeWorker/getOneSuggestion":
                for (Map<String, Object> f : suggestions) {
                    if (f.get("uuid").equals(q.get("uuid")) && f.get("account").equals(me.get("account"))) return ok(f);
                }
                return fail("反馈不存在");
            case "/chargeWorker/addSuggestion": {
                String type = str(q.get("type"));
                if (!type.matches("\\d+") || Integer.parseInt(type) >= feedbackTypes.size()) return fail("请选择反馈类型");
                if (str(q.get("content")).trim().isEmpty() && str(q.get("imageStr")).isEmpty()) return fail("请输入反馈内容");
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("uuid", "fb-" + (++seq));
                f.put("account", me.get("account"));
                f.put("type", Integer.parseInt(type));
                f.put("status", 0);
                f.put("ctime", now());
                f.put("content", str(q.get("content")));
                f.put("imageStr", str(q.get("imageStr")));
                f.put("reply", "");
                suggestions.add(f);
                return answer(1, "提交成功", null);
            }
            case "/upload/img": {
                byte[] img = filePart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                if (img.length == 0) return fail("图片为空");
                String name = "img" + (++seq) + (imageType(img).endsWith("png") ? ".png" : ".jpg");
                images.put(name, img);
                return ok(base + "/img/" + name);
            }
            case "/upload/exception": {
                Map<String, Object> log = new LinkedHashMap<>();
                log.put("type", num(q.get("type")));
                log.put("happenTime", str(q.get("happenTime")));
                log.put("remark", str(q.get("remark")));
                crashLogs.add(log);
                return ok(null);
            }
            default:
                return fail("接口不存在: " + path);
        }
    }

    private Map<String, Object> login(String account, String pwd) {
        Map<String, Object> u = user(account);
        if (u == null || !str(u.get("password")).equals(pwd)) return fail("账号或密码错误");
        if (Boolean.TRUE.equals(u.get("initial"))) return answer(101, "初始密码，请修改密码", null);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("authToken", token);
        for (String k : Arrays.asList("account", "chargeCard", "groupChargeCard", "groupName", "name", "uuid", "status", "expiredTime")) {
            r.put(k, u.get(k));
        }
        return ok(r);
    }

    private Map<String, Object> changePassword(Map<String, Object> u, String oldPwd, String newPwd) {
        if (!str(u.get("password")).equals(oldPwd)) return fail("原密码错误");
        if (str(newPwd).isEmpty()) return fail("新密码不能为空");
        u.put("password", newPwd);
        u.put("initial", false);
        return answer(1, "密码修改成功", null);
    }

    /** type 0 keyword, 1 within param km, 2 district, 3 free DC (param 0) / AC (param 1); none = whole city. */
    private Map<String, Object> parkList(Map<String, Object> me, Map<String, String> q) {
        String city = q.get("city"), param = str(q.get("param"));
        double lng = dbl(q.get("longitude")), lat = dbl(q.get("latitude"));
        int type = q.containsKey("type") ? num(q.get("type")) : -1;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : stations) {
            if (city != null && !city.isEmpty() && !city.equals(s.get("city"))) continue;
            Map<String, Object> v = stationView(s, me, lng, lat);
            boolean keep = true;
            if (type == 0) keep = str(s.get("name")).contains(param) || str(s.get("address")).contains(param);
            if (type == 1) keep = dbl(v.get("distance")) <= dbl(param);
            if (type == 2) keep = param.equals(s.get("district"));
            if (type == 3) keep = num(v.get(num(param) == 0 ? "freeDirectCount" : "freeAlternatingCount")) > 0;
            if (keep) out.add(v);
        }
        Collections.sort(out, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Double.compare(dbl(a.get("distance")), dbl(b.get("distance")));
            }
        });
        return ok(page(new ArrayList<Object>(out), q));
    }

    /** A station as the app reads it: seed fields without piles, plus counts, distance (km) and isCollect. */
    private Map<String, Object> stationView(Map<String, Object> s, Map<String, Object> me, double lng, double lat) {
        Map<String, Object> v = new LinkedHashMap<>(s);
        v.remove("piles");
        int dc = 0, freeDc = 0, ac = 0, freeAc = 0;
        for (Map<String, Object> p : piles(s)) {
            boolean free = num(p.get("status")) == 0;
            if (num(p.get("pileType")) == 1) {
                dc++;
                if (free) freeDc++;
            } else {
                ac++;
                if (free) freeAc++;
            }
        }
        v.put("directCount", dc);
        v.put("freeDirectCount", freeDc);
        v.put("alternatingCount", ac);
        v.put("freeAlternatingCount", freeAc);
        boolean at = lng != 0 || lat != 0;
        v.put("distance", at ? Math.round(km(lat, lng, dbl(s.get("latitude")), dbl(s.get("longitude"))) * 1000) / 1000.0 : 0);
        v.put("isCollect", me != null && list(me.get("collects")).contains(s.get("uuid")) ? 1 : 0);
        return v;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Map<String, Object> beginCharge(String pileNum) {
        Map<String, Object> s = stationOfPile(pileNum);
        if (s == null) return fail("充电桩不存在");
        Map<String, Object> p = pile(s, pileNum);
        String refusal = refusal(p);
        if (refusal != null) return fail(refusal);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("parkName", s.get("name"));
        r.put("pileNum", pileNum);
        r.put("pileParkNum", s.get("pileParkNum"));
        r.put("pileType", p.get("pileType"));
        return ok(r);
    }

    private static String refusal(Map<String, Object> pile) {
        switch (num(pile.get("status"))) {
            case 0:
                return null;
            case 1:
                return "充电桩正在使用中";
            case -1:
                return "充电桩离线";
            default:
                return "充电桩故障";
        }
    }

    private Map<String, Object> charge(Map<String, Object> me, Map<String, String> q) {
        String pileNum = q.get("pileNum"), carCode = str(q.get("carCode"));
        Map<String, Object> s = stationOfPile(pileNum);
        if (s == null) return fail("充电桩不存在");
        if (!str(s.get("pileParkNum")).equals(q.get("pileParkNum"))) return fail("充电场站编号不符");
        if (carCode.isEmpty()) return fail("请选择车牌号");
        if (!plates.contains(carCode)) return fail("车牌号不存在");
        Map<String, Object> p = pile(s, pileNum);
        String refusal = refusal(p);
        if (refusal != null) return fail(refusal);
        p.put("status", 1);
        Map<String, Object> o = new LinkedHashMap<>();
        int n = ++seq;
        o.put("uuid", "order-" + n);
        o.put("orderNum", "CD" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "0" + n);
        o.put("account", me.get("account"));
        o.put("pileNum", pileNum);
        o.put("pileType", p.get("pileType"));
        o.put("parkName", s.get("name"));
        o.put("carCode", carCode);
        o.put("beginTime", now());
        o.put("degree", 0);
        o.put("chargeTime", 0);
        o.put("soc", 30);
        o.put("chargeMoney", 0);
        o.put("status", 0);
        o.put("chargeStatus", 2);
        o.put("polls", 0);
        orders.add(o);
        return answer(1, "启动充电成功", null);
    }

    /**
     * Each poll moves the user's latest session on this pile: the first poll answers waiting (2),
     * each later one charging (0) with more energy, money, time and soc, until full ends it (1).
     */
    private Map<String, Object> chargePolling(Map<String, Object> me, String pileNum) {
        Map<String, Object> o = lastOrder(me, pileNum);
        if (o == null) return fail("暂无充电信息");
        boolean dc = num(o.get("pileType")) == 1;
        int socStep = dc ? 10 : 5, minutes = dc ? 5 : 10;
        if (num(o.get("status")) == 0) {
            o.put("polls", num(o.get("polls")) + 1);
            if (num(o.get("polls")) > 1) {
                o.put("chargeStatus", 0);
                int degree = num(o.get("degree")) + (dc ? 20 : 5);
                o.put("degree", degree);
                o.put("chargeTime", num(o.get("chargeTime")) + minutes);
                o.put("soc", Math.min(100, num(o.get("soc")) + socStep));
                double price = dbl(stationOfPile(pileNum).get("chargePrice"));
                o.put("chargeMoney", (int) Math.round(degree / 10.0 * price * 100));
                if (num(o.get("soc")) >= 100) finish(o, 2);
            }
        }
        boolean charging = num(o.get("status")) == 0 && num(o.get("chargeStatus")) == 0;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("pileNum", pileNum);
        r.put("type", o.get("pileType"));
        r.put("chargePower", o.get("degree"));
        r.put("remainChargeTime", charging ? (100 - num(o.get("soc"))) / socStep * minutes : 0);
        r.put("chargeMoney", o.get("chargeMoney"));
        r.put("chargeTime", o.get("chargeTime"));
        r.put("currentOutputCurrent", charging ? (dc ? 1250 : 320) : 0);
        r.put("soc", o.get("soc"));
        r.put("status", num(o.get("status")) == 1 ? 1 : num(o.get("chargeStatus")));
        return ok(r);
    }

    /** Ends a session into a paid order and frees its pile. stopReason 0 user, 2 pile (full). */
    private void finish(Map<String, Object> o, int stopReason) {
        String now = now();
        o.put("status", 1);
        o.put("chargeStatus", 1);
        o.put("stopReason", stopReason);
        o.put("endTime", now);
        o.put("duration", num(o.get("chargeTime")) * 60);
        o.put("totalMoney", o.get("chargeMoney"));
        o.put("num", "PAY" + str(o.get("orderNum")).substring(2));
        o.put("payType", 0);
        o.put("payTime", now);
        o.put("payStatus", 0);
        o.put("isDiscount", 0);
        o.put("discount", 0);
        o.put("remark", "");
        o.put("paidMoney", o.get("chargeMoney"));
        Map<String, Object> s = stationOfPile(str(o.get("pileNum")));
        if (s != null) pile(s, str(o.get("pileNum"))).put("status", 0);
    }

    // ---- lookups and helpers ----

    private Map<String, Object> user(String account) {
        for (Map<String, Object> u : users) if (u.get("account").equals(account)) return u;
        return null;
    }

    private Map<String, Object> station(String uuid) {
        for (Map<String, Object> s : stations) if (s.get("uuid").equals(uuid)) return s;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> piles(Map<String, Object> station) {
        return (List<Map<String, Object>>) station.get("piles");
    }

    private static Map<String, Object> pile(Map<String, Object> station, String pileNum) {
        for (Map<String, Object> p : piles(station)) if (p.get("pileNum").equals(pileNum)) return p;
        return null;
    }

    private Map<String, Object> stationOfPile(String pileNum) {
        for (Map<String, Object> s : stations) if (pile(s, pileNum) != null) return s;
        return null;
    }

    private Map<String, Object> lastOrder(Map<String, Object> me, String pileNum) {
        for (int i = orders.size() - 1; i >= 0; i--) {
            Map<String, Object> o = orders.get(i);
            if (o.get("account").equals(me.get("account")) && o.get("pileNum").equals(pileNum)) return o;
        }
        return null;
    }

    private Map<String, Object> order(Map<String, Object> me, String uuid) {
        for (Map<String, Object> o : orders) {
            if (o.get("uuid").equals(uuid) && o.get("account").equals(me.get("account"))) return o;
        }
        return null;
    }

    /** One page (pageNum from 1) as {list, hasNextPage, total, pageNum, pageSize}. */
    private static Map<String, Object> page(List<Object> all, Map<String, String> q) {
        int size = Math.max(1, q.containsKey("pageSize") ? num(q.get("pageSize")) : 10);
        int pageNum = Math.max(1, q.containsKey("pageNum") ? num(q.get("pageNum")) : 1);
        int from = Math.min(all.size(), (pageNum - 1) * size), to = Math.min(all.size(), from + size);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("list", new ArrayList<>(all.subList(from, to)));
        r.put("hasNextPage", to < all.size());
        r.put("total", all.size());
        r.put("pageNum", pageNum);
        r.put("pageSize", size);
        return r;
    }

    /** The "file" part of a multipart body, or the whole body when it is not multipart. */
    private static byte[] filePart(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return body;
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0 || !part.substring(0, headEnd).contains("name=\"file\"")) continue;
            String data = part.substring(headEnd + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            return data.getBytes(StandardCharsets.ISO_8859_1);
        }
        return new byte[0];
    }

    private static String imageType(byte[] img) {
        if (img != null && img.length > 3 && img[0] == (byte) 0x89 && img[1] == 'P') return "image/png";
        return "image/jpeg";
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    private static String str(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return o == null ? "" : String.valueOf(o);
    }

    private static int num(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return (int) Double.parseDouble(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double dbl(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return Double.parseDouble(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Map<String, Object> answer(int code, String msg, Object result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        m.put("result", result);
        return m;
    }

    private static Map<String, Object> ok(Object result) {
        return answer(1, "成功", result);
    }

    private static Map<String, Object> fail(String msg) {
        return answer(0, msg, null);
    }

    /** Minimal JSON: objects are LinkedHashMap, arrays ArrayList, integral numbers Long, others Double. */
    static class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.space();
            if (j.i != text.length()) throw new IllegalArgumentException("JSON: extra text at " + j.i);
            return v;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    m.put(key, value());
                    space();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    space();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("JSON: expected '" + c + "' at " + (i - 1));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                for (int k = 0; k < ((List<?>) v).size(); k++) {
                    if (k > 0) b.append(',');
                    write(((List<?>) v).get(k), b);
                }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c == '\r') b.append("\\r");
                    else if (c == '\t') b.append("\\t");
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(v == null ? "null" : String.valueOf(v));
            }
        }
    }
}
