package com.miritia.market.io.element.AppData;

/**
 * One row of a mixed list as the data sources hand it to the list adapters: an app, a special
 * (专题, which the app lists insert after every five apps) or a section title (the pinned headers
 * of the necessary-apps list). getType tells which; the matching getter holds the row's data.
 */
public class ItemAdapterInfo {
    public static final int TYPE_APP = 1;
    public static final int TYPE_SPECIAL = 2;
    public static final int TYPE_TITLE = 3;

    private final int type;
    private final AppInfo appInfo;
    private final SpecialInfo specialInfo;
    private final String title;

    private ItemAdapterInfo(int type, AppInfo appInfo, SpecialInfo specialInfo, String title) {
        this.type = type;
        this.appInfo = appInfo;
        this.specialInfo = specialInfo;
        this.title = title;
    }

    public static ItemAdapterInfo ofApp(AppInfo appInfo) {
        return new ItemAdapterInfo(TYPE_APP, appInfo, null, appInfo.getTitle());
    }

    public static ItemAdapterInfo ofSpecial(SpecialInfo specialInfo) {
        return new ItemAdapterInfo(TYPE_SPECIAL, null, specialInfo, specialInfo.getTitle());
    }

    public static ItemAdapterInfo ofTitle(String title) {
        return new ItemAdapterInfo(TYPE_TITLE, null, null, title);
    }

    public int getType() {
        return type;
    }

    /** The app of a TYPE_APP row, else null. */
    public AppInfo getAppInfo() {
        return appInfo;
    }

    /** The special of a TYPE_SPECIAL row, else null. */
    public SpecialInfo getSpecialInfo() {
        return specialInfo;
    }

    /** The section title of a TYPE_TITLE row; the app's or special's title otherwise. */
    public String getTitle() {
        return title;
    }

    /** The row's data: the AppInfo, the SpecialInfo or the title String. */
    public Object getData() {
        return type == TYPE_APP ? appInfo : type == TYPE_SPECIAL ? specialInfo : title;
    }

    @Override
    public String toString() {
        return "ItemAdapterInfo{type=" + type + ", data=" + getData() + '}';
    }
}
