// Stand-in for the app's backend server (not available here): in-memory state of the stand-in
// (users, tokens, SMS codes, WeChat identities, packets with claims, comments, likes, follows,
// points and wallet records, uploads, settings). Tests may read it through the public methods.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BackendState {

    static final class User {
        String id, phone, password, openid, unionid, wxToken, nickname, avatar, qrimage, alipayCode;
        String distance = "2000";
        long balance, sent;              // cents
        int stocks, jifen, registerJifen, adCursor;
        final Set<String> follows = new HashSet<>();
        final List<Map<String, String>> wallet = new ArrayList<>();   // newest last
        final List<Map<String, String>> jifenLog = new ArrayList<>();
        final List<Map<String, String>> sendLog = new ArrayList<>();
    }

    static final class WxUser {
        String openid, unionid, nickname, headimgurl;
    }

    static final class Claim {
        long cents;
        int stocks;
    }

    static final class Packet {
        String id, ordersn, title, images, address, areaCode, typeid, range, password;
        User sender;
        double lat, lng;
        long amount, left;               // cents
        int count, leftCount;
        final Map<String, Claim> claims = new LinkedHashMap<>();   // by user id, in claim order
        final Set<String> passed = new HashSet<>();                // user ids that passed the password
        final List<Map<String, String>> comments = new ArrayList<>();
    }

    final Map<String, User> usersById = new LinkedHashMap<>();
    final Map<String, User> usersByPhone = new HashMap<>();
    final Map<String, User> usersByOpenid = new HashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();      // event|phone -> unused code
    final Map<String, String> lastSms = new HashMap<>();       // phone -> last code sent
    final Map<String, WxUser> wxUsers = new HashMap<>();       // openid -> WeChat identity
    final Map<String, String> wxCodes = new HashMap<>();       // authorization code -> openid
    final Map<String, String> wxTokens = new HashMap<>();      // WeChat access_token -> openid
    final Map<String, Packet> packets = new LinkedHashMap<>();
    final Map<String, Set<String>> likes = new HashMap<>();    // packet|type|kind -> user ids
    final List<Map<String, String>> trend = new ArrayList<>(); // diamond price history
    final Map<String, byte[]> uploads = new HashMap<>();       // "uploads/<name>" -> bytes
    long claimedTotal;
    int stocksTotal, nextId = 10000;
    String notice, latestVersion, downloadUrl;

    /** Flat user object as api/User/getUserInfo answers it, or null. */
    public synchronized Map<String, String> user(String phoneOrOpenid) {
        User u = usersByPhone.containsKey(phoneOrOpenid) ? usersByPhone.get(phoneOrOpenid) : usersByOpenid.get(phoneOrOpenid);
        return u == null ? null : userMap(u);
    }

    /** A packet's state (amounts in yuan), or null: id, sender, title, amount, left, count, leftcount, password, lat, lng, typeid, claimers. */
    public synchronized Map<String, String> packet(String id) {
        Packet p = packets.get(id);
        if (p == null) return null;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", p.id);
        m.put("sender", p.sender.id);
        m.put("title", p.title);
        m.put("amount", money(p.amount));
        m.put("left", money(p.left));
        m.put("count", p.count + "");
        m.put("leftcount", p.leftCount + "");
        m.put("password", p.password == null ? "" : p.password);
        m.put("lat", p.lat + "");
        m.put("lng", p.lng + "");
        m.put("typeid", p.typeid);
        m.put("claimers", String.join(",", p.claims.keySet()));
        return m;
    }

    /** Ids of all packets, in the order they were sent. */
    public synchronized List<String> packetIds() {
        return new ArrayList<>(packets.keySet());
    }

    /** Whether the user with id follows the user with id target. */
    public synchronized boolean follows(String userId, String target) {
        User u = usersById.get(userId);
        return u != null && u.follows.contains(target);
    }

    Map<String, String> userMap(User u) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("nickname", u.nickname);
        m.put("avatar", u.avatar);
        m.put("qrimage", u.qrimage);
        m.put("distance", u.distance);
        m.put("total_amount", money(u.balance));
        m.put("total_stocks", u.stocks + "");
        m.put("send_amount", money(u.sent));
        m.put("alipay_accredit", u.alipayCode == null ? "0" : "1");
        m.put("jifen", u.jifen + "");
        m.put("recom_jifen", "0");
        m.put("buy_castellan_jifen", "0");
        m.put("register_jifen", u.registerJifen + "");
        if (u.openid != null) {
            m.put("access_token", u.wxToken);
            m.put("openid", u.openid);
            m.put("unionid", u.unionid);
        }
        return m;
    }

    static String money(long cents) {
        return (cents < 0 ? "-" : "") + Math.abs(cents) / 100 + "." + String.format("%02d", Math.abs(cents) % 100);
    }
}
