/*
 * STAND-IN for the vendor's backend server (accounts, gold coins, device groups and prices,
 * orders and the cloud PCs behind them, countdowns, coupons, payments, notices, app version,
 * activity page, key configs). The real server signs users in, bills them and commands other
 * machines; it is not rebuilt. This plain replacement keeps its state in memory, computes every
 * answer from the request and that state, and reads its catalogue from catalogue.json beside it.
 * Payments never complete: the billing part always answers unpaid.
 *
 * Start: see the README (port, catalogue file and the streaming host's address are arguments).
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackendStub {
    /** The key that the app's CommonUtils encrypts the real-name data with. */
    private static final byte[] REAL_NAME_KEY = "mlRealNameKey16B".getBytes(StandardCharsets.UTF_8);
    private static final String TOKEN_HEADER = "token";
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    // Billing types and order statuses, as the app's DeviceConstant numbers them.
    static final int TIMING = 1, BYDAY = 2, BYWEEK = 3, BYMONTH = 4;
    static final int ONGOING = 0, FINISH = 1, CANCEL = 2, NO_GOLD = 3, EXPIRE = 4;
    // Device states, as the app's ComputerDetails.State numbers them.
    static final int ONLINE = 0, OFFLINE = 1;

    static class Account {
        long userId;
        String username, password, email, phone, token, idCard, realName;
        BigDecimal balance = BigDecimal.ZERO;
        Date lastLoginTime, createdAt = new Date();
    }

    static class Order {
        long orderId, deviceId, userId, devicePriceId, groupId;
        int billingType, bitrate, status = ONGOING, operatorCode;
        long unitPrice;
        BigDecimal totalCoins = BigDecimal.ZERO;
        Date startedAt = new Date(), endedAt;
        String deviceName, ip;
        int port;
        boolean noticeSent;
    }

    static class Countdown {
        long orderId;
        int minutes;
        long endTime;
        String status = "ACTIVE";
    }

    static class Recharge {
        long rechargeId, userId, coins;
        BigDecimal amount;
        String method, transactionId;
        int status; // 0 = awaiting payment
        Date createdAt = new Date();
    }

    static class Redemption {
        long userId;
        String code;
        BigDecimal amount;
        Date redeemedAt = new Date(), expiresAt;
    }

    private final JSONObject catalogue;
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<Long, Countdown> countdowns = new HashMap<>();
    private final List<Recharge> recharges = new ArrayList<>();
    private final List<Redemption> redemptions = new ArrayList<>();
    private final List<JSONObject> keyboards = new ArrayList<>();
    private long nextId = 1000;
    /** The streaming hosts (ip, port) that devices are allocated on, one open order each. */
    private final List<String[]> hosts = new ArrayList<>();
    private HttpServer server;

    public BackendStub(String cataloguePath) throws IOException {
        catalogue = JSON.parseObject(new String(Files.readAllBytes(Paths.get(cataloguePath)), StandardCharsets.UTF_8));
        for (Object k : catalogue.getJSONArray("keyboards")) {
            keyboards.add((JSONObject) k);
        }
    }

    private long clockOffset;

    /** The stand-in's clock, which a test may move forward to let orders run out. */
    public synchronized void advanceClock(long ms) {
        clockOffset += ms;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** A streaming host that devices can be allocated on. */
    public synchronized void addHost(String ip, int port) {
        hosts.add(new String[]{ip, String.valueOf(port)});
    }

    /** Starts on 127.0.0.1 and the given port (0 for a free one). */
    public BackendStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 18080;
        String cat = "stubs/servers/backend/catalogue.json";
        List<String> hostArgs = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--catalogue")) cat = args[i + 1];
            else if (args[i].equals("--host")) hostArgs.add(args[i + 1]);
        }
        BackendStub stub = new BackendStub(cat);
        for (String host : hostArgs) {
            int colon = host.lastIndexOf(':');
            stub.addHost(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
        }
        stub.start(port);
        System.out.println("backend stand-in listening on " + stub.url());
    }

    // ---- transport ----

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            Map<String, String> p = params(ex);
            String token = ex.getRequestHeaders().getFirst(TOKEN_HEADER);
            synchronized (this) {
                reply = route(ex.getRequestURI().getPath(), p, token).toJSONString();
            }
        } catch (RuntimeException e) {
            reply = reply(500, "服务器内部错误: " + e.getMessage(), null).toJSONString();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decodeForm(ex.getRequestURI().getRawQuery(), p);
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) {
            if (!body.isEmpty()) {
                for (Map.Entry<String, Object> e : JSON.parseObject(body).entrySet()) {
                    p.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        } else {
            decodeForm(body, p);
        }
        return p;
    }

    private static void decodeForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject reply(int code, String message, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("message", message);
        o.put("data", data);
        return o;
    }

    private static JSONObject ok(Object data) {
        return reply(200, "success", data);
    }

    private JSONObject route(String path, Map<String, String> p, String token) {
        expireCountdowns();
        switch (path) {
            case "/user/register": return register(p);
            case "/user/login": return login(p);
            case "/notice/getLatestNotice": return ok(catalogue.getString("notice"));
            case "/app/getLastestVersion": return ok(catalogue.get("latestVersion"));
            case "/activity/getLatestActivityUrl": return ok(catalogue.get("activity"));
            case "/equipmentSelection/getEquipmentSelectionConfig": return ok(selectionConfig());
            case "/goldCoinPrice/getGoldCoinPriceList": return ok(catalogue.get("goldCoinPrices"));
            case "/operationManual/getList": return ok(catalogue.get("operationManual"));
            case "/user/changePassword": return changePassword(p);
            case "/keyboard/getKeyboardList": return keyboardList(p, accountByToken(token));
            case "/keyboard/getKeyboardById": return keyboardById(p);
            default: break;
        }
        Account a = accountByToken(token);
        if (a == null || (p.containsKey("userId") && !p.get("userId").equals(String.valueOf(a.userId)))) {
            return reply(401, "请先登录", "请先登录");
        }
        switch (path) {
            case "/user/getUserInfoById": return ok(userJson(a, false));
            case "/user/isRealNameAuth": return ok(String.valueOf(a.idCard != null));
            case "/user/id2Verify": return id2Verify(a, p);
            case "/user/updateUserInfoWithVerification": return updateUserInfo(a, p);
            case "/user/cancelAccount":
                accounts.remove(a.userId);
                return ok("账号已注销");
            case "/coupon/exchangeCoupon": return exchangeCoupon(a, p);
            case "/order/getOrderDetailList": return ok(orderDetails(a));
            case "/keyboard/uploadKeyboard": return uploadKeyboard(a, p);
            case "/wx/pay": return pay(a, p, "微信");
            case "/ali/pay": return pay(a, p, "支付宝");
            case "/user/getAllDeviceOrderInfoByUserId": return ok(deviceOrders(a));
            case "/device/allocateDeviceWithOperator": return allocate(a, p);
            case "/device/getUserActiveCountdowns": return ok(activeCountdowns(a));
            case "/device/getDeviceStatus": return deviceStatus(a, p);
            default: break;
        }
        Order o = orders.get(parseLong(p.get("orderId")));
        if (o == null || o.userId != a.userId) {
            return reply(-100001, "订单不存在", null);
        }
        switch (path) {
            case "/device/upDateDeviceOrderInfo":
                bill(o, a);
                if (closed(o)) return reply(-100002, "订单已结束", null);
                JSONObject order = orderJson(o);
                order.put("isSendNotice", noticeDue(o, a));
                return ok(order);
            case "/device/closeOrder":
                closeOrder(o, a);
                return ok(true);
            case "/device/getRenewPriceList": return ok(renewPrices(o));
            case "/device/reChargeOrder": return reCharge(a, o, p);
            case "/device/reStartSunshine":
            case "/device/forceReStartSunshine":
                return hostCommand(o, "/stub/reset");
            case "/device/sendPin":
                return hostCommand(o, "/stub/pin?pin=" + URLEncoder.encode(p.getOrDefault("pinStr", ""), StandardCharsets.UTF_8));
            case "/device/activateCountdown": return activateCountdown(o, p);
            case "/device/countdownHeartbeat": return heartbeat(o);
            case "/device/getCountdownStatus": return countdownReply(o);
            case "/device/cancelCountdown": return cancelCountdown(o);
            default: return reply(404, "未知接口 " + path, null);
        }
    }

    // ---- accounts ----

    private Account accountByToken(String token) {
        if (token == null) return null;
        for (Account a : accounts.values()) {
            if (token.equals(a.token)) return a;
        }
        return null;
    }

    private Account accountByName(String username) {
        for (Account a : accounts.values()) {
            if (a.username.equals(username)) return a;
        }
        return null;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private JSONObject userJson(Account a, boolean withToken) {
        JSONObject u = new JSONObject(true);
        u.put("userId", a.userId);
        u.put("role", 0);
        u.put("username", a.username);
        u.put("password", "");
        u.put("email", orEmpty(a.email));
        u.put("phone", orEmpty(a.phone));
        u.put("realName", a.realName);
        u.put("balance", a.balance);
        u.put("status", 0);
        u.put("lastLoginTime", a.lastLoginTime);
        u.put("createdAt", a.createdAt);
        if (withToken) u.put("token", a.token);
        return u;
    }

    private JSONObject register(Map<String, String> p) {
        String username = p.get("username");
        if (username == null || username.isEmpty() || p.get("password") == null) {
            return reply(-3001, "账号和密码不能为空", null);
        }
        if (accountByName(username) != null) {
            return reply(-3001, "账号已存在", null);
        }
        Account a = new Account();
        a.userId = ++nextId;
        a.username = username;
        a.password = p.get("password");
        a.email = p.get("email");
        a.phone = p.get("phone");
        accounts.put(a.userId, a);
        return ok(userJson(a, false));
    }

    private JSONObject login(Map<String, String> p) {
        Account a = accountByName(p.get("username"));
        if (a == null) return reply(-3002, "用户不存在", null);
        if (!a.password.equals(p.get("password"))) return reply(-4003, "密码错误", null);
        a.token = UUID.randomUUID().toString();
        a.lastLoginTime = new Date();
        return ok(userJson(a, true));
    }

    private JSONObject changePassword(Map<String, String> p) {
        Account a = accountByName(p.get("username"));
        String identity = p.get("identityInfo");
        if (a == null) return reply(-3002, "用户不存在", "用户不存在");
        if (identity == null || !(identity.equals(a.phone) || identity.equals(a.email) || identity.equals(a.idCard))) {
            return reply(-4003, "身份信息不匹配", "身份信息不匹配");
        }
        a.password = p.get("newPassword");
        a.token = null;
        return ok("true");
    }

    private JSONObject updateUserInfo(Account a, Map<String, String> p) {
        String field = p.getOrDefault("fieldType", "");
        String original = p.get("originalValue");
        String current;
        String param;
        switch (field) {
            case "account": current = a.username; param = "username"; break;
            case "email": current = a.email; param = "email"; break;
            case "password": current = a.password; param = "password"; break;
            case "phone": current = a.phone; param = "phone"; break;
            default: return reply(-5002, "不支持的修改项", "不支持的修改项");
        }
        if (original == null || !original.equals(current)) {
            return reply(-5001, "原信息不正确", "原信息不正确");
        }
        String value = p.get(param);
        if (value == null || value.isEmpty()) return reply(-5003, "新信息不能为空", "新信息不能为空");
        switch (field) {
            case "account":
                Account other = accountByName(value);
                if (other != null && other != a) return reply(-3001, "账号已存在", "账号已存在");
                a.username = value;
                break;
            case "email": a.email = value; break;
            case "password": a.password = value; break;
            default: a.phone = value; break;
        }
        return ok("修改成功");
    }

    private static final Pattern NAME = Pattern.compile("^[\\u4e00-\\u9fa5·]{2,20}$");

    private JSONObject id2Verify(Account a, Map<String, String> p) {
        String idNum = decrypt(p.get("identifyNum"));
        String name = decrypt(p.get("realName"));
        if (idNum == null || name == null || !NAME.matcher(name).matches() || !validIdCard(idNum)) {
            return reply(-6001, "认证失败", "认证失败，信息不正确。");
        }
        a.idCard = idNum.toUpperCase();
        a.realName = name;
        return ok("true");
    }

    private static String decrypt(String b64) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(REAL_NAME_KEY, "AES"));
            return new String(c.doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** An 18-character resident ID number with its check character (GB 11643). */
    static boolean validIdCard(String id) {
        if (!id.matches("^\\d{17}[\\dXx]$")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    // ---- coins ----

    private JSONObject exchangeCoupon(Account a, Map<String, String> p) {
        String code = p.get("discountCode");
        JSONObject coupon = null;
        for (Object o : catalogue.getJSONArray("coupons")) {
            if (((JSONObject) o).getString("discountCode").equals(code)) coupon = (JSONObject) o;
        }
        if (coupon == null) return reply(-7001, "兑换码无效", "兑换码无效");
        for (Redemption r : redemptions) {
            if (r.code.equals(code)) return reply(-7002, "兑换码已被使用", "兑换码已被使用");
        }
        Date expires = coupon.getDate("expiresAt");
        if (expires != null && expires.before(new Date(now()))) return reply(-7003, "兑换码已过期", "兑换码已过期");
        Redemption r = new Redemption();
        r.userId = a.userId;
        r.code = code;
        r.amount = coupon.getBigDecimal("amount");
        r.expiresAt = expires;
        redemptions.add(r);
        a.balance = a.balance.add(r.amount);
        return ok("兑换成功，获得" + r.amount.toPlainString() + "金币");
    }

    private JSONObject pay(Account a, Map<String, String> p, String method) {
        JSONObject pkg = null;
        for (Object o : catalogue.getJSONArray("goldCoinPrices")) {
            if (((JSONObject) o).getString("goldCoinPriceId").equals(p.get("goldCoinPriceId"))) pkg = (JSONObject) o;
        }
        int quantity = (int) parseLong(p.get("quantity"));
        if (pkg == null || quantity <= 0) return reply(-8001, "金币套餐不存在", null);
        Recharge r = new Recharge();
        r.rechargeId = ++nextId;
        r.userId = a.userId;
        r.coins = (long) quantity * (pkg.getIntValue("numberOfGoldCoins") + pkg.getIntValue("numberOfGoldCoinsGifted"));
        r.amount = pkg.getBigDecimal("price").multiply(BigDecimal.valueOf(quantity));
        r.method = method;
        r.transactionId = "T" + r.rechargeId;
        recharges.add(r);
        if (method.equals("支付宝")) {
            String order = "out_trade_no=" + r.transactionId + "&total_amount=" + r.amount.toPlainString()
                    + "&subject=" + URLEncoder.encode(r.coins + "金币", StandardCharsets.UTF_8);
            return ok(order + "&sign=" + sha256(order));
        }
        JSONObject wx = new JSONObject(true);
        wx.put("appId", "stub-app");
        wx.put("partnerId", "stub-partner");
        wx.put("prepayId", r.transactionId);
        wx.put("packageValue", "Sign=WXPay");
        wx.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
        wx.put("timeStamp", String.valueOf(now() / 1000));
        wx.put("sign", sha256(wx.toJSONString()));
        return ok(wx);
    }

    private static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject orderDetails(Account a) {
        JSONArray ordersList = new JSONArray();
        List<Order> mine = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.userId == a.userId) {
                bill(o, a);
                mine.add(o);
            }
        }
        mine.sort(Comparator.comparing((Order o) -> o.startedAt).reversed());
        for (Order o : mine) {
            JSONObject j = new JSONObject(true);
            j.put("deviceName", o.deviceName);
            j.put("billingType", o.billingType);
            j.put("coins", o.totalCoins);
            j.put("serviceStartTime", o.startedAt);
            j.put("serviceEndTime", closed(o) ? o.endedAt : null);
            j.put("status", o.status);
            ordersList.add(j);
        }
        JSONArray rechargeList = new JSONArray();
        for (int i = recharges.size() - 1; i >= 0; i--) {
            Recharge r = recharges.get(i);
            if (r.userId != a.userId) continue;
            JSONObject j = new JSONObject(true);
            j.put("rechargeId", r.rechargeId);
            j.put("coins", r.coins);
            j.put("rechargeAmount", r.amount);
            j.put("paymentMethod", r.method);
            j.put("transactionId", r.transactionId);
            j.put("status", r.status);
            j.put("createdAt", r.createdAt);
            rechargeList.add(j);
        }
        JSONArray couponList = new JSONArray();
        for (int i = redemptions.size() - 1; i >= 0; i--) {
            Redemption r = redemptions.get(i);
            if (r.userId != a.userId) continue;
            JSONObject j = new JSONObject(true);
            j.put("discountCode", r.code);
            j.put("amount", r.amount);
            j.put("redeemedAt", r.redeemedAt);
            j.put("expiresAt", r.expiresAt);
            couponList.add(j);
        }
        JSONObject d = new JSONObject(true);
        d.put("ordersList", ordersList);
        d.put("rechargeRecordList", rechargeList);
        d.put("couponList", couponList);
        return d;
    }

    // ---- device groups, orders and devices ----

    private JSONObject group(long groupId) {
        for (Object g : catalogue.getJSONArray("groups")) {
            if (((JSONObject) g).getLongValue("groupId") == groupId) return (JSONObject) g;
        }
        return null;
    }

    private JSONObject selectionConfig() {
        JSONObject d = new JSONObject();
        d.put("groups", catalogue.getJSONArray("groups"));
        return d;
    }

    /** The price of that id in that group, with the bitrate it belongs to; null if none. */
    private static JSONObject price(JSONObject group, long devicePriceId) {
        for (Object b : group.getJSONArray("bitrates")) {
            for (Object pr : ((JSONObject) b).getJSONArray("prices")) {
                JSONObject price = (JSONObject) pr;
                if (price.getLongValue("devicePriceId") == devicePriceId) {
                    JSONObject r = (JSONObject) price.clone();
                    r.put("bitrate", ((JSONObject) b).getInteger("bitrate"));
                    return r;
                }
            }
        }
        return null;
    }

    private static JSONObject operator(JSONObject group, int code) {
        for (Object o : group.getJSONArray("operators")) {
            if (((JSONObject) o).getIntValue("code") == code) return (JSONObject) o;
        }
        return null;
    }

    private static void takeOne(JSONObject counted, int delta) {
        if (counted != null && counted.getInteger("availableCount") != null) {
            counted.put("availableCount", counted.getIntValue("availableCount") + delta);
        }
    }

    private JSONObject allocate(Account a, Map<String, String> p) {
        JSONObject group = group(parseLong(p.get("deviceGroupId")));
        if (group == null) return reply(-9001, "设备分组不存在", null);
        JSONObject price = price(group, parseLong(p.get("devicePriceId")));
        int billingType = (int) parseLong(p.get("billingType"));
        if (price == null || price.getIntValue("billingType") != billingType) {
            return reply(-9002, "计费方式不存在", null);
        }
        int operatorCode = (int) parseLong(p.get("operatorCode"));
        JSONObject op = operator(group, operatorCode);
        if (op == null) return reply(-9003, "运营商不存在", null);
        Integer groupLeft = group.getInteger("availableCount");
        Integer opLeft = op.getInteger("availableCount");
        if ((groupLeft != null && groupLeft <= 0) || (opLeft != null && opLeft <= 0)) {
            return reply(-9004, "设备已售罄", null);
        }
        String[] host = freeHost();
        if (host == null) return reply(-9004, "设备已售罄", null);
        BigDecimal cost = price.getBigDecimal("priceCoins");
        if (a.balance.compareTo(cost) < 0) return reply(-2001, "金币不足，请先充值", null);
        a.balance = a.balance.subtract(cost);
        takeOne(group, -1);
        takeOne(op, -1);
        Order o = new Order();
        o.orderId = ++nextId;
        o.deviceId = ++nextId;
        o.userId = a.userId;
        o.startedAt = new Date(now());
        o.groupId = group.getLongValue("groupId");
        o.devicePriceId = price.getLongValue("devicePriceId");
        o.billingType = billingType;
        o.bitrate = price.getIntValue("bitrate");
        o.operatorCode = operatorCode;
        o.unitPrice = cost.longValue();
        o.totalCoins = cost;
        o.ip = host[0];
        o.port = Integer.parseInt(host[1]);
        o.deviceName = hostName(o);
        if (billingType != TIMING) o.endedAt = new Date(o.startedAt.getTime() + period(billingType));
        orders.put(o.orderId, o);
        JSONObject d = new JSONObject(true);
        d.put("success", true);
        d.put("orderId", o.orderId);
        return ok(d);
    }

    private String[] freeHost() {
        for (String[] h : hosts) {
            boolean busy = false;
            for (Order o : orders.values()) {
                busy |= !closed(o) && o.ip.equals(h[0]) && o.port == Integer.parseInt(h[1]);
            }
            if (!busy) return h;
        }
        return null;
    }

    /** The name that the host gives itself, which the app matches its replies against. */
    private static String hostName(Order o) {
        try {
            String xml = hostGet(o, "/serverinfo?uniqueid=backend");
            int start = xml.indexOf("<hostname>") + "<hostname>".length();
            return xml.substring(start, xml.indexOf("</hostname>"));
        } catch (IOException | RuntimeException e) {
            return "CloudPC-" + o.deviceId;
        }
    }

    private static long period(int billingType) {
        switch (billingType) {
            case BYDAY: return DAY;
            case BYWEEK: return 7 * DAY;
            case BYMONTH: return 30 * DAY;
            default: return HOUR;
        }
    }

    private static boolean closed(Order o) {
        return o.status == FINISH || o.status == CANCEL;
    }

    /**
     * Brings an order up to now: a pay-per-use order is charged for every hour begun, from the
     * balance once its paid coins are used up (NO_GOLD when they run short); a package expires
     * at its end.
     */
    private void bill(Order o, Account a) {
        if (closed(o)) return;
        long now = now();
        if (o.billingType == TIMING) {
            long hours = Math.max(1, (now - o.startedAt.getTime() + HOUR - 1) / HOUR);
            BigDecimal due = BigDecimal.valueOf(hours * o.unitPrice).subtract(o.totalCoins);
            if (due.signum() > 0) {
                if (a != null && a.balance.compareTo(due) >= 0) {
                    a.balance = a.balance.subtract(due);
                    o.totalCoins = o.totalCoins.add(due);
                } else {
                    o.status = NO_GOLD;
                }
            }
        } else if (o.endedAt != null && o.endedAt.getTime() <= now) {
            o.status = EXPIRE;
        }
    }

    /**
     * Whether the app should send its notice that the order will end, once per ongoing order: when
     * less than five minutes are left of the hours that its paid coins and the owner's balance
     * cover (pay-per-use), or before its end (package).
     */
    private boolean noticeDue(Order o, Account a) {
        if (o.noticeSent || o.status != ONGOING) return false;
        long end;
        if (o.billingType == TIMING) {
            long hours = o.totalCoins.add(a.balance).divideToIntegralValue(BigDecimal.valueOf(o.unitPrice)).longValue();
            end = o.startedAt.getTime() + hours * HOUR;
        } else {
            end = o.endedAt.getTime();
        }
        return o.noticeSent = end - now() < 5 * 60_000L;
    }

    private void closeOrder(Order o, Account a) {
        bill(o, a);
        if (closed(o)) return;
        o.status = FINISH;
        o.endedAt = new Date(now());
        countdowns.remove(o.orderId);
        JSONObject group = group(o.groupId);
        if (group != null) {
            takeOne(group, 1);
            takeOne(operator(group, o.operatorCode), 1);
        }
    }

    private JSONObject orderJson(Order o) {
        JSONObject j = new JSONObject(true);
        j.put("orderId", o.orderId);
        j.put("deviceId", o.deviceId);
        j.put("userId", o.userId);
        j.put("devicePriceId", o.devicePriceId);
        j.put("totalCoins", o.totalCoins);
        j.put("startedAt", o.startedAt);
        j.put("endedAt", o.endedAt);
        j.put("status", o.status);
        j.put("billingType", o.billingType);
        j.put("bitrate", o.bitrate);
        j.put("isSendNotice", false);
        return j;
    }

    private JSONArray deviceOrders(Account a) {
        JSONArray list = new JSONArray();
        for (Order o : orders.values()) {
            if (o.userId != a.userId) continue;
            bill(o, a);
            if (closed(o)) continue;
            JSONObject d = new JSONObject(true);
            d.put("name", o.deviceName);
            d.put("IP", o.ip);
            d.put("port", String.valueOf(o.port));
            d.put("deviceOrderInfo", orderJson(o));
            list.add(d);
        }
        return list;
    }

    private JSONArray renewPrices(Order o) {
        JSONArray list = new JSONArray();
        JSONObject group = group(o.groupId);
        for (Object b : group.getJSONArray("bitrates")) {
            if (((JSONObject) b).getIntValue("bitrate") != o.bitrate) continue;
            for (Object pr : ((JSONObject) b).getJSONArray("prices")) {
                JSONObject r = (JSONObject) ((JSONObject) pr).clone();
                r.put("bitrate", o.bitrate);
                list.add(r);
            }
        }
        list.sort(Comparator.comparingInt(x -> ((JSONObject) x).getIntValue("billingType")));
        return list;
    }

    private JSONObject reCharge(Account a, Order o, Map<String, String> p) {
        int num = (int) parseLong(p.get("num"));
        int billingType = (int) parseLong(p.get("billingType"));
        JSONObject price = null;
        for (Object x : renewPrices(o)) {
            JSONObject pr = (JSONObject) x;
            boolean match = p.containsKey("devicePriceId")
                    ? pr.getString("devicePriceId").equals(p.get("devicePriceId"))
                    : pr.getIntValue("billingType") == billingType;
            if (match) price = pr;
        }
        if (closed(o)) return reply(-100002, "订单已结束", false);
        if (num <= 0 || price == null || price.getIntValue("billingType") != billingType) {
            return reply(-9002, "续费方式不存在", false);
        }
        BigDecimal cost = price.getBigDecimal("priceCoins").multiply(BigDecimal.valueOf(num));
        if (a.balance.compareTo(cost) < 0) return reply(-2001, "金币不足，请先充值", false);
        bill(o, a);
        a.balance = a.balance.subtract(cost);
        o.totalCoins = o.totalCoins.add(cost);
        o.devicePriceId = price.getLongValue("devicePriceId");
        if (billingType == TIMING) {
            if (o.billingType != TIMING) {
                // The package ends now; from here the order is charged by the hour.
                o.startedAt = new Date(now());
                o.totalCoins = cost;
            }
            o.endedAt = null;
            o.unitPrice = price.getLongValue("priceCoins");
        } else {
            long from = o.endedAt != null && o.billingType != TIMING ? Math.max(o.endedAt.getTime(), now()) : now();
            o.endedAt = new Date(from + num * period(billingType));
        }
        o.billingType = billingType;
        o.status = ONGOING;
        return ok(true);
    }

    private JSONObject deviceStatus(Account a, Map<String, String> p) {
        long deviceId = parseLong(p.get("deviceId"));
        for (Order o : orders.values()) {
            if (o.deviceId == deviceId && o.userId == a.userId) {
                bill(o, a);
                return ok(o.status == ONGOING && reachable(o) ? ONLINE : OFFLINE);
            }
        }
        return reply(-100001, "设备不存在", null);
    }

    private static boolean reachable(Order o) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(o.ip, o.port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A GET to the streaming host behind the order's device; the body, or IOException. */
    private static String hostGet(Order o, String pathAndQuery) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create("http://" + o.ip + ":" + o.port + pathAndQuery).toURL().openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /** Hands a command (a PIN, a restart) to the streaming host behind the order's device. */
    private JSONObject hostCommand(Order o, String pathAndQuery) {
        if (closed(o)) return reply(-100002, "订单已结束", false);
        try {
            hostGet(o, pathAndQuery);
            return ok(true);
        } catch (IOException e) {
            return reply(-8001, "设备未响应，请稍后重试", false);
        }
    }

    // ---- hang-up countdowns ----

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** A countdown that runs out hangs up: its order is closed. */
    private void expireCountdowns() {
        long now = now();
        for (Countdown c : new ArrayList<>(countdowns.values())) {
            if (c.status.equals("ACTIVE") && c.endTime <= now) {
                c.status = "EXPIRED";
                Order o = orders.get(c.orderId);
                closeOrder(o, accounts.get(o.userId));
            }
        }
    }

    private JSONObject countdownJson(Order o, Countdown c) {
        JSONObject j = new JSONObject(true);
        j.put("orderId", o.orderId);
        j.put("deviceName", o.deviceName);
        j.put("countdownEndTime", new SimpleDateFormat(TIME_FORMAT).format(new Date(c.endTime)));
        j.put("countdownMinutes", c.minutes);
        j.put("remainingSeconds", Math.max(0, (c.endTime - now()) / 1000));
        j.put("status", c.status);
        return j;
    }

    private JSONObject activateCountdown(Order o, Map<String, String> p) {
        int minutes = (int) parseLong(p.get("countdownMinutes"));
        if (closed(o)) return reply(-100002, "订单已结束", null);
        if (minutes <= 0) return reply(-9101, "倒计时时长无效", null);
        Countdown c = new Countdown();
        c.orderId = o.orderId;
        c.minutes = minutes;
        c.endTime = now() + minutes * 60_000L;
        countdowns.put(o.orderId, c);
        return ok(countdownJson(o, c));
    }

    private JSONObject heartbeat(Order o) {
        Countdown c = countdowns.get(o.orderId);
        if (c == null) return reply(-9102, "倒计时不存在", null);
        if (c.status.equals("ACTIVE")) c.endTime = now() + c.minutes * 60_000L;
        return ok(countdownJson(o, c));
    }

    private JSONObject countdownReply(Order o) {
        Countdown c = countdowns.get(o.orderId);
        return c == null ? reply(-9102, "倒计时不存在", null) : ok(countdownJson(o, c));
    }

    private JSONObject cancelCountdown(Order o) {
        Countdown c = countdowns.get(o.orderId);
        if (c == null || !c.status.equals("ACTIVE")) return reply(-9102, "倒计时不存在", null);
        c.status = "CANCELLED";
        return ok(countdownJson(o, c));
    }

    private JSONArray activeCountdowns(Account a) {
        JSONArray list = new JSONArray();
        for (Countdown c : countdowns.values()) {
            Order o = orders.get(c.orderId);
            if (o.userId == a.userId && c.status.equals("ACTIVE")) list.add(countdownJson(o, c));
        }
        return list;
    }

    // ---- key configs ----

    /** Type 0 lists the recommended configs, 1 the shared ones, 2 the caller's own uploads. */
    private JSONObject keyboardList(Map<String, String> p, Account a) {
        int type = (int) parseLong(p.get("type"));
        String keywords = p.getOrDefault("keywords", "");
        JSONArray list = new JSONArray();
        for (JSONObject k : keyboards) {
            boolean inTab = type == 2
                    ? a != null && Long.valueOf(a.userId).equals(k.getLong("userId"))
                    : k.getIntValue("type") == type && k.getLong("userId") == null;
            if (inTab && k.getString("name").contains(keywords)) {
                JSONObject item = new JSONObject(true);
                item.put("id", k.getLong("id"));
                item.put("name", k.getString("name"));
                list.add(item);
            }
        }
        return ok(list);
    }

    private JSONObject keyboardById(Map<String, String> p) {
        long id = parseLong(p.get("id"));
        for (JSONObject k : keyboards) {
            if (k.getLongValue("id") == id) return ok(k.getString("config"));
        }
        return reply(-9201, "键位配置不存在", null);
    }

    /** An upload waits for review: it is listed among the uploader's own configs only. */
    private JSONObject uploadKeyboard(Account a, Map<String, String> p) {
        String config = p.get("keyboard");
        String name = p.get("name");
        if (config == null || config.isEmpty() || name == null || name.isEmpty()) {
            return reply(-9202, "键位配置不能为空", false);
        }
        JSONObject k = new JSONObject(true);
        k.put("id", ++nextId);
        k.put("name", name);
        k.put("type", 1);
        k.put("userId", a.userId);
        k.put("config", config);
        keyboards.add(k);
        return ok(true);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
