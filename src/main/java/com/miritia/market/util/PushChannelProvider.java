package com.miritia.market.util;

/**
 * The push channels the app registers with, in order: Umeng's push first, then the phone maker's
 * own push as the second way in.
 */
public class PushChannelProvider {

    private static final PushChannelProvider instance = new PushChannelProvider();

    public static PushChannelProvider getInstance() {
        return instance;
    }

    public String getPrimaryChannel() {
        return "umeng";
    }

    public String getSecondaryChannel() {
        return "vendor";
    }
}
