// Stand-in for the market's servers, used by the tests and the start command: the app catalogue
// (/shouji/index.php?m=catlist&c=index&a=..., /index.php m=openbox a=..., m=openbox&c=user_index, and the
// detail source URL_DATA_DETAIL_9669 = /api.php?op=libao act=softinfo|mobilepost|commentlist|comment).
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import static stub.server.MarketServer.list;
import static stub.server.MarketServer.n;
import static stub.server.MarketServer.num;
import static stub.server.MarketServer.obj;
import static stub.server.MarketServer.page;
import static stub.server.MarketServer.s;
import static stub.server.MarketServer.str;

/** Apps, categories, specials, comments, hot words and favourites, with the answers built from them. */
final class Catalog {
    private static final Comparator<JsonObject> BY_DATE = Comparator.comparing((JsonObject a) -> s(a, "date"))
            .thenComparing(a -> n(a, "id")).reversed();
    private static final Comparator<JsonObject> BY_TOTAL = Comparator.comparingLong((JsonObject a) -> n(a, "hotcount")).reversed();
    private static final Comparator<JsonObject> BY_MONTH = Comparator.comparingLong((JsonObject a) -> n(a, "monthdown")).reversed();
    private static final Comparator<JsonObject> BY_WEEK = Comparator.comparingLong((JsonObject a) -> n(a, "weekdown")).reversed();
    private static final Comparator<JsonObject> BY_RATE = Comparator.comparingDouble((JsonObject a) -> a.get("rate").getAsDouble())
            .reversed().thenComparing(BY_TOTAL);

    private final JsonObject root;
    private final List<JsonObject> apps;
    private final Map<Long, JsonObject> appById = new HashMap<>();
    private final Map<Long, JsonObject> categories = new LinkedHashMap<>();
    private final List<JsonObject> specials;
    /** commentid -> comments, newest first. */
    private final Map<String, List<Map<String, Object>>> comments = new HashMap<>();
    /** search word -> times searched (seeded from hotwords). */
    private final Map<String, Integer> searchCounts = new LinkedHashMap<>();
    private final Map<String, Integer> wordAdids = new HashMap<>();
    /** article id (= the app's id) -> praises given since the start. */
    private final Map<Long, Integer> praises = new HashMap<>();
    /** uid -> favourites of the user_index requests. */
    private final Map<String, List<Map<String, Object>>> favourites = new HashMap<>();
    private int nextId = 1;

    Catalog(JsonObject root) {
        this.root = root;
        apps = list(root, "apps");
        for (JsonObject a : apps) {
            appById.put(n(a, "id"), a);
        }
        for (JsonObject c : list(root, "categories")) {
            categories.put(n(c, "serverid"), c);
        }
        specials = list(root, "specials");
        for (JsonObject c : list(root, "comments")) {
            JsonObject app = appById.get(n(c, "app"));
            addComment(commentId(app), s(c, "username"), s(c, "content"), s(c, "date"), (int) n(c, "support"), s(c, "adminreply"));
        }
        for (JsonObject w : list(root, "hotwords")) {
            searchCounts.put(s(w, "title"), (int) n(w, "count"));
            wordAdids.put(s(w, "title"), (int) n(w, "adid"));
        }
    }

    JsonObject app(long id) {
        return appById.get(id);
    }

    List<JsonObject> apps() {
        return apps;
    }

    // ---------------------------------------------------------------- /shouji/index.php and /index.php

