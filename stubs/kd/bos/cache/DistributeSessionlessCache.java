/*
 * Stand-in for the platform's distributed cache: counters held in memory as text, each with an
 * optional expiry after which it is gone.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();

    public synchronized String get(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry <= System.currentTimeMillis()) {
            values.remove(key);
            expiries.remove(key);
        }
        return values.get(key);
    }

    public synchronized long inc(String key) {
        String value = get(key);
        long count = (value == null ? 0L : Long.parseLong(value)) + 1;
        values.put(key, String.valueOf(count));
        return count;
    }

    public synchronized long inc(String key, int timeout, TimeUnit unit) {
        long count = inc(key);
        expiries.put(key, System.currentTimeMillis() + unit.toMillis(timeout));
        return count;
    }
}
