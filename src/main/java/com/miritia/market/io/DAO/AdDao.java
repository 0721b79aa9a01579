package com.miritia.market.io.DAO;

import com.miritia.market.base.MyApplication;
import com.miritia.market.util.BaseUtil;

/**
 * Ad statistics: record(adId) counts one opening of an advertised item (ids above 0) in the analytics.
 */
public class AdDao {

    private AdDao() {
    }

    public static void record(int adId) {
        BaseUtil.adidRecord(MyApplication.getInstance(), adId);
    }
}
