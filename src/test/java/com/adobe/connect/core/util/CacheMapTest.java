/*
 * Checks how CacheMap drops entries: by age, where a value read back at once is null 80 ms later
 * under a 50 ms lifetime, and by count, where a third put into a cache built with 2 removes the
 * first key put.
 */
package com.adobe.connect.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CacheMapTest {

    @Test
    void entryExpiresAfterItsLifetime() throws InterruptedException {
        CacheMap cache = new CacheMap(50, TimeUnit.MILLISECONDS, 10);
        cache.put("a", "1");
        assertEquals("1", cache.get("a"));
        Thread.sleep(80);
        assertNull(cache.get("a"));
    }

    @Test
    void fullCacheEvictsOldestEntry() {
        CacheMap cache = new CacheMap(60, 2);
        cache.put("a", "1");
        cache.put("b", "2");
        cache.put("c", "3");
        assertNull(cache.get("a"));
        assertEquals("2", cache.get("b"));
        assertEquals("3", cache.get("c"));
    }
}