    Object answer(Map<String, String> p) {
        // URL_SEND_COMMENT posts nick, commentid, title, url, msg and dosumbit with no "a"
        String a = str(p, "a").isEmpty() && p.containsKey("msg") && p.containsKey("commentid") ? "commentup" : str(p, "a");
        int type = typeOf(p);
        switch (a) {
            case "welcome_pic":
                return obj("data", root.get("welcome"), "pagecount", 1);
            case "inputwrod": { // sic: the app asks for "inputwrod"
                List<Object> words = new ArrayList<>();
                for (JsonElement w : root.getAsJsonArray("inputwords")) {
                    words.add(obj("inputword", w.getAsString()));
                }
                return obj("data", words, "pagecount", 1);
            }
            case "init":
                return apps(p, x -> true, BY_DATE, 20, type);
            case "type_all": { // a tab's list carries its section's lead topic (first home special of the type)
                Map<String, Object> env = apps(p, ofType(type), BY_TOTAL, 20, type);
                for (JsonObject sp : specials) {
                    if (type != 0 && n(sp, "type") == 3 - type && n(sp, "index") == 1) { // special type 1 = games (app type 2)
                        env.put("specialdata", obj("id", n(sp, "id"), "title", s(sp, "title"),
                                "description", s(sp, "description"), "banner", s(sp, "banner")));
                        break;
                    }
                }
                return env;
            }
            case "type_hot":
                return apps(p, ofType(type), BY_TOTAL, 20, type);
            case "type_good":
                return apps(p, ofType(type).and(x -> n(x, "good") == 1), BY_DATE, 20, type);
            case "liststop":
            case "lists": {
                long category = num(p, "serverid", 0);
                return apps(p, ofType(type).and(x -> category <= 0 || n(x, "serverid") == category),
                        a.equals("lists") ? BY_DATE : BY_TOTAL, 20, type);
            }
            case "index_game": // a game column (catid 11 single-player, 45 online): newest first unless an order is asked
                return apps(p, x -> n(x, "catid") == num(p, "catid", 0), BY_DATE, 20, type);
            case "index_crack":
                return apps(p, x -> n(x, "crack") == 1, BY_DATE, 20, type);
            case "indexpos":
                return apps(p, x -> n(x, "first") == 1, BY_DATE, 20, type);
            case "mobiletop":
                return apps(p, x -> true, BY_TOTAL, 20, type);
            case "everyone_down":
                return apps(p, x -> true, BY_WEEK, 10, type);
            case "rank_single": // 1 rising, 2 games, 3 software, 4 best rated, 5 month, 6 newest
                return rankSingle(p);
            case "guess":
                return guess(p);
            case "wonderful":
                return apps(p, sameCategory(num(p, "serverid", 0), num(p, "catid", 0), 0), BY_TOTAL, 20, type);
            case "basis_info":
                return apps(p, x -> inNecessary(n(x, "id")), BY_TOTAL, 8, type);
            case "basis_push": {
                JsonObject app = appById.get((long) num(p, "id", 0));
                List<Object> data = new ArrayList<>();
                if (app != null) {
                    data.add(item(app));
                }
                return obj("data", data, "pagecount", 1);
            }
            case "search":
                return search(p);
            case "searchwords":
                countWord(firstOf(p, "word", "q", "keyword", "key"));
                return obj("status", 0, "word", firstOf(p, "word", "q", "keyword", "key"));
            case "search_hot":
                return searchHot();
            case "alltitle": {
                List<Object> data = new ArrayList<>();
                for (JsonObject x : apps) {
                    data.add(obj("title", s(x, "title"), "pinyin", s(x, "pinyin")));
                }
                return obj("data", data, "pagecount", 1);
            }
            case "classfl": {
                List<Object> data = new ArrayList<>();
                for (JsonObject c : categories.values()) {
                    if (type == 0 || n(c, "type") == type) {
                        data.add(obj("serverid", n(c, "serverid"), "title", s(c, "title"), "thumb", s(c, "thumb"),
                                "count", countWhere(x -> n(x, "serverid") == n(c, "serverid"))));
                    }
                }
                return obj("data", data, "pagecount", 1);
            }
            case "index_splist":
                return specials(p, x -> n(x, "index") == 1);
            case "spllist":
            case "getspecial":
                return specialsFiltered(p);
            case "special":
                return special(p);
            case "necessary":
            case "necessary_new":
                return necessary(num(p, "types", 0));
            case "detail": {
                JsonObject app = appById.get((long) firstNum(p, "id", "softid"));
                return app == null ? obj("status", 1, "mesage", "应用不存在") : detail(app);
            }
            case "comment":
                return commentPage(p);
            case "commentup":
                return postComment(p, firstOf(p, "nick", "username"));
            case "upgrade":
                return upgrade(str(p, "upinfo"), apps);
            case "selfupdate": // the update check of the market itself: its releases ("self"), kept out of the catalogue
                return upgrade(str(p, "upinfo"), list(root, "self"));
            case "article_show":
                return article(num(p, "relation", num(p, "id", 0)));
            case "praise":
                return praise(num(p, "id", 0));
            default:
                return obj("data", new ArrayList<>(), "pagecount", 1, "page", 1, "total", 0);
        }
    }

