// Stand-in for the market's servers, used by the tests and the start command: users and points
// (/api.php?op=az_user, op=synlogin, op=user_box) and gift packs (/api.php?op=libao), kept in memory.
package stub.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import static stub.server.MarketServer.list;
import static stub.server.MarketServer.n;
import static stub.server.MarketServer.num;
import static stub.server.MarketServer.obj;
import static stub.server.MarketServer.page;
import static stub.server.MarketServer.s;
import static stub.server.MarketServer.str;

/**
 * Users, sign-in, coins, exchanges and gift packs. Every request naming a uid must carry
 * secretkey = md5(md5(username + uid + encrypt)) in hex, as the app's Md5Factory computes it.
 */
final class Accounts {
    private static final int SIGN_COIN = 10; // the rule the app shows (R.string.point_exchange)
    private static final int SIGN_WEEK_BONUS = 10;
    private static final int NEWBIE_COIN = 20;
    private static final int DOWNLOAD_COIN = 2;
    private static final int DOWNLOAD_COIN_PER_DAY = 5;

    private static final class User {
        int uid;
        int point;
        String username, password, nickname, email, mobile, sex, signature, encrypt, avatar = "";
        long lastdate = now();
        String signDate = "", coinDate = "";
        int signCount, coinsToday;
        boolean newbieCoins;
        final List<Map<String, Object>> claims = new ArrayList<>(); // newest first
        final List<Map<String, Object>> exchanges = new ArrayList<>();
    }

    private static final class Pack {
        JsonObject d;
        long start, end;
        int total;
        final List<String> handed = new ArrayList<>();
    }

    private final Catalog catalog;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Long, Pack> packs = new LinkedHashMap<>();
    private final List<JsonObject> exchange;
    private final Map<Long, Integer> exchangeLeft = new HashMap<>();
    private final Map<Long, List<Map<String, Object>>> packComments = new HashMap<>();
    private final Map<String, String> phoneCodes = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final Random random = new Random();
    private int nextUid = 1;
    private int nextId = 1;

