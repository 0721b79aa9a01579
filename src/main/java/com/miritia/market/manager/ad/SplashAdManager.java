/*
 * Keeps the ad in a private SharedPreferences file that the getters read with defaults. refresh()
 * overwrites that file from an asynchronous Ion request that nobody waits on. The keys are read at
 * each call, so values written by refresh() show on the next read. The first-show flag is separate
 * from the ad and changes only through setFirstShow.
 */
package com.miritia.market.manager.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.miritia.market.base.MyApplication;
import com.miritia.market.util.BaseUtil;

import java.util.ArrayList;

/**
 * The splash screen's ad: the welcome picture the server offers (a=welcome_pic), kept between
 * launches. Each launch shows what the previous one fetched and then refresh() asks for the next;
 * the very first launch shows none.
 */
public class SplashAdManager {

    private static final String PREFS = "splash_ad";
    private static final String KEY_TITLE = "title";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_AD_ID = "adid";
    private static final String KEY_FIRST_SHOW = "first_show";

    /**
     * The application context, so the manager keeps no screen alive.
     */
    private final Context context = MyApplication.getInstance();

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isFirstShow() {
        // True until setFirstShow(false) has been stored.
        return prefs().getBoolean(KEY_FIRST_SHOW, true);
    }

    public void setFirstShow(boolean firstShow) {
        prefs().edit().putBoolean(KEY_FIRST_SHOW, firstShow).apply();
    }

    public String getTitle() {
        // Empty until refresh() has once stored an ad.
        return prefs().getString(KEY_TITLE, "");
    }

    public String getImageUrl() {
        return prefs().getString(KEY_IMAGE, "");
    }

    /** The app the ad leads to (0: none). */
    public int getAdId() {
        return prefs().getInt(KEY_AD_ID, 0);
    }

    /** Fetches the current ad and keeps it for the next launch; on failure the kept one stays. */
    public void refresh() {
        ArrayList<String> params = new ArrayList<String>();
        params.add("&a=welcome_pic");
        Ion.with(context).load(BaseUtil.getURLString(params)).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // An error, a missing answer or a data field that is not an array returns
                        // early and leaves the kept ad as it is.
                        if (e != null || result == null || !result.has("data") || !result.get("data").isJsonArray()) {
                            return;
                        }
                        JsonArray data = result.getAsJsonArray("data");
                        if (data.size() == 0) {
                            return;
                        }
                        // Only the first entry is used; any others in the array are ignored.
                        JsonObject ad = data.get(0).getAsJsonObject();
                        // All three keys go in one edit, so the kept title, image and id come from
                        // the same ad.
                        prefs().edit()
                                .putString(KEY_TITLE, text(ad, "title"))
                                .putString(KEY_IMAGE, text(ad, "thumb"))
                                .putInt(KEY_AD_ID, number(ad, "adid"))
                                .apply();
                    }
                });
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int number(JsonObject o, String key) {
        try {
            // For example "42" gives 42, while an empty or non-numeric value gives 0, which
            // getAdId reads as no app.
            return Integer.parseInt(text(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
