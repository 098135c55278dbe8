package com.adobe.connect.core.info.cache;

import com.adobe.connect.core.models.impl.EventInfoImpl;
import com.adobe.connect.core.util.CacheMap;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class contains all method define in EventCache interface.
 */
public class EventCacheImpl implements EventCache {

    public static final Logger log = LoggerFactory.getLogger(EventCacheImpl.class);
    /**
     * Map contains the event info; it drops expired entries and, when full, the oldest.
     */
    CacheMap cacheMap;

    /**
     * Construct a new object of type EventCacheImpl.
     * EventCacheImpl is a map which stores data of EventInfoImpl class in memory for cache expiration time.
     *
     * @param cacheExpireLimit is the time for the content to remain in the cache, in milliseconds
     * @param size the maximum permissible number of elements in the cache
     */
    public EventCacheImpl(long cacheExpireLimit, int size) {
        this.cacheMap = new CacheMap(cacheExpireLimit, TimeUnit.MILLISECONDS, size);
    }

    /**
     * check cache not expired.
     * @param scoId the sco id of the event info.
     * @return event info object
     * @throws EventNotFoundException
     */
    @Override
    public EventInfoImpl getEvent(String scoId) throws EventNotFoundException {
        EventInfoImpl eventInfo = (EventInfoImpl) cacheMap.get(scoId);
        if (eventInfo != null) {
            return eventInfo;
        }
        // Reached both for a missing key and for an expired one; callers see the same exception
        // either way.
        log.debug("scoId " + scoId + "is expired");
        throw new EventNotFoundException();
    }

    /**
     * add event info to cache map.
     * @param scoId the sco id of the event info.
     * @param eventInfo The event info to be added to cache map.
     */
    @Override
    public void addEvent(String scoId, EventInfoImpl eventInfo) {
        cacheMap.put(scoId, eventInfo);
    }
}