    /** URL_DATA_DETAIL_9669: the act values of /api.php?op=libao that concern apps; null for gift-pack acts. */
    Object answer9669(Map<String, String> p) {
        switch (str(p, "act")) {
            case "softinfo": {
                JsonObject app = appById.get((long) firstNum(p, "softid", "id"));
                return app == null ? obj("status", 1, "mesage", "应用不存在") : detail(app);
            }
            case "mobilepost": {
                JsonObject app = appById.get((long) num(p, "softid", 0));
                Predicate<JsonObject> related = app == null ? ofType(num(p, "Serverid", 0))
                        : sameCategory(n(app, "serverid"), n(app, "catid"), n(app, "id"));
                return apps(p, related, BY_TOTAL, 10, 0);
            }
            case "commentlist": {
                Map<String, Object> env = commentPage(p);
                env.put("comment", env.remove("data"));
                return env;
            }
            case "comment":
                return postComment(p, firstOf(p, "nick", "username"));
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- app lists

    private static int typeOf(Map<String, String> p) {
        int t = num(p, "type", num(p, "fltype", 0));
        return t == 1 || t == 2 ? t : 0; // fltype=4 (and anything else) means both
    }

    private static Predicate<JsonObject> ofType(int type) {
        return x -> type != 1 && type != 2 || n(x, "type") == type;
    }

    private Predicate<JsonObject> sameCategory(long serverid, long catid, long except) {
        return x -> n(x, "id") != except && (serverid > 0 && n(x, "serverid") == serverid
                || serverid <= 0 && (catid <= 0 || n(x, "catid") == catid));
    }

    private static Comparator<JsonObject> order(Map<String, String> p, Comparator<JsonObject> def) {
        switch (num(p, "order", 0)) {
            case 1:
                return BY_WEEK;
            case 2:
                return BY_MONTH;
            case 3:
                return BY_TOTAL;
            default:
                return def;
        }
    }

    private List<JsonObject> select(Predicate<JsonObject> filter, Comparator<JsonObject> order) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : apps) {
            if (filter.test(a)) {
                out.add(a);
            }
        }
        out.sort(order);
        return out;
    }

    private int countWhere(Predicate<JsonObject> filter) {
        return select(filter, BY_DATE).size();
    }

    /** The list envelope of app lists: {data, pagecount, page, total, head, head_pic}. */
    private Map<String, Object> apps(Map<String, String> p, Predicate<JsonObject> filter, Comparator<JsonObject> def,
                                     int defaultSize, int headType) {
        List<Object> items = new ArrayList<>();
        for (JsonObject a : select(filter, order(p, def))) {
            items.add(item(a));
        }
        Map<String, Object> env = page(items, p, defaultSize);
        List<Object> head = head(headType);
        env.put("head", head);
        env.put("head_pic", head);
        return env;
    }

