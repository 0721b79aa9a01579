/*
 * Fetches the search box's hint words from the catalogue and keeps the raw answer array in private
 * shared preferences, so they last across restarts. init() starts an asynchronous GET. Its answer
 * parser pulls out the "data" array, and the success callback writes that array through store().
 * getInputWords() and getWords() parse the stored string again on every call, and give an empty
 * list until a first answer has been stored. A failed fetch leaves the stored words unchanged.
 */
package com.miritia.market.io.DAO;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miritia.market.base.MyApplication;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AppData.InputWordInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The search box's hint words: init() fetches them (a=inputwrod) and keeps them in the preferences
 * (so they last across starts); getInputWords()/getWords() hand out the kept words (empty before the first
 * answer).
 */
public class InputWordDao {

    private static final String PREFS = "io_dao";
    private static final String KEY = "inputwords";

    private InputWordDao() {
    }

    public static void init() {
        Api.get(Api.CATALOG + "&a=inputwrod", new BaseDataSourceCallback<Void, JsonArray>() {
            @Override
            public void onSuccess(Void param, JsonArray result) {
                store(result);
            }

            @Override
            public void onFailure(Void param, Throwable throwable) {
                // the kept words stay
            }
        }, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                return Rows.data(json, "data");
            }
        });
    }

    public static List<InputWordInfo> getInputWords() {
        return parse(prefs().getString(KEY, "[]"));
    }

    public static List<InputWordInfo> getWords() {
        return getInputWords();
    }

    static void store(JsonArray data) {
        // apply() writes to disk in the background, but later reads through prefs() already see
        // the new string.
        prefs().edit().putString(KEY, data.toString()).apply();
    }

    private static List<InputWordInfo> parse(String json) {
        List<InputWordInfo> out = new ArrayList<>();
        // Each element must be a JSON object; any other element makes getAsJsonObject throw out of
        // this method.
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            // A missing, null or non-primitive "inputword" reads as "" and the row is skipped; a
            // missing or unparsable "adid" becomes 0.
            if (!Rows.str(o, "inputword").isEmpty()) {
                out.add(new InputWordInfo().setInputword(Rows.str(o, "inputword")).setAdid(Rows.num(o, "adid")));
            }
        }
        return out;
    }

    private static SharedPreferences prefs() {
        return MyApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
