package com.miritia.market.io.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.miritia.market.base.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the app keeps on this device only: the ids of the articles the user praised here (each
 * article can be praised once per device).
 */
public class LocalStore {

    private static final String PREFS = "local_store";
    private static final String PRAISED = "praised_ids";

    private static LocalStore instance;

    private LocalStore() {
    }

    public static synchronized LocalStore getInstance() {
        if (instance == null) {
            instance = new LocalStore();
        }
        return instance;
    }

    public List<String> getPraisedIds() {
        String ids = prefs().getString(PRAISED, "");
        return ids.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(ids.split(",")));
    }

    /** Notes a praised article id. */
    public void addPraisedId(String id) {
        List<String> ids = getPraisedIds();
        if (!ids.contains(id)) {
            ids.add(id);
            StringBuilder sb = new StringBuilder();
            for (String s : ids) {
                sb.append(sb.length() == 0 ? "" : ",").append(s);
            }
            prefs().edit().putString(PRAISED, sb.toString()).apply();
        }
    }

    private static SharedPreferences prefs() {
        return MyApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
