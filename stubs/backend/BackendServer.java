// Stand-in for the app's backend server (not available here): in-memory, JDK HttpServer on
// 127.0.0.1, answering the app's API from state built by earlier calls, and
// standing in for WeChat's OAuth server (sns/oauth2/access_token, sns/userinfo) and the SMS gateway
// (codes printed on stdout). Uploads and small H5 pages are served back by GET.
package backend;

import backend.BackendState.Claim;
import backend.BackendState.Packet;
import backend.BackendState.User;
import backend.BackendState.WxUser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Each request is parsed into one parameter map, with the query first and then the form or
 * multipart body laid over it. The token is taken from the "token" header, or else from that
 * parameter. The request is then routed while holding the lock on the shared BackendState, so
 * routes never run concurrently with each other or with the public setters, which take the same
 * lock. Sign-in routes put a fresh token into state.tokens, and every later route outside the open
 * set needs a token found there. A RuntimeException in parsing or routing becomes a JSON reply
 * with status 500.
 */
public final class BackendServer {
    private static final String WX_APPID = "YOUR_WECHAT_APP_ID";
    private static final String WX_PARTNER = "1900000000";
    private static final String WX_PAY_KEY = "stand-in-merchant-key";
    private static final int PAGE = 10;
    private static final String[][] H5 = {
            {"big_pize", "大奖"}, {"myhongbao", "我的钻石"}, {"memberinfo", "个人资料"}, {"myzhucheng", "我的主城"},
            {"online_service", "在线客服"}, {"hunt_treasure", "寻宝攻略"}, {"treasure_big_pize", "寻宝大奖"},
            {"jifen_stock_detail", "获取金钻"}, {"my_jifen_record", "金钻记录"}, {"mywallet", "我的钱包"},
            {"recom_users", "我的邀请"}, {"hb_received", "我领取的"}, {"hb_sent", "我发出的"}, {"ad", "广告"}};