    private Object rankSingle(Map<String, String> p) {
        switch (num(p, "type", 1)) {
            case 2:
                return apps(p, ofType(2), BY_TOTAL, 20, 2);
            case 3:
                return apps(p, ofType(1), BY_TOTAL, 20, 1);
            case 4:
                return apps(p, x -> true, BY_RATE, 20, 0);
            case 5:
                return apps(p, x -> true, BY_MONTH, 20, 0);
            case 6:
                return apps(p, x -> true, BY_DATE, 20, 0);
            default:
                return apps(p, x -> true, BY_WEEK, 20, 0);
        }
    }

    /** Same column (catid) first, topped up with the same type, best rated first; never the app itself (softid). */
    private Object guess(Map<String, String> p) {
        long catid = num(p, "catid", 0);
        long except = num(p, "softid", 0);
        List<JsonObject> picked = select(x -> n(x, "id") != except && (catid <= 0 || n(x, "catid") == catid), BY_RATE);
        long type = picked.isEmpty() ? 0 : n(picked.get(0), "type");
        for (JsonObject x : select(x -> n(x, "id") != except && (type == 0 || n(x, "type") == type), BY_RATE)) {
            if (picked.size() >= num(p, "pagesize", 8)) {
                break;
            }
            if (!picked.contains(x)) {
                picked.add(x);
            }
        }
        List<Object> items = new ArrayList<>();
        for (JsonObject x : picked) {
            items.add(item(x));
        }
        return page(items, p, 8);
    }

    /** Apps whose title (or its pinyin) holds the word, most installed first. Only a=searchwords counts the word: the
     *  app reports every search it makes through it, so counting here too would count each search twice. */
    private Object search(Map<String, String> p) {
        String word = firstOf(p, "word", "q", "keyword", "key");
        String w = word.toLowerCase(Locale.ROOT);
        return apps(p, x -> !w.isEmpty() && (s(x, "title").toLowerCase(Locale.ROOT).contains(w)
                || s(x, "pinyin").contains(w)), BY_TOTAL, 20, 0);
    }

    private void countWord(String word) {
        if (!word.isEmpty()) {
            searchCounts.merge(word, 1, Integer::sum);
        }
    }

    /** Hot search words, most searched first: {data:[{title, adid}]}. */
    private Object searchHot() {
        List<Map.Entry<String, Integer>> words = new ArrayList<>(searchCounts.entrySet());
        words.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        List<Object> data = new ArrayList<>();
        for (Map.Entry<String, Integer> w : words.subList(0, Math.min(10, words.size()))) {
            data.add(obj("title", w.getKey(), "adid", wordAdids.getOrDefault(w.getKey(), 0), "count", w.getValue()));
        }
        return obj("data", data, "pagecount", 1);
    }

