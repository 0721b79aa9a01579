/*
 * Shared string keys and codes that tie together the Intents and broadcasts passed between parts
 * of the market app. Senders and receivers must use the same constant for an action or an extra to
 * match, and there is no state or behaviour here.
 */
package com.miritia.market.util;

public class Contact {

    public static final String EXTRA_DOWN_URL = "EXTRA_DOWN_URL";
    public static final String EXTRA_NAME = "EXTRA_NAME";// 名称
    public static final String EXTRA_DOWN_ISDELETE = "EXTRA_DOWN_ISDELETE";
    /**
     * The total, downloaded and status extras travel together, so a progress receiver can read all
     * three from one broadcast.
     */
    public static final String EXTRA_DOWN_TOTAL = "EXTRA_DOWN_TOTAL";// 总进度
    public static final String EXTRA_DOWN_LOAD = "EXTRA_DOWN_LOAD";// 已下载大小
    public static final String EXTRA_DOWN_STATUS = "EXTRA_DOWN_STATUS";// 状态
    public static final String EXTRA_DOWN_APPINFO = "EXTRA_DOWN_APPINFO";
    public static final String ACTION_DOWNLOAD_PROGRESS = "ACTION_PROGRESS";
    public static final String ACTION_DOWNLOAD_REFRESH = "ACTION_REFRESH";

    public static final String ACTION_NAVAPP_ADD = "ACTION_NAVAPP_ADD";
    public static final String ACTION_NAVAPP_REMOVE = "ACTION_NAVAPP_REMOVE";
    /**
     * The same action string as the Android system's network connectivity broadcast, so a receiver
     * registered with it gets the platform's own events.
     */
    public static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String ACTION_DELETAPK_AFTERINSTALL = "ACTION_DELETAPK_AFTERINSTALL";
    /**
     * Distinct codes 1 to 3 for download record types; code that stores or compares a type needs
     * these exact values.
     */
    public static final int DOWNLOADRECORDTYPE_DOWNLOADED = 1;
    public static final int DOWNLOADRECORDTYPE_COMPLETED = 2;
    public static final int DOWNLOADRECORDTYPE_INSTALLED = 3;
    public static final String ACTION_UPGRADENUMBER = "ACTION_UPGRADENUMBER";
    public static final String ACTION_DOWNLOAD_NUMBER = "ACTION_DOWNLOAD_NUMBER";

    public static final String ACTION_MODIF = "ACTION_MODIF";
    /**
     * Extra key whose value is one of the two following constants, saying whether the photo or
     * other profile data changed.
     */
    public static final String EXTRA_MODFI_KEY = "MODFI_KEY";
    public static final String EXTRA_MODFI_KEY_PHOTO = "MODFI_KEY_PHOTO";
    public static final String EXTRA_MODFI_KEY_OTHER = "MODFI_KEY_OTHER";

    public static final String ACITON_UNLOGIN = "ACITON_UNLOGIN";
    public static final String ACITON_LOGINOK = "ACITON_LOGINOK";
}
