/*
 * Stand-in for the platform's cache factory: one shared in-memory distributed cache.
 */
package kd.bos.cache;

public final class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final DistributeSessionlessCache distributeSessionlessCache = new DistributeSessionlessCache();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return distributeSessionlessCache;
    }
}
