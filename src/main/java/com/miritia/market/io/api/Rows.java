package com.miritia.market.io.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritia.market.io.element.AppData.AppCommentInfo;
import com.miritia.market.io.element.AppData.AppCustomInfo;
import com.miritia.market.io.element.AppData.AppDetailInfo;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.CustomTypeInfo;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;
import com.miritia.market.io.element.AppData.SpecialInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsing of the market's JSON answers into the io.element models, through their setters. The
 * catalogue's rows are of three kinds (apps, specials, categories); a list is delivered as the
 * model the callback declares (see as()).
 */
public final class Rows {

    public enum Kind {APP, SPECIAL, CATEGORY}

    private Rows() {
    }

    // ---------------------------------------------------------------- values

    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    public static int num(JsonObject o, String key) {
        return (int) real(o, key);
    }

    public static double real(JsonObject o, String key) {
        String v = str(o, key).trim();
        try {
            return v.isEmpty() ? 0 : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The "data" array of a list answer (empty when there is none). */
    public static JsonArray data(JsonObject answer, String key) {
        JsonElement e = answer.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The number of pages of a paged answer: "pagecount", at least 1. */
    public static int pageCount(JsonObject answer) {
        return Math.max(1, num(answer, "pagecount"));
    }

    // ---------------------------------------------------------------- rows

    /** An app row (list entry, carousel entry or detail). "id" is the app's id, "serverid" its category. */
    public static AppInfo app(JsonObject o) {
        AppInfo a = new AppInfo();
        a.setAppId(num(o, "id"));
        a.setTitle(str(o, "title"));
        a.setThumb(str(o, "thumb"));
        a.setApkUrl(str(o, "apk"));
        a.setVersion(str(o, "version"));
        a.setPackageName(str(o, "package"));
        a.setApkSize(str(o, o.has("size") ? "size" : "filesize"));
        a.setRate((float) real(o, "rate"));
        a.setHotcount(num(o, "hotcount"));
        a.setFltitle(str(o, "fltitle"));
        a.setDesc(str(o, "description"));
        a.setFirst(num(o, "first"));
        a.setHot(num(o, "hot"));
        a.setOfficial(num(o, "official"));
        a.setHtype(num(o, "htype"));
        a.setServerId(num(o, "serverid"));
        a.setAdId(num(o, "adid"));
        a.setPic(str(o, "pic"));
        a.setBigPic(o.has("bigpic") ? str(o, "bigpic") : str(o, "pic"));
        return a;
    }

    /** A special (专题) row: "specialid" (or "id"), title, thumb. */
    public static SpecialInfo special(JsonObject o) {
        return new SpecialInfo()
                .setSpecialId(o.has("specialid") ? num(o, "specialid") : num(o, "id"))
                .setTitle(str(o, "title"))
                .setThumb(str(o, "thumb"));
    }

    /** The detail answer of one app (a=detail). serverId is the app's own id, with which comments are kept. */
    public static AppDetailInfo detail(JsonObject o) {
        AppDetailInfo d = new AppDetailInfo();
        List<String> images = new ArrayList<>();
        for (JsonElement e : data(o, o.has("images") ? "images" : "big_images")) {
            images.add(e.getAsString());
        }
        d.setImages(images);
        d.setFtype(str(o, "ftype"));
        d.setHotCount(num(o, "hotcount"));
        d.setHasViruses(str(o, "hasviruses"));
        d.setHasAd(str(o, "hasad"));
        d.setHasUserData(str(o, "hasuserdata"));
        d.setAuthority(str(o, "authority"));
        d.setCharges(str(o, "charges"));
        d.setExtraInfo(str(o, "desc"));
        d.setCommentId(str(o, "commentid"));
        d.setModelId(num(o, "modelid"));
        d.setCommentTitle(str(o, "commenttitle"));
        d.setCommentUrl(str(o, "commenturl"));
        d.setOfficial(num(o, "official"));
        d.setHot(num(o, "hot"));
        d.setFirst(num(o, "first"));
        d.setCatid(num(o, "catid"));
        d.setServerId(num(o, "id"));
        d.setFltype(num(o, "fltype"));
        d.setGift(num(o, "gift"));
        d.setVersion(str(o, "version"));
        return d;
    }

    /** One comment of a comment list (a=comment); commentId is the list's comment id. */
    public static AppCommentInfo comment(JsonObject o, String commentId) {
        AppCommentInfo c = new AppCommentInfo();
        c.setInfoId(num(o, "id"));
        c.setCommentId(commentId);
        c.setUserName(str(o, "username"));
        c.setContent(str(o, "content"));
        c.setCreateAt(str(o, "creat_at"));
        c.setSupport(num(o, "support"));
        c.setStarts((float) real(o, "starts"));
        return c;
    }

    /**
     * One row as the model the caller asked for: an app as AppInfo or ItemAdapterInfo; a special as
     * SpecialInfo, ItemAdapterInfo or as a carousel AppInfo (htype 1, appId = special id); a category
     * (of app type fltype) as AppInfo (title, thumb, serverId), CustomTypeInfo (serverid, title) or
     * AppCustomInfo (customId = fltype, with the category as its one type).
     */
    public static Object as(JsonObject row, Kind kind, Class<?> target, int fltype) {
        switch (kind) {
            case APP:
                if (target == ItemAdapterInfo.class) {
                    return ItemAdapterInfo.ofApp(app(row));
                }
                if (target.isAssignableFrom(AppInfo.class)) {
                    return app(row);
                }
                break;
            case SPECIAL:
                if (target == ItemAdapterInfo.class) {
                    return ItemAdapterInfo.ofSpecial(special(row));
                }
                if (target == AppInfo.class) {
                    SpecialInfo s = special(row);
                    AppInfo a = new AppInfo();
                    a.setHtype(1);
                    a.setAppId(s.getSpecialId());
                    a.setTitle(s.getTitle());
                    a.setThumb(s.getThumb());
                    a.setPic(s.getThumb());
                    a.setBigPic(s.getThumb());
                    a.setDesc(str(row, "description"));
                    a.setAdId(num(row, "adid"));
                    return a;
                }
                if (target.isAssignableFrom(SpecialInfo.class)) {
                    return special(row);
                }
                break;
            case CATEGORY:
                if (target == CustomTypeInfo.class) {
                    return new CustomTypeInfo().setTypeId(num(row, "serverid")).setTypeName(str(row, "title"));
                }
                if (target == AppCustomInfo.class) {
                    AppCustomInfo c = new AppCustomInfo();
                    c.setCustomId(fltype);
                    c.setTitle(str(row, "title"));
                    c.setThumb(str(row, "thumb"));
                    c.getTypeInfos().add(new CustomTypeInfo().setTypeId(num(row, "serverid")).setTypeName(str(row, "title")));
                    return c;
                }
                if (target.isAssignableFrom(AppInfo.class)) {
                    AppInfo a = new AppInfo();
                    a.setTitle(str(row, "title"));
                    a.setThumb(str(row, "thumb"));
                    a.setServerId(num(row, "serverid"));
                    a.setHotcount(num(row, "count"));
                    return a;
                }
                break;
        }
        throw new IllegalArgumentException("a " + kind + " row cannot be read as " + target.getName());
    }

    /** The rows of an array as the element model the callback declares, at most max of them (max < 0: all). */
    public static List<Object> list(JsonArray rows, Kind kind, BaseDataSourceCallback<?, ?> callback, int fltype, int max) {
        List<Object> out = new ArrayList<>();
        Class<?> target = callback.resultClass();
        for (JsonElement e : rows) {
            if (max >= 0 && out.size() >= max) {
                break;
            }
            if (e.isJsonObject()) {
                out.add(as(e.getAsJsonObject(), kind, target, fltype));
            }
        }
        return out;
    }
}