    private final HttpServer http;
    private final BackendState state = new BackendState();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private BackendServer(HttpServer http) {
        this.http = http;
        http.createContext("/", this::handle);
        http.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + server.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Read-only view of the state. */
    public BackendState state() {
        return state;
    }

    /** The last SMS code sent to this phone (any event), or null. */
    public String lastSmsCode(String phone) {
        synchronized (state) {
            return state.lastSms.get(phone);
        }
    }

    /** Plays WeChat's app: signs in the WeChat user openid (created if new) and hands out a one-time code. */
    public String issueWeChatCode(String openid) {
        synchronized (state) {
            WxUser w = state.wxUsers.get(openid);
            if (w == null) {
                w = new WxUser();
                w.openid = openid;
                w.unionid = "u" + hex(12);
                w.nickname = "微信用户" + openid.substring(Math.max(0, openid.length() - 4));
                w.headimgurl = baseUrl() + image("wx_" + hex(6), openid.hashCode(), false);
                state.wxUsers.put(openid, w);
            }
            String code = hex(16);
            state.wxCodes.put(code, openid);
            return code;
        }
    }

    /** api/index/version answers this version when it is newer than the app's. */
    public void setLatestVersion(String version, String downloadUrl) {
        synchronized (state) {
            state.latestVersion = version;
            state.downloadUrl = downloadUrl;
        }
    }

    /** The start-up notice; null for none. */
    public void setNotice(String notice) {
        synchronized (state) {
            state.notice = notice;
        }
    }

    // ---- HTTP plumbing ----

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, Object[]> files = new HashMap<>();
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, params, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            String token = ex.getRequestHeaders().getFirst("token");
            if (token == null || token.isEmpty()) token = params.get("token");
            synchronized (state) {
                reply = route(path, params, files, token);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, 500, "服务器错误", null, null);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!k.isEmpty()) into.put(k, v);
            } catch (Exception ignored) {
                // a query that is no form (the myhongbao JSON) is not a parameter
            }
        }
    }

    /** Fields go to params; file parts to files as {filename, bytes}. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, Object[]> files) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headEnd + 4, next);
            String name = headerParam(head, "name");
            String filename = headerParam(head, "filename");
            if (filename != null) files.put(name, new Object[]{filename, content});
            else if (name != null) params.put(name, new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String headerParam(String head, String key) {
        for (String piece : head.split("[;\r\n]")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) return piece.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private Reply json(int status, int code, String msg, Object response, Object other) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        m.put("response", response);
        m.put("other", other);
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(m).getBytes(StandardCharsets.UTF_8));
    }

    private Reply ok(String msg, Object response) {
        return json(200, 200, msg, response, null);
    }

    private Reply refuse(String msg) {
        return json(400, 400, msg, null, null);
    }

    private Reply raw(Object o) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    // ---- routes ----

    private Reply route(String path, Map<String, String> p, Map<String, Object[]> files, String token) {
        if (path.startsWith("uploads/")) {
            byte[] bytes = state.uploads.get(path);
            if (bytes == null) return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return new Reply(200, contentType(path), bytes);
        }
        if (path.startsWith("h5/")) return page(path.substring(3));
        switch (path) {
            case "sns/oauth2/access_token": return wxAccessToken(p);
            case "sns/userinfo": return wxUserInfo(p);
            case "api/sms/send": return smsSend(p);
            case "api/sms/check": return smsCheck(p);
            case "api/user/register": return register(p);
            case "api/user/login": return login(p);
            case "api/User/third": return third(p);
            case "v1/index/forgetpwd": return forgetPwd(p);
            case "api/index/getH5url": return ok("", h5Table());
            case "api/index/version": return version(p);
            case "api/user/get_new_annoncement":
                if (state.notice == null) return refuse("");
                return ok("", Collections.singletonMap("content", state.notice));
            case "api/Category/index": return ok("", Arrays.asList(category("1", "普通钻石"), category("3", "广告钻石")));
            default:
        }
        User me = token == null ? null : state.tokens.get(token);
        boolean known = Arrays.asList("api/User/getUserInfo", "api/baina/index", "api/baina/send", "api/baina/take",
                "api/baina/get_hongbao_detail", "api/baina/check_hongbao_pwd", "api/baina/get_ad", "api/baina/getSendLog",
                "api/Userfollow/inFollow", "api/mywallet/hbg_jiazhi_shu", "api/mywallet/trend_list", "api/order/deposit_list",
                "api/comments/getlist", "api/comments/addMsg", "api/comments/isLike", "api/pay/get_weixin_prepay_id",
                "api/task/jifen_log_list", "api/task/get_jifen_stock", "api/user/alipay_accredit", "api/common/upload").contains(path);
        if (!known) return json(404, 404, "接口不存在", null, null);
        if (me == null) return json(400, 201, "登录已失效，请重新登录", null, null);
        switch (path) {
            case "api/User/getUserInfo": return ok("", state.userMap(me));
            case "api/baina/index": return nearby(me, p);
            case "api/baina/send": return send(me, p);
            case "api/baina/take": return take(me, p);
            case "api/baina/get_hongbao_detail": {
                Packet pk = state.packets.get(p.get("id"));
                return pk == null ? json(404, 404, "钻石不存在", null, null) : ok("", detail(pk, me));
            }
            case "api/baina/check_hongbao_pwd": return checkPwd(me, p);
            case "api/baina/get_ad": return ad(me);
            case "api/Userfollow/inFollow": return follow(me, p);
            case "api/baina/getSendLog": return ok("", page(me.sendLog, p));
            case "api/mywallet/hbg_jiazhi_shu": return walletRows(me, p);
            case "api/mywallet/trend_list": return ok("", page(state.trend, p));
            case "api/order/deposit_list": return ok("", new ArrayList<>());   // no withdrawals are modelled
            case "api/comments/getlist": {
                Packet pk = state.packets.get(p.get("id"));
                return pk == null ? refuse("钻石不存在") : ok("", page(pk.comments, p));
            }
            case "api/comments/addMsg": return addComment(me, p);
            case "api/comments/isLike": return like(me, p);
            case "api/pay/get_weixin_prepay_id": return prepay(me, p);
            case "api/task/jifen_log_list": return jifenList(me, p);
            case "api/task/get_jifen_stock": return jifenClaim(me, p);
            case "api/user/alipay_accredit": {
                if (isEmpty(p.get("auth_code"))) return refuse("支付宝授权失败");
                me.alipayCode = p.get("auth_code");
                return ok("支付宝绑定成功", null);
            }
            default: return upload(files.get("file"));
        }
    }

    // ---- WeChat OAuth stand-in ----

    private Reply wxAccessToken(Map<String, String> p) {
        String openid = p.get("code") == null ? null : state.wxCodes.remove(p.get("code"));
        if (openid == null) return raw(wxError(40029, "invalid code"));
        String accessToken = hex(24);
        state.wxTokens.put(accessToken, openid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("access_token", accessToken);
        // The reply announces a lifetime of 7200 seconds, but the token stored in wxTokens never
        // expires in this stub, unlike WeChat's. The refresh_token is random and is never stored,
        // so nothing here can redeem it.
        m.put("expires_in", 7200);
        m.put("refresh_token", hex(24));
        m.put("openid", openid);
        m.put("scope", "snsapi_userinfo");
        m.put("unionid", state.wxUsers.get(openid).unionid);
        return raw(m);
    }

    /**
     * The token must belong to the openid that is passed, which mirrors WeChat's 40001 on a
     * mismatch. WeChat's real userinfo reply carries further profile fields; this stub returns
     * only openid, nickname, headimgurl and unionid, and ignores any lang parameter.
     */
    private Reply wxUserInfo(Map<String, String> p) {
        String openid = p.get("access_token") == null ? null : state.wxTokens.get(p.get("access_token"));
        if (openid == null || !openid.equals(p.get("openid"))) return raw(wxError(40001, "invalid credential"));
        WxUser w = state.wxUsers.get(openid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("openid", w.openid);
        m.put("nickname", w.nickname);
        m.put("headimgurl", w.headimgurl);
        m.put("unionid", w.unionid);
        return raw(m);
    }

    private static Map<String, Object> wxError(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errcode", code);
        m.put("errmsg", msg);
        return m;
    }

    // ---- accounts ----

    private Reply smsSend(Map<String, String> p) {
        String phone = p.get("phone"), event = p.get("event");
        if (phone == null || !phone.matches("1\\d{10}")) return refuse("手机号格式不正确");
        if ("register".equals(event)) {
            if (state.usersByPhone.containsKey(phone)) return refuse("该手机号已注册");
        } else if ("resetpwd".equals(event)) {
            if (!state.usersByPhone.containsKey(phone)) return refuse("该手机号未注册");
        } else {
            return refuse("验证码类型错误");
        }
        String code = String.format("%04d", random.nextInt(10000));
        state.smsCodes.put(event + "|" + phone, code);
        state.lastSms.put(phone, code);
        System.out.println("[SMS to " + phone + "] 您的验证码是" + code + " (" + event + ")");
        return ok("验证码已发送", null);
    }

    private boolean codeMatches(Map<String, String> p, String event) {
        String code = p.containsKey("captcha") ? p.get("captcha") : p.get("code");
        return code != null && code.equals(state.smsCodes.get(event + "|" + p.get("phone")));
    }

    private Reply smsCheck(Map<String, String> p) {
        return codeMatches(p, p.get("event")) ? ok("", null) : refuse("验证码错误");
    }

    private Reply register(Map<String, String> p) {
        String phone = p.get("phone");
        if (phone == null || !phone.matches("1\\d{10}")) return refuse("手机号格式不正确");
        if (isEmpty(p.get("password"))) return refuse("请输入密码");
        if (state.usersByPhone.containsKey(phone)) return refuse("该手机号已注册");
        if (!codeMatches(p, "register")) return refuse("验证码错误");
        state.smsCodes.remove("register|" + phone);
        User u = newUser("用户" + phone.substring(7), null);
        u.phone = phone;
        u.password = p.get("password");
        state.usersByPhone.put(phone, u);
        return signedIn(u, "注册成功");
    }

    private Reply login(Map<String, String> p) {
        User u = p.get("phone") == null ? null : state.usersByPhone.get(p.get("phone"));
        if (u == null || !u.password.equals(p.get("password"))) return refuse("手机号或密码错误");
        return signedIn(u, "登录成功");
    }

    private Reply forgetPwd(Map<String, String> p) {
        User u = p.get("phone") == null ? null : state.usersByPhone.get(p.get("phone"));
        if (u == null) return refuse("该手机号未注册");
        if (isEmpty(p.get("password"))) return refuse("请输入新密码");
        if (!codeMatches(p, "resetpwd")) return refuse("验证码错误");
        state.smsCodes.remove("resetpwd|" + u.phone);
        u.password = p.get("password");
        return ok("密码修改成功", null);
    }

    private Reply third(Map<String, String> p) {
        if (!"wechat".equals(p.get("platform"))) return refuse("不支持的登录方式");
        String openid = p.get("openid");
        String tokenOwner = p.get("access_token") == null ? null : state.wxTokens.get(p.get("access_token"));
        WxUser w = openid == null ? null : state.wxUsers.get(openid);
        String unionid = p.get("unionid");
        if (tokenOwner == null || !tokenOwner.equals(openid) || (unionid != null && !unionid.equals(w.unionid))) {
            return refuse("微信授权无效，请重新登录");
        }
        User u = state.usersByOpenid.get(openid);
        if (u == null) {
            u = newUser(w.nickname, w.headimgurl);
            u.openid = openid;
            u.unionid = w.unionid;
            state.usersByOpenid.put(openid, u);
        }
        u.wxToken = p.get("access_token");
        return signedIn(u, "");
    }

    private User newUser(String nickname, String avatar) {
        User u = new User();
        u.id = String.valueOf(++state.nextId);
        u.nickname = nickname;
        u.avatar = avatar != null ? avatar : baseUrl() + image("avatar_" + u.id, u.id.hashCode(), false);
        u.qrimage = baseUrl() + image("qr_" + u.id, u.id.hashCode(), true);
        state.usersById.put(u.id, u);
        addJifen(u, 10, "register", "注册奖励");
        return u;
    }

    private Reply signedIn(User u, String msg) {
        String token = hex(16);
        state.tokens.put(token, u);
        Map<String, String> info = state.userMap(u);
        info.put("token", token);
        return ok(msg, Collections.singletonMap("userinfo", info));
    }

    // ---- settings, pages ----

    private Map<String, String> h5Table() {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < 11; i++) m.put(H5[i][0], baseUrl() + "h5/" + H5[i][0]);
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("title", "我的钻石");
        bean.put("target", "blank");
        bean.put("content", Arrays.asList(tab("我领取的", "hb_received", "1"), tab("我发出的", "hb_sent", "2")));
        m.put("myhongbao", baseUrl() + "h5/myhongbao?" + gson.toJson(bean));
        return m;
    }

    private Map<String, Object> tab(String title, String page, String type) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("title", title);
        m.put("url", baseUrl() + "h5/" + page);
        m.put("param", Collections.singletonList(Collections.singletonMap("type", type)));
        return m;
    }

    private Reply page(String name) {
        for (String[] h : H5) {
            if (h[0].equals(name)) {
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + h[1] + "</title></head><body><h1>"
                        + h[1] + "</h1></body></html>";
                return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new Reply(404, "text/html; charset=utf-8", "<html><body>404</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private Reply version(Map<String, String> p) {
        if (state.latestVersion == null || compareVersions(state.latestVersion, p.get("version")) <= 0) return ok("", null);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("version", state.latestVersion);
        m.put("downloadurl", state.downloadUrl);
        return ok("", m);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(num(x, i), num(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long num(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> category(String id, String name) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        return m;
    }

    // ---- packets ----

    private Reply nearby(User me, Map<String, String> p) {
        double lat, lng;
        try {
            lat = Double.parseDouble(p.get("lat"));
            lng = Double.parseDouble(p.get("lng"));
        } catch (RuntimeException e) {
            return refuse("定位信息无效");
        }
        List<Map<String, String>> normal = new ArrayList<>(), encrypt = new ArrayList<>();
        for (Packet pk : state.packets.values()) {
            if (pk.leftCount == 0 || pk.claims.containsKey(me.id)) continue;
            if (metres(lat, lng, pk.lat, pk.lng) > Double.parseDouble(me.distance)) continue;
            Map<String, String> m = new LinkedHashMap<>();
            m.put("id", pk.id);
            m.put("lat", pk.lat + "");
            m.put("lng", pk.lng + "");
            m.put("isencrypt", pk.password == null ? "0" : "1");
            m.put("nickname", pk.sender.nickname);
            m.put("avatar", pk.sender.avatar);
            m.put("title", pk.title);
            (pk.password == null ? normal : encrypt).add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("normal", normal);
        m.put("encrypt", encrypt);
        Map<String, String> lord = cityLord(p.get("area_code"));
        if (lord != null) m.put("cinfo", lord);
        return ok("", m);
    }

    /** The area's lord: the user who sent the largest total in packets with that area code, or null. */
    private Map<String, String> cityLord(String area) {
        if (isEmpty(area)) return null;
        Map<User, Long> totals = new HashMap<>();
        Map<User, String> places = new HashMap<>();
        User lord = null;
        for (Packet pk : state.packets.values()) {
            if (!area.equals(pk.areaCode)) continue;
            long total = totals.merge(pk.sender, pk.amount, Long::sum);
            if (!pk.address.isEmpty()) places.put(pk.sender, pk.address);
            if (lord == null || total > totals.get(lord)) lord = pk.sender;
        }
        if (lord == null) return null;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("avatar", lord.avatar);
        m.put("nickname", lord.nickname);
        m.put("areaname", places.containsKey(lord) ? places.get(lord) : area);
        m.put("url", baseUrl() + "h5/myzhucheng?area_code=" + area);
        return m;
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Reply send(User me, Map<String, String> p) {
        if (isEmpty(p.get("title"))) return refuse("请填写描述");
        long amount;
        int count;
        try {
            amount = new BigDecimal(p.get("amount")).movePointRight(2).longValueExact();
            count = Integer.parseInt(p.get("count"));
        } catch (RuntimeException e) {
            return refuse("请输入正确的金额和数量");
        }
        if (amount <= 0 || count <= 0) return refuse("请输入正确的金额和数量");
        if (amount < count) return refuse("每个钻石金额不能少于0.01元");
        String pwd = p.get("password");
        if (pwd != null && !pwd.matches("\\d{4}")) return refuse("密码须为4位数字");
        double lat, lng;
        try {
            lat = Double.parseDouble(p.get("lat"));
            lng = Double.parseDouble(p.get("lng"));
        } catch (RuntimeException e) {
            return refuse("请选择位置");
        }
        if (lat == 0 && lng == 0) return refuse("请选择位置");
        Packet pk = new Packet();
        pk.id = String.valueOf(100 + state.packets.size() + 1);
        pk.ordersn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + pk.id;
        pk.sender = me;
        pk.title = p.get("title");
        pk.images = p.get("image") == null ? "" : p.get("image");
        pk.address = p.get("address") == null ? "" : p.get("address");
        pk.areaCode = p.get("area_code");
        pk.typeid = isEmpty(p.get("typeid")) ? "1" : p.get("typeid");
        pk.range = isEmpty(p.get("range")) ? "1" : p.get("range");
        pk.password = pwd;
        pk.lat = lat;
        pk.lng = lng;
        pk.amount = pk.left = amount;
        pk.count = pk.leftCount = count;
        state.packets.put(pk.id, pk);
        me.sent += amount;
        Map<String, String> log = new LinkedHashMap<>();
        log.put("id", pk.id);
        log.put("createtime", now());
        log.put("title", pk.title);
        log.put("amount", BackendState.money(amount));
        log.put("count", count + "");
        me.sendLog.add(log);
        if (amount >= 100) addJifen(me, (int) (amount / 100), "send", "发宝藏分红");
        Map<String, String> order = new LinkedHashMap<>();
        order.put("ordersn", pk.ordersn);
        order.put("ordername", pk.title);
        order.put("totalprice", BackendState.money(amount));
        return ok("", order);
    }

    private Reply checkPwd(User me, Map<String, String> p) {
        Packet pk = state.packets.get(p.get("id"));
        if (pk == null) return refuse("钻石不存在");
        if (pk.password != null && !pk.password.equals(p.get("password"))) return refuse("密码错误");
        pk.passed.add(me.id);
        return ok("", null);
    }

    private Reply take(User me, Map<String, String> p) {
        Packet pk = state.packets.get(p.get("id"));
        if (pk == null) return refuse("钻石不存在");
        if (pk.claims.containsKey(me.id)) return ok("", detail(pk, me));
        if (pk.password != null && !pk.passed.contains(me.id)) return refuse("请先输入钻石密码");
        if (pk.leftCount == 0) return refuse("钻石已被领完");
        long share = pk.left;
        if (pk.leftCount > 1) {
            long bound = Math.min(2 * pk.left / pk.leftCount, pk.left - (pk.leftCount - 1));
            share = 1 + (long) (random.nextDouble() * (bound - 1));
        }
        Claim c = new Claim();
        c.cents = share;
        c.stocks = 1;
        pk.claims.put(me.id, c);
        pk.left -= share;
        pk.leftCount--;
        me.balance += share;
        me.stocks += c.stocks;
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("createtime", now());
        rec.put("description", "领取" + pk.sender.nickname + "的钻石");
        rec.put("amounts", "+" + BackendState.money(share));
        rec.put("amount", "+" + c.stocks);
        rec.put("paytype", "3");
        me.wallet.add(rec);
        state.claimedTotal += share;
        state.stocksTotal += c.stocks;
        Map<String, String> price = new LinkedHashMap<>();
        price.put("createtime", now());
        price.put("stocks_price", BackendState.money(state.claimedTotal / state.stocksTotal));
        state.trend.add(price);
        return ok("", detail(pk, me));
    }

    private Map<String, Object> detail(Packet pk, User me) {
        Claim c = pk.claims.get(me.id);
        List<String> receives = new ArrayList<>(), images = new ArrayList<>();
        for (String uid : pk.claims.keySet()) receives.add(state.usersById.get(uid).avatar);
        for (String img : pk.images.split(",")) {
            if (!img.trim().isEmpty()) images.add(img.startsWith("http") ? img.trim() : baseUrl() + img.trim());
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", pk.id);
        m.put("avatar", pk.sender.avatar);
        m.put("nickname", pk.sender.nickname);
        m.put("kindname", "0".equals(pk.range) ? "全区" : "3".equals(pk.range) ? "1公里内" : "全市");
        m.put("myamount", BackendState.money(c == null ? 0 : c.cents));
        m.put("stocks", c == null ? "0" : c.stocks + "");
        m.put("getcount", pk.claims.size() + "");
        m.put("receives", receives);
        m.put("typeid", pk.typeid);
        m.put("title", pk.title);
        m.put("images", images);
        Set<String> liked = state.likes.get(pk.id + "|1|1");
        m.put("iszan", liked != null && liked.contains(me.id) ? "1" : "0");
        return m;
    }

    /** Ads are the ad packets (typeid 3), shown in turn to each user. */
    private Reply ad(User me) {
        List<Packet> ads = new ArrayList<>();
        for (Packet pk : state.packets.values()) if ("3".equals(pk.typeid)) ads.add(pk);
        if (ads.isEmpty()) return ok("", null);
        Packet pk = ads.get(me.adCursor++ % ads.size());
        String first = pk.images.split(",")[0].trim();
        Map<String, String> info = new LinkedHashMap<>();
        info.put("image", first.isEmpty() ? pk.sender.avatar : first.startsWith("http") ? first : baseUrl() + first);
        info.put("title", pk.title);
        info.put("descrip", pk.address);
        info.put("androidurl", baseUrl() + "h5/ad?id=" + pk.id);
        return ok("", Collections.singletonMap("info", info));
    }

    private Reply follow(User me, Map<String, String> p) {
        Packet pk = state.packets.get(p.get("id"));
        if (pk == null) return refuse("钻石不存在");
        boolean now = !me.follows.remove(pk.sender.id);
        if (now) me.follows.add(pk.sender.id);
        return ok(now ? "关注成功" : "已取消关注", Collections.singletonMap("isfollow", now ? "1" : "0"));
    }

    private Reply addComment(User me, Map<String, String> p) {
        Packet pk = state.packets.get(p.get("id"));
        if (pk == null) return refuse("钻石不存在");
        String content = p.get("content") == null ? "" : p.get("content").trim();
        if (content.isEmpty()) return refuse("请输入评论内容");
        Map<String, String> m = new LinkedHashMap<>();
        m.put("avatar", me.avatar);
        m.put("nickname", me.nickname);
        m.put("content", content);
        m.put("adddate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        pk.comments.add(m);
        return ok("评论成功", null);
    }

    private Reply like(User me, Map<String, String> p) {
        Packet pk = state.packets.get(p.get("id"));
        if (pk == null) return refuse("钻石不存在");
        String type = isEmpty(p.get("type")) ? "1" : p.get("type"), kind = isEmpty(p.get("kind")) ? "1" : p.get("kind");
        String key = pk.id + "|" + type + "|" + kind;
        Set<String> users = state.likes.get(key);
        if (users == null) state.likes.put(key, users = new HashSet<>());
        boolean now = !users.remove(me.id);
        if (now) users.add(me.id);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("iszan", now ? "1" : "0");
        m.put("zans", users.size() + "");
        return ok("", m);
    }

    // ---- wallet, points, pay ----

    private Reply walletRows(User me, Map<String, String> p) {
        List<Map<String, String>> rows = me.wallet;
        String paytype = p.get("paytype");
        if ("1".equals(p.get("isamount")) && !isEmpty(paytype) && !"-1".equals(paytype)) {
            rows = new ArrayList<>();
            for (Map<String, String> r : me.wallet) if (paytype.equals(r.get("paytype"))) rows.add(r);
        }
        return ok("", page(rows, p));
    }

    private void addJifen(User u, int nums, String type, String title) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", u.id + "-" + (u.jifenLog.size() + 1));
        m.put("createtime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        m.put("nums", nums + "");
        m.put("status", "0");
        m.put("type", type);
        m.put("title", title);
        u.jifenLog.add(m);
    }

    private Reply jifenList(User me, Map<String, String> p) {
        List<Map<String, String>> rows = page(me.jifenLog, p);
        int requested = pageNumber(p);
        String next = String.valueOf(rows.isEmpty() ? requested : requested + 1);
        return json(200, 200, "", rows, Collections.singletonMap("page", next));
    }

    private Reply jifenClaim(User me, Map<String, String> p) {
        for (Map<String, String> r : me.jifenLog) {
            if (!r.get("id").equals(p.get("id"))) continue;
            if (!"0".equals(r.get("status"))) return refuse("已领取");
            r.put("status", "1");
            int nums = Integer.parseInt(r.get("nums"));
            me.jifen += nums;
            if ("register".equals(r.get("type"))) me.registerJifen += nums;
            return ok("领取成功", null);
        }
        return refuse("记录不存在");
    }

    /**
     * The prepayid is made up locally rather than obtained from WeChat Pay's unified order, so
     * WeChat's own payment SDK would reject this order. Only the ordersn of a packet sent by the
     * same signed-in user is accepted.
     */
    private Reply prepay(User me, Map<String, String> p) {
        Packet order = null;
        for (Packet pk : state.packets.values()) if (pk.ordersn.equals(p.get("ordersn")) && pk.sender == me) order = pk;
        if (order == null) return refuse("订单不存在");
        Map<String, String> m = new LinkedHashMap<>();
        m.put("appid", WX_APPID);
        m.put("noncestr", hex(16));
        m.put("package", "Sign=WXPay");
        m.put("partnerid", WX_PARTNER);
        m.put("prepayid", "wx" + new SimpleDateFormat("ddHHmmss").format(new Date()) + hex(10));
        m.put("timestamp", now());
        StringBuilder sign = new StringBuilder();
        // The fields are signed in map insertion order. That order (appid, noncestr, package,
        // partnerid, prepayid, timestamp) is already ascending by key, as WeChat Pay's MD5 signing
        // requires. The fixed WX_PAY_KEY appended after "key=" is not a merchant key that WeChat
        // knows, so the signature only matches a client that uses the same key.
        for (Map.Entry<String, String> e : m.entrySet()) sign.append(e.getKey()).append('=').append(e.getValue()).append('&');
        m.put("sign", md5(sign + "key=" + WX_PAY_KEY).toUpperCase());
        return ok("", m);
    }

    // ---- uploads ----

    private Reply upload(Object[] file) {
        if (file == null) return refuse("请选择文件");
        String name = (String) file[0];
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase().replaceAll("[^a-z0-9]", "");
        if (!name.contains(".")) ext = "";
        String path = "uploads/" + hex(12) + "." + (ext.isEmpty() ? "jpg" : ext);
        state.uploads.put(path, (byte[]) file[1]);
        return ok("", Collections.singletonMap("url", path));
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    /** Stores a generated 64x64 grey PNG (a block pattern when pattern is set) and returns its path. */
    private String image(String name, long seed, boolean pattern) {
        Random r = new Random(seed);
        int level = 64 + r.nextInt(160);
        boolean[] cells = new boolean[64];
        for (int i = 0; i < 64; i++) cells[i] = r.nextBoolean();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 64; y++) {
            raw.write(0);
            for (int x = 0; x < 64; x++) raw.write(pattern ? (cells[(y / 8) * 8 + x / 8] ? 0 : 255) : level);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[16384];
        byte[] idat = Arrays.copyOf(buf, deflater.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(0x89);
        png.write("PNG\r\n\u001a\n".getBytes(StandardCharsets.ISO_8859_1), 0, 7);
        chunk(png, "IHDR", new byte[]{0, 0, 0, 64, 0, 0, 0, 64, 8, 0, 0, 0, 0});
        chunk(png, "IDAT", idat);
        chunk(png, "IEND", new byte[0]);
        String path = "uploads/" + name + ".png";
        state.uploads.put(path, png.toByteArray());
        return path;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ---- helpers ----

    /** Page of 10 (1-based "page" field), newest first. */
    private static List<Map<String, String>> page(List<Map<String, String>> rows, Map<String, String> p) {
        List<Map<String, String>> reversed = new ArrayList<>(rows);
        Collections.reverse(reversed);
        int from = (pageNumber(p) - 1) * PAGE;
        if (from >= reversed.size()) return new ArrayList<>();
        return new ArrayList<>(reversed.subList(from, Math.min(from + PAGE, reversed.size())));
    }

    private static int pageNumber(Map<String, String> p) {
        try {
            return Math.max(1, Integer.parseInt(p.get("page")));
        } catch (RuntimeException e) {
            return 1;
        }
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder out = new StringBuilder();
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            for (byte x : digest) out.append(String.format("%02x", x));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