    Accounts(JsonObject root, Catalog catalog) {
        this.catalog = catalog;
        long day = 86400;
        for (JsonObject d : list(root, "packs")) {
            Pack k = new Pack();
            k.d = d;
            k.start = now() + n(d, "start") * day;
            k.end = now() + n(d, "end") * day;
            k.total = (int) n(d, "total");
            packs.put(n(d, "id"), k);
        }
        for (JsonObject d : list(root, "users")) {
            User u = new User();
            u.uid = (int) n(d, "uid");
            u.username = s(d, "username");
            u.password = s(d, "password");
            u.nickname = s(d, "nickname");
            u.email = s(d, "email");
            u.mobile = s(d, "mobile");
            u.sex = s(d, "sex");
            u.signature = s(d, "signature");
            u.encrypt = s(d, "encrypt");
            u.point = (int) n(d, "point");
            users.put(u.uid, u);
            nextUid = Math.max(nextUid, u.uid + 1);
            for (JsonObject c : d.has("libao") ? list(d, "libao") : new ArrayList<JsonObject>()) {
                Pack k = packs.get(n(c, "id"));
                k.handed.add(s(c, "code"));
                u.claims.add(obj("pack", n(c, "id"), "code", s(c, "code"), "time", now()));
            }
        }
        exchange = list(root, "exchange");
        for (JsonObject e : exchange) {
            exchangeLeft.put(n(e, "id"), Integer.parseInt(s(e, "last")));
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        for (JsonObject c : list(root, "giftcomments")) {
            long time;
            try {
                time = f.parse(s(c, "date")).getTime() / 1000;
            } catch (ParseException e) {
                time = now();
            }
            addPackComment(n(c, "libao"), s(c, "username"), s(c, "content"), time);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    byte[] avatar(String name) {
        return avatars.get(name);
    }

    // ---------------------------------------------------------------- /api.php?op=az_user

    Object azUser(Map<String, String> p, Map<String, byte[]> uploads) {
        String act = str(p, "act");
        switch (act) {
            case "login":
                return login(p);
            case "register":
                return register(p);
            case "forget_password": {
                String email = str(p, "email");
                for (User u : users.values()) {
                    if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) {
                        // No mail is sent here: a registered address only gets the success answer
                        // back, unlike the market's server, which mails the recovery message this
                        // text announces.
                        return obj("status", 1, "mesage", "密码找回邮件已发送成功，请进入邮件查看！");
                    }
                }
                return obj("status", 0, "mesage", "该邮箱未注册");
            }
            case "sjpositiondata":
                return coinApps();
            case "qqcoinchange":
                return exchangeList();
            case "feedback": { // FeedbackActivity: content and an optional contact, no login needed
                String content = str(p, "content").trim();
                if (content.isEmpty()) {
                    return obj("status", 0, "mesage", "反馈内容不能为空");
                }
                feedback.add(obj("content", content, "contact", str(p, "contact"), "time", now()));
                return obj("status", 1, "mesage", "感谢您的反馈，我们会尽快处理！");
            }
            default:
                break;
        }
        User u = users.get(num(p, "uid", -1));
        if (u == null) {
            return obj("status", 0, "mesage", act.isEmpty() ? "未知操作" : "用户不存在，请重新登录");
        }
        if (!keyOk(u, p)) {
            return obj("status", 0, "mesage", "校验码错误");
        }
        String today = LocalDate.now().toString();
        switch (act) {
            case "sign": {
                if (today.equals(u.signDate)) {
                    return obj("status", 0, "mesage", "亲，您今天已经签到过了", "num", String.valueOf(u.signCount));
                }
                u.signCount = LocalDate.now().minusDays(1).toString().equals(u.signDate) ? u.signCount + 1 : 1;
                u.signDate = today;
                int coin = SIGN_COIN + (u.signCount % 7 == 0 ? SIGN_WEEK_BONUS : 0);
                u.point += coin;
                return obj("status", 1, "mesage", "签到成功", "num", String.valueOf(u.signCount), "coin", String.valueOf(coin),
                        "point", String.valueOf(u.point));
            }
            case "issign":
                return today.equals(u.signDate) ? obj("status", "1", "signnum", String.valueOf(u.signCount))
                        : obj("status", "0", "signnum", String.valueOf(u.signCount));
            case "iscoin":
                return obj("status", u.newbieCoins ? "1" : "0");
            case "regeditcoin":
                if (u.newbieCoins) {
                    return obj("status", "0", "mesage", "新手金币已经领取过了");
                }
                u.newbieCoins = true;
                u.point += NEWBIE_COIN;
                return obj("status", "1", "mesage", "领取成功", "coin", String.valueOf(NEWBIE_COIN));
            case "downaddcoin":
                if (!today.equals(u.coinDate)) {
                    u.coinDate = today;
                    u.coinsToday = 0;
                }
                if (u.coinsToday >= DOWNLOAD_COIN_PER_DAY) {
                    return obj("status", 0, "mesage", "今日金币任务已达上限");
                }
                u.coinsToday++;
                u.point += DOWNLOAD_COIN;
                return obj("status", 1, "mesage", "添加成功！", "coin", String.valueOf(DOWNLOAD_COIN));
            case "account_manage_password":
                if (!u.password.equals(str(p, "password"))) {
                    return obj("status", 0, "mesage", "原密码错误");
                }
                if (str(p, "newpassword").length() < 6) {
                    return obj("status", 0, "mesage", "新密码长度不能少于6位");
                }
                u.password = str(p, "newpassword");
                return obj("status", 1, "mesage", "密码修改成功");
            case "account_manage_info":
                if (p.containsKey("nickname")) {
                    u.nickname = str(p, "nickname");
                }
                if (p.containsKey("sex")) {
                    u.sex = str(p, "sex");
                }
                if (p.containsKey("signature")) {
                    u.signature = str(p, "signature");
                }
                if (p.containsKey("mobile")) {
                    u.mobile = str(p, "mobile");
                }
                if (p.containsKey("email")) {
                    u.email = str(p, "email");
                }
                return obj("status", 1, "mesage", "信息修改成功！", "userinfo", userinfo(u));
            case "getavatarupload": {
                byte[] image = uploads.isEmpty() ? null : uploads.containsKey("avatardata") ? uploads.get("avatardata")
                        : uploads.values().iterator().next();
                if (image == null || image.length == 0) {
                    return obj("status", 0, "mesage", "没有收到头像文件");
                }
                avatars.put(u.uid + ".jpg", image);
                u.avatar = "http://img.market.example/files/avatar/" + u.uid + ".jpg?v=" + (nextId++);
                return obj("status", 1, "return", u.avatar);
            }
            case "giftlist":
                return obj("status", 1, "data", u.exchanges);
            case "getgift":
                return getGift(u, p);
            default:
                return obj("status", 0, "mesage", "未知操作");
        }
    }

    private static boolean keyOk(User u, Map<String, String> p) {
        return md5(md5(u.username + u.uid + u.encrypt)).equalsIgnoreCase(str(p, "secretkey"));
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> userinfo(User u) {
        return obj("uid", u.uid, "phpssouid", String.valueOf(u.uid), "username", u.username, "password", u.password,
                "nickname", u.nickname, "email", u.email, "point", String.valueOf(u.point), "mobile", u.mobile,
                "lastdate", String.valueOf(u.lastdate), "ucuserid", u.avatar, "signature", u.signature,
                "encrypt", u.encrypt, "sex", u.sex);
    }

    private User find(String account) {
        for (User u : users.values()) {
            if (!account.isEmpty() && (u.username.equals(account) || u.email.equalsIgnoreCase(account)
                    || u.mobile.equals(account))) {
                return u;
            }
        }
        return null;
    }

    /** Login by user name (or e-mail / mobile). Success: mesage "用户登陆成功！" and userinfo. */
    private Object login(Map<String, String> p) {
        User u = find(str(p, "username"));
        if (u == null) {
            return obj("status", 0, "mesage", "用户不存在");
        }
        if (!u.password.equals(p.get("password"))) {
            return obj("status", 0, "mesage", "密码错误");
        }
        Map<String, Object> answer = obj("status", 1, "mesage", "用户登陆成功！", "userinfo", userinfo(u));
        u.lastdate = now();
        return answer;
    }

    private Object register(Map<String, String> p) {
        String name = str(p, "username");
        String password = p.containsKey("password") ? p.get("password") : "";
        String email = str(p, "email");
        if (name.length() < 2 || name.length() > 20) {
            return obj("status", 0, "mesage", "用户名长度应为2-20个字符");
        }
        if (password.length() < 6) {
            return obj("status", 0, "mesage", "密码长度不能少于6位");
        }
        if (find(name) != null) {
            return obj("status", 0, "mesage", "用户名已存在");
        }
        if (!email.isEmpty() && find(email) != null) {
            return obj("status", 0, "mesage", "邮箱已被注册");
        }
        User u = newUser(name, password, str(p, "nickname"), email, "");
        String syn = "http://www.market.example/api.php?op=synlogin&uid=" + u.uid + "&secretkey="
                + md5(md5(u.username + u.uid + u.encrypt)) + "&site=";
        return obj("status", 1, "mesage", "用户注册成功！", "uid", u.uid, "bbs", syn + "bbs", "9669", syn + "9669",
                "userinfo", userinfo(u));
    }

    /**
     * op=synlogin: the sign-on links the register answer hands out ("bbs", "9669"). Opening one with the
     * user's secretkey logs that user in on the site named, answering as act=login does.
     */
    Object synlogin(Map<String, String> p) {
        User u = users.get(num(p, "uid", -1));
        if (u == null) {
            return obj("status", 0, "mesage", "用户不存在");
        }
        if (!keyOk(u, p)) {
            return obj("status", 0, "mesage", "校验码错误");
        }
        u.lastdate = now();
        return obj("status", 1, "mesage", "用户登陆成功！", "site", str(p, "site"), "userinfo", userinfo(u));
    }

    private User newUser(String name, String password, String nickname, String email, String mobile) {
        User u = new User();
        u.uid = nextUid++;
        u.username = name;
        u.password = password;
        u.nickname = nickname.isEmpty() ? name : nickname;
        u.email = email;
        u.mobile = mobile;
        u.sex = "";
        u.signature = "";
        u.encrypt = Integer.toHexString(0x100000 + random.nextInt(0xefffff));
        users.put(u.uid, u);
        return u;
    }

    /** The "download to earn coins" apps: catalogue apps with a "leve". */
    private Object coinApps() {
        List<Object> data = new ArrayList<>();
        for (JsonObject a : catalog.apps()) {
            if (!s(a, "leve").isEmpty()) {
                data.add(obj("id", String.valueOf(n(a, "id")), "icon", s(a, "thumb"), "title", s(a, "title"),
                        "filesize", s(a, "size").replace("M", ""), "description", s(a, "description"),
                        "downfile", s(a, "apk"), "leve", s(a, "leve"), "stars", String.valueOf(a.get("rate").getAsDouble()),
                        "downnum", String.valueOf(n(a, "hotcount")), "package", s(a, "package")));
            }
        }
        return obj("status", 1, "data", data);
    }

    private Object exchangeList() {
        List<Object> data = new ArrayList<>();
        for (JsonObject e : exchange) {
            data.add(obj("id", n(e, "id"), "title", s(e, "title"), "endtime", String.valueOf(now() + n(e, "end") * 86400),
                    "coinnum", s(e, "coinnum"), "daytotal", s(e, "daytotal"),
                    "last", String.valueOf(exchangeLeft.get(n(e, "id"))), "thumb", s(e, "thumb"), "type", s(e, "type")));
        }
        return obj("status", 1, "data", data);
    }

    /** Exchange coins for a prize (matched by title, price from the catalogue); success "申请兑换成功，等待审核!". */
    private Object getGift(User u, Map<String, String> p) {
        JsonObject prize = null;
        for (JsonObject e : exchange) {
            if (s(e, "title").equals(str(p, "gift"))) {
                prize = e;
            }
        }
        int price = prize != null ? Integer.parseInt(s(prize, "coinnum")) : num(p, "coin", 0);
        if (price <= 0) {
            return obj("status", 0, "mesage", "兑换商品不存在");
        }
        if (u.point < price) {
            return obj("status", 0, "mesage", "积分不够");
        }
        if (prize != null && exchangeLeft.get(n(prize, "id")) <= 0) {
            return obj("status", 0, "mesage", "今日已兑换完");
        }
        if (prize != null) {
            exchangeLeft.merge(n(prize, "id"), -1, Integer::sum);
        }
        u.point -= price;
        u.exchanges.add(0, obj("id", String.valueOf(nextId++), "uid", String.valueOf(u.uid), "coin", String.valueOf(price),
                "gift", str(p, "gift"), "replay", "审核中", "thumb", prize != null ? s(prize, "thumb") : str(p, "thumb"),
                "time", String.valueOf(now()), "qq", str(p, "qq"), "email", str(p, "email"), "mobile", str(p, "mobile")));
        return obj("status", 1, "mesage", "申请兑换成功，等待审核!", "point", String.valueOf(u.point));
    }

    // ---------------------------------------------------------------- /api.php?op=user_box (phone accounts)

    Object userBox(Map<String, String> p) {
        String phone = str(p, "phone");
        User owner = find(phone);
        switch (str(p, "act")) {
            case "create_code": {
                if (!phone.matches("^(1[34578][0-9])\\d{8}$")) {
                    return obj("status", 0, "mesage", "手机号码格式不正确");
                }
                boolean reset = num(p, "code_type", 0) == 1;
                if (!reset && owner != null) {
                    return obj("status", 0, "mesage", "该手机号已注册");
                }
                if (reset && owner == null) {
                    return obj("status", 0, "mesage", "该手机号未注册");
                }
                // a code not used yet is sent again, as an SMS gateway does for a repeated request
                String code = phoneCodes.getOrDefault(phone, String.valueOf(100000 + random.nextInt(900000)));
                phoneCodes.put(phone, code);
                return obj("status", 1, "mesage", "验证码已发送", "phone_code", code); // the code itself is for tests
            }
            case "register": {
                if (!phoneCodeOk(p)) {
                    return obj("status", 0, "mesage", "验证码错误");
                }
                String password = str(p, "password");
                if (password.length() < 6 || p.containsKey("password2") && !password.equals(str(p, "password2"))) {
                    return obj("status", 0, "mesage", "两次密码不一致或长度不足6位");
                }
                String name = str(p, "username").isEmpty() ? phone : str(p, "username");
                if (owner != null || find(name) != null) {
                    return obj("status", 0, "mesage", "该手机号已注册");
                }
                phoneCodes.remove(phone);
                return obj("status", 1, "mesage", "注册成功", "userinfo", userinfo(newUser(name, password, "", "", phone)));
            }
            case "forget_password": {
                if (owner == null) {
                    return obj("status", 0, "mesage", "该手机号未注册");
                }
                if (!phoneCodeOk(p)) {
                    return obj("status", 0, "mesage", "验证码错误");
                }
                if (str(p, "new_pwd").length() < 6) {
                    return obj("status", 0, "mesage", "密码应为6-20位");
                }
                owner.password = str(p, "new_pwd");
                phoneCodes.remove(phone);
                return obj("status", 1, "mesage", "密码重置成功");
            }
            default:
                return obj("status", 0, "mesage", "未知操作");
        }
    }

    private boolean phoneCodeOk(Map<String, String> p) {
        String code = phoneCodes.get(str(p, "phone"));
        return code != null && code.equals(str(p, "phone_code"));
    }

    // ---------------------------------------------------------------- /api.php?op=libao (gift packs)

    Object libao(Map<String, String> p) {
        switch (str(p, "act")) {
            case "todaylibao": {
                List<Object> today = new ArrayList<>();
                for (Pack k : sortedPacks()) {
                    if (k.start <= now() && now() < k.end) {
                        today.add(packItem(k));
                    }
                }
                return obj("mesage", "今日礼包", "giftinfo", today);
            }
            case "libao": {
                int type = num(p, "type", 0);
                List<Object> items = new ArrayList<>();
                for (Pack k : sortedPacks()) {
                    if (type == 0 || n(k.d, "type") == type) {
                        items.add(packItem(k));
                    }
                }
                Map<String, Object> env = page(items, p, 20);
                env.put("giftinfo", env.remove("data"));
                env.put("mesage", "相关礼包列表");
                return env;
            }
            case "search": {
                String q = str(p, "q").toLowerCase(Locale.ROOT);
                List<Object> items = new ArrayList<>();
                for (Pack k : sortedPacks()) {
                    if (!q.isEmpty() && (s(k.d, "title") + " " + s(k.d, "prename")).toLowerCase(Locale.ROOT).contains(q)) {
                        items.add(packItem(k));
                    }
                }
                Map<String, Object> env = page(items, p, 20);
                env.put("mesage", "搜索结果");
                return env;
            }
            case "libaoinfo": {
                Pack k = packs.get((long) num(p, "id", 0));
                return k == null ? obj("mesage", "礼包不存在") : obj("mesage", "礼包信息", "giftinfo", packItem(k));
            }
            case "pllist":
                return obj("mesage", "相关评论信息", "info", packComments.getOrDefault((long) num(p, "libaoid", 0), new ArrayList<>()));
            default:
                break;
        }
        User u = users.get(num(p, "uid", -1));
        if (u != null && !keyOk(u, p)) {
            return obj("status", 1, "mesage", "校验码错误");
        }
        switch (str(p, "act")) {
            case "post": {
                Pack k = packs.get((long) num(p, "libaoid", 0));
                if (u == null || k == null || str(p, "content").isEmpty()) {
                    return obj("status", 1, "mesage", u == null ? "请先登录" : k == null ? "礼包不存在" : "评论内容不能为空");
                }
                addPackComment(n(k.d, "id"), u.nickname.isEmpty() ? u.username : u.nickname, str(p, "content"), now());
                return obj("status", 0, "mesage", "评论成功");
            }
            case "linhao":
                return claim(u, packs.get((long) num(p, "id", 0)));
            case "mylibao": {
                List<Object> mine = new ArrayList<>();
                for (Map<String, Object> c : u == null ? new ArrayList<Map<String, Object>>() : u.claims) {
                    Pack k = packs.get((Long) c.get("pack"));
                    JsonObject app = catalog.app(n(k.d, "softid"));
                    mine.add(obj("id", n(k.d, "id"), "prename", s(k.d, "prename"), "title", s(k.d, "title"),
                            "code", c.get("code"), "thumb", app == null ? "" : s(app, "thumb"),
                            "starttime", k.start, "endtime", k.end, "gettime", c.get("time")));
                }
                return obj("mesage", mine.isEmpty() ? "没有相关礼包" : "有相关礼包", "giftinfo", mine);
            }
            default:
                return obj("status", 0, "mesage", "未知操作");
        }
    }

    /**
     * linhao. Success is {code} with no "mesage" key (the app tells the cases apart by that key);
     * refusals are {mesage}: 积分不够, 您已领取：CODE, 发号时间已结束, 礼包不存在, 请先登录. With no code
     * left ("淘号") an already handed-out code is given without charging, if the user has the points.
     */
    private Object claim(User u, Pack k) {
        if (u == null) {
            return obj("mesage", "请先登录");
        }
        if (k == null) {
            return obj("mesage", "礼包不存在");
        }
        if (now() >= k.end) {
            return obj("mesage", "发号时间已结束");
        }
        for (Map<String, Object> c : u.claims) {
            if (c.get("pack").equals(n(k.d, "id"))) {
                return obj("mesage", "您已领取：" + c.get("code"));
            }
        }
        int price = (int) n(k.d, "price");
        if (u.point < price) {
            return obj("mesage", "积分不够");
        }
        String code;
        if (k.handed.size() < k.total) {
            code = String.format(Locale.ROOT, "%s-%04d", s(k.d, "codeprefix"), k.handed.size() + 1);
            k.handed.add(code);
            u.point -= price;
        } else {
            code = k.handed.get(random.nextInt(k.handed.size()));
        }
        u.claims.add(0, obj("pack", n(k.d, "id"), "code", code, "time", now()));
        return obj("code", code, "total", k.total - k.handed.size(), "point", String.valueOf(u.point));
    }

    private List<Pack> sortedPacks() {
        List<Pack> out = new ArrayList<>(packs.values());
        out.sort((a, b) -> Long.compare(b.start, a.start) != 0 ? Long.compare(b.start, a.start)
                : Long.compare(n(a.d, "id"), n(b.d, "id")));
        return out;
    }

    /** A pack as the gift screens read it: total = codes left, libaototal/alltotal = all codes, times in seconds. */
    private Map<String, Object> packItem(Pack k) {
        JsonObject app = catalog.app(n(k.d, "softid"));
        return obj("id", n(k.d, "id"), "softid", n(k.d, "softid"), "catid", app == null ? 0 : n(app, "catid"),
                "title", s(k.d, "title"), "prename", s(k.d, "prename"), "thumb", app == null ? "" : s(app, "thumb"),
                "type", n(k.d, "type"), "price", n(k.d, "price"), "libaototal", k.total, "alltotal", k.total,
                "total", k.total - k.handed.size(), "starttime", k.start, "endtime", k.end, "content", s(k.d, "content"));
    }

    private void addPackComment(long pack, String user, String content, long time) {
        List<Map<String, Object>> list = packComments.computeIfAbsent(pack, x -> new ArrayList<>());
        list.add(obj("id", String.valueOf(nextId++), "username", user, "content", content, "creat_at", String.valueOf(time)));
        list.sort((a, b) -> Long.compare(Long.parseLong((String) b.get("creat_at")), Long.parseLong((String) a.get("creat_at"))));
    }
}