    private boolean inNecessary(long id) {
        for (JsonObject g : list(root, "necessary")) {
            for (JsonElement e : g.getAsJsonArray("apps")) {
                if (e.getAsLong() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /** {data:[{cattitle:{catname}, list:[app]}]}; types=1 software, 2 games, anything else all groups. */
    private Object necessary(int types) {
        List<Object> data = new ArrayList<>();
        for (JsonObject g : list(root, "necessary")) {
            if (types != 1 && types != 2 || n(g, "type") == types) {
                List<Object> items = new ArrayList<>();
                for (JsonElement e : g.getAsJsonArray("apps")) {
                    items.add(item(appById.get(e.getAsLong())));
                }
                data.add(obj("cattitle", obj("catname", s(g, "catname"), "type", n(g, "type")), "list", items));
            }
        }
        return obj("data", data, "pagecount", 1);
    }

    /** The carousel: apps (htype 0, id = app id) and specials (htype 1, id = special id). */
    private List<Object> head(int type) {
        List<Object> out = new ArrayList<>();
        for (JsonObject h : list(root, "head")) {
            Map<String, Object> m;
            long targetType;
            if (n(h, "htype") == 0) {
                JsonObject app = appById.get(n(h, "id"));
                m = item(app);
                targetType = n(app, "type");
            } else {
                JsonObject sp = specialById(n(h, "id"));
                m = obj("id", n(sp, "id"), "title", s(sp, "title"), "thumb", s(sp, "thumb"), "description", s(sp, "description"));
                targetType = n(sp, "type") == 3 ? 3 : 3 - n(sp, "type"); // special type 1 = games (app type 2)
            }
            if (type == 0 || targetType == type || targetType == 3) {
                m.put("htype", n(h, "htype"));
                m.put("pic", s(h, "pic"));
                m.put("adid", n(h, "adid"));
                out.add(m);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- specials

    private JsonObject specialById(long id) {
        for (JsonObject sp : specials) {
            if (n(sp, "id") == id) {
                return sp;
            }
        }
        return null;
    }

    /** spllist: type=1 games, 2 software, 3 mixed; push=N. getspecial: sptypeid like type, postids=1 home ones. */
    private Object specialsFiltered(Map<String, String> p) {
        int type = num(p, "type", num(p, "sptypeid", 0));
        int push = num(p, "push", 0);
        boolean home = num(p, "postids", 0) == 1;
        return specials(p, x -> (type == 0 || n(x, "type") == type) && (push == 0 || n(x, "push") == push)
                && (!home || n(x, "index") == 1));
    }

    /** Special items carry both "id" and "specialid" (getspecial callers read the latter). */
    private Object specials(Map<String, String> p, Predicate<JsonObject> filter) {
        List<Object> items = new ArrayList<>();
        for (JsonObject sp : specials) {
            if (filter.test(sp)) {
                items.add(obj("id", n(sp, "id"), "specialid", n(sp, "id"), "title", s(sp, "title"), "thumb", s(sp, "thumb"),
                        "adid", n(sp, "adid"), "type", n(sp, "type"), "description", s(sp, "description")));
            }
        }
        return page(items, p, 30);
    }

    /** special&id: the special's apps, plus specialdata {description, banner, title}. */
    private Object special(Map<String, String> p) {
        JsonObject sp = specialById(num(p, "id", num(p, "specialid", 0)));
        List<Object> items = new ArrayList<>();
        if (sp != null) {
            for (JsonElement e : sp.getAsJsonArray("apps")) {
                items.add(item(appById.get(e.getAsLong())));
            }
        }
        Map<String, Object> env = page(items, p, 20);
        if (sp != null) {
            env.put("specialdata", obj("description", s(sp, "description"), "banner", s(sp, "banner"), "title", s(sp, "title")));
        }
        return env;
    }

    // ---------------------------------------------------------------- one app

    /** A list entry as AppInfo.getAppInfoByJsonObject reads it ("serverid" is the category id). */
    Map<String, Object> item(JsonObject a) {
        JsonObject cat = categories.get(n(a, "serverid"));
        return obj("id", n(a, "id"), "title", s(a, "title"), "thumb", s(a, "thumb"), "apk", s(a, "apk"),
                "version", s(a, "version"), "versioncode", n(a, "versioncode"), "package", s(a, "package"),
                "size", s(a, "size"), "rate", a.get("rate").getAsDouble(), "hotcount", n(a, "hotcount"),
                "fltitle", cat == null ? "" : s(cat, "title"), "description", s(a, "description"),
                "first", n(a, "first"), "hot", n(a, "hot"), "official", n(a, "official"), "htype", 0,
                "serverid", n(a, "serverid"), "catid", n(a, "catid"), "type", n(a, "type"), "adid", 0,
                "updatetime", s(a, "date"));
    }

    /** The app's own value of a detail field, or the default for apps that have none. */
    private static String own(JsonObject a, String key, String fallback) {
        return a.has(key) ? s(a, key) : fallback;
    }

    /** The detail object as AppInfo.getAppDetailByJsonObject and DetailActivity read it. */
    private Map<String, Object> detail(JsonObject a) {
        Map<String, Object> d = item(a);
        JsonObject cat = categories.get(n(a, "serverid"));
        List<Object> shots = new ArrayList<>();
        for (JsonElement e : (a.has("screenshots") ? a : root).getAsJsonArray("screenshots")) {
            shots.add(e.getAsString());
        }
        d.put("id", String.valueOf(n(a, "id")));
        d.put("filesize", s(a, "size"));
        d.put("images", shots);
        d.put("big_images", shots);
        d.put("desc", "<p>" + s(a, "description") + "</p><p>版本：" + s(a, "version") + "，更新时间：" + s(a, "date") + "</p>");
        d.put("ftype", cat == null ? "" : s(cat, "title"));
        d.put("fltype", n(a, "type"));
        d.put("hasviruses", own(a, "hasviruses", "安全无毒"));
        d.put("hasad", own(a, "hasad", n(a, "type") == 2 ? "含少量广告" : "无广告"));
        d.put("hasuserdata", own(a, "hasuserdata", "不收集隐私"));
        d.put("authority", own(a, "authority", n(a, "type") == 2 ? "网络、存储" : "网络"));
        d.put("share", "我在应用市场发现了「" + s(a, "title") + "」，快来下载：" + s(a, "apk"));
        d.put("commentid", commentId(a));
        d.put("commenttitle", s(a, "title"));
        d.put("commenturl", "http://www.market.example/soft/" + n(a, "id") + ".html");
        return d;
    }

    // ---------------------------------------------------------------- review articles

    /** article_show&relation=app id: the app's review article (one per app, id = the app's id), with its own comments. */
    private Object article(long appId) {
        JsonObject a = appById.get(appId);
        if (a == null) {
            return obj("status", 1, "mesage", "文章不存在");
        }
        return obj("id", n(a, "id"), "catid", n(a, "catid"), "title", s(a, "title"), "thumb", s(a, "thumb"),
                "url", "http://www.market.example/article/" + n(a, "id") + ".html",
                "description", s(a, "description"), "status", 0, "relation", n(a, "id"), "modelid", 1,
                "commentid", "article_" + n(a, "id"), "praise", praises.getOrDefault(n(a, "id"), 0),
                "content", "<p>" + s(a, "description") + "</p>",
                "share", "「" + s(a, "title") + "」" + s(a, "description"));
    }

    /** praise&id=article id: one more praise; status 0 and the new count. */
    private Object praise(long articleId) {
        if (!appById.containsKey(articleId)) {
            return obj("status", 1, "mesage", "文章不存在");
        }
        return obj("status", 0, "mesage", "点赞成功", "praise", praises.merge(articleId, 1, Integer::sum));
    }

    // ---------------------------------------------------------------- comments

    private static String commentId(JsonObject app) {
        return "content_" + n(app, "catid") + "-" + n(app, "id") + "-1";
    }

    private void addComment(String commentid, String user, String content, String date, int support, String reply) {
        comments.computeIfAbsent(commentid, k -> new ArrayList<>()).add(0, obj("id", String.valueOf(nextId++),
                "username", user, "userimg", "http://img.market.example/files/avatar.png", "content", content,
                "creat_at", date, "support", String.valueOf(support), "adminreply", reply));
        comments.get(commentid).sort((x, y) -> ((String) y.get("creat_at")).compareTo((String) x.get("creat_at")));
    }

    private Map<String, Object> commentPage(Map<String, String> p) {
        return page(comments.getOrDefault(str(p, "commentid"), new ArrayList<>()), p, 20);
    }

    /** commentup / 9669 act=comment: status 0 means accepted; the comment is listed from then on. */
    private Object postComment(Map<String, String> p, String nick) {
        String commentid = str(p, "commentid");
        String msg = str(p, "msg");
        if (commentid.isEmpty() || msg.isEmpty()) {
            return obj("status", 1, "mesage", "评论内容不能为空");
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
        addComment(commentid, nick.isEmpty() ? "助手网友" : nick, msg, now, 0, "");
        String id = String.valueOf(nextId - 1);
        for (Map<String, Object> c : comments.get(commentid)) {
            if (id.equals(c.get("id")) && !str(p, "starts").isEmpty()) {
                c.put("starts", str(p, "starts")); // the stars the newest version sends with its comment
            }
        }
        return obj("status", 0, "mesage", "评论成功", "id", nextId - 1);
    }

    // ---------------------------------------------------------------- upgrade

    /**
     * upinfo = "pkg:version;pkg:version;...". The m=openbox callers (and the older home screen) send
     * versionCode, the m=catlist receivers versionName: a value of digits only is compared with
     * versioncode, any other part by part with version. Only apps newer than the sent version are listed.
     */
    private Object upgrade(String upinfo, List<JsonObject> from) {
        List<Object> data = new ArrayList<>();
        for (String entry : upinfo.split(";")) {
            int colon = entry.lastIndexOf(':');
            if (colon <= 0) {
                continue;
            }
            String pkg = entry.substring(0, colon).trim();
            String sent = entry.substring(colon + 1).trim();
            for (JsonObject a : from) {
                if (!s(a, "package").equals(pkg)) {
                    continue;
                }
                boolean newer = sent.matches("\\d+") ? n(a, "versioncode") > Long.parseLong(sent)
                        : compareVersions(s(a, "version"), sent) > 0;
                if (newer) {
                    Map<String, Object> m = item(a);
                    m.put("oldversion", sent);
                    m.put("upurl", s(a, "apk"));
                    m.put("package_path", s(a, "package"));
                    data.add(m);
                }
            }
        }
        return obj("data", data, "pagecount", 1, "total", data.size());
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) {
                return Long.compare(u, v);
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- favourites: /index.php?m=openbox&c=user_index

    Object userIndex(Map<String, String> p) {
        String uid = str(p, "uid");
        switch (str(p, "a")) {
            case "collection":
                return page(favourites.getOrDefault(uid, new ArrayList<>()), p, 20);
            case "add_collection": {
                JsonObject app = appById.get((long) num(p, "contentid", 0));
                if (uid.isEmpty() || app == null) {
                    return obj("status", 0, "mesage", "收藏失败");
                }
                List<Map<String, Object>> mine = favourites.computeIfAbsent(uid, k -> new ArrayList<>());
                for (Map<String, Object> f : mine) {
                    if (f.get("contentid").equals(n(app, "id"))) {
                        return obj("status", 1, "mesage", "已经收藏过了", "id", f.get("id"));
                    }
                }
                Map<String, Object> f = item(app);
                f.put("contentid", n(app, "id"));
                f.put("id", nextId++);
                f.put("modelid", str(p, "modelid"));
                f.put("sitename", str(p, "sitename"));
                mine.add(0, f);
                return obj("status", 1, "mesage", "收藏成功", "id", f.get("id"));
            }
            case "del_collection": {
                int id = num(p, "id", -1);
                for (List<Map<String, Object>> mine : favourites.values()) {
                    if (mine.removeIf(f -> f.get("id").equals(id))) {
                        return obj("status", 1, "mesage", "取消收藏成功");
                    }
                }
                return obj("status", 0, "mesage", "收藏不存在");
            }
            default:
                return obj("data", new ArrayList<>(), "pagecount", 1);
        }
    }

    // ---------------------------------------------------------------- parameter helpers

    private static String firstOf(Map<String, String> p, String... keys) {
        for (String k : keys) {
            if (!str(p, k).isEmpty()) {
                return str(p, k);
            }
        }
        return "";
    }

    private static int firstNum(Map<String, String> p, String... keys) {
        for (String k : keys) {
            if (num(p, k, -1) >= 0) {
                return num(p, k, -1);
            }
        }
        return -1;
    }
}
