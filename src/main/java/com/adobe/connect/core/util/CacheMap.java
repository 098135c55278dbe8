package com.adobe.connect.core.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A synchronized map whose entries expire a fixed time after they were put, holding at most maxSize entries.
 */
public class CacheMap {

    /** Entries in the order they were put, oldest first. */
    private final Map<String, CachedValue> cacheMap = new LinkedHashMap<>();

    /**
     * The lifetime is held in milliseconds. The seconds constructor converts it, so 300 seconds
     * gives 300000.
     */
    private final long expireMillis;

    /**
     * This must be at least 1, because put evicts one entry to make room and needs an entry to
     * evict.
     */
    private final int maxSize;

    /**
     * @param expiration the lifetime of an entry in seconds
     * @param maxSize the maximum number of entries
     */
    public CacheMap(long expiration, int maxSize) {
        this(expiration, TimeUnit.SECONDS, maxSize);
    }

    /**
     * @param expiration the lifetime of an entry
     * @param unit the unit of expiration
     * @param maxSize the maximum number of entries
     */
    public CacheMap(long expiration, TimeUnit unit, int maxSize) {
        this.expireMillis = unit.toMillis(expiration);
        this.maxSize = maxSize;
    }

    /**
     * Gets a value; an expired entry is removed.
     * @param key the key.
     * @return the value, or null when absent or expired.
     */
    public synchronized Object get(String key) {
        CachedValue cached = cacheMap.get(key);
        if (cached == null) {
            return null;
        }
        // Expired entries are only removed when read or when put needs room, so until then they
        // still count toward maxSize.
        if (isExpired(cached, System.currentTimeMillis())) {
            cacheMap.remove(key);
            return null;
        }
        return cached.value;
    }

    /**
     * Puts a value with the current time. When full, expired entries are dropped first, then the oldest.
     * @param key the key.
     * @param value the value.
     */
    public synchronized void put(String key, Object value) {
        long now = System.currentTimeMillis();
        // Removed first so a replaced entry moves to the end of the order.
        cacheMap.remove(key);
        // Full means maxSize entries without the key being put. Expired entries are swept first,
        // so a live entry is evicted only when no expired one is left.
        if (cacheMap.size() >= maxSize) {
            cacheMap.values().removeIf(cached -> isExpired(cached, now));
            if (cacheMap.size() >= maxSize) {
                // Iteration follows insertion order, so the first key is the one put longest ago.
                Iterator<String> oldest = cacheMap.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
        }
        // Every put restarts the lifetime of that key.
        cacheMap.put(key, new CachedValue(now, value));
    }

    /**
     * Removes an entry.
     * @param key the key.
     * @return the removed value, or null.
     */
    public synchronized Object remove(String key) {
        CachedValue cached = cacheMap.remove(key);
        return cached != null ? cached.value : null;
    }

    /**
     * An entry is valid while its age is below the lifetime.
     */
    private boolean isExpired(CachedValue cached, long now) {
        // An age equal to the lifetime already counts as expired. With 60000 ms, an entry put at
        // time t is gone from t+60000. A clock set back gives a negative age and keeps the entry
        // longer.
        return now - cached.time >= expireMillis;
    }

    /**
     * Holds a value and its put time. A stored null value cannot be told apart from an absent key
     * by get.
     */
    private static class CachedValue {
        private final long time;
        private final Object value;

        CachedValue(long time, Object value) {
            this.time = time;
            this.value = value;
        }
    }
}
