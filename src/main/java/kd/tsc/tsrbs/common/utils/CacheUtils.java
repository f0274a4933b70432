/*
 * Gives this app's cache.
 */
package kd.tsc.tsrbs.common.utils;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * 缓存工具
 */
public class CacheUtils {

    private static final String APP_ID = "tsrbs";

    /**
     * Looks up the platform's app cache under the tsrbs id, so every caller here asks for the same
     * key.
     */
    public static IHRAppCache getAppCache() {
        return HRAppCache.get(APP_ID);
    }

    private CacheUtils() {
    }
}
