package com.adobe.connect.core.info.cache;

import com.adobe.connect.core.models.impl.EventInfoImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class contains all method define in EventCache interface.
 */
public class EventCacheImpl implements EventCache {

    public static final Logger log = LoggerFactory.getLogger(EventCacheImpl.class);
    /**
     * Map contains the event info.
     */
    Map<String, CachedEventInfo> cacheMap;


    /**
     * The maximum size of the cache map.
     */
    int cacheSize;

    /**
     * Expiration time for the event info to remain in cache map.
     */
    long cacheExpireLimit;

    /**
     * Construct a new object of type EventCacheImpl.
     * EventCacheImpl is a map which stores data of EventInfoImpl class in memory for cache expiration time.
     *
     * @param cacheExpireLimit is the time for the content to remain in the cache
     * @param size the maximum permissible number of elements in the cache
     */
    public EventCacheImpl(long cacheExpireLimit, int size) {
        this.cacheExpireLimit = cacheExpireLimit;
        this.cacheSize = size;
        this.cacheMap = new HashMap<>();
    }

    /**
     * check cache not expired.
     * @param scoId the sco id of the event info.
     * @return event info object
     * @throws EventNotFoundException
     */
    @Override
    public EventInfoImpl getEvent(String scoId) throws EventNotFoundException {
        // Reads, the expiry check and removal of a stale entry happen under one lock on the map,
        // so a concurrent add cannot interleave with them.
        synchronized (cacheMap) {
            if (cacheMap.containsKey(scoId)) {
                CachedEventInfo connectEvent = (CachedEventInfo) cacheMap.get(scoId);
                // An entry stays valid while its age is strictly below the limit; at exactly the
                // limit it counts as expired and is dropped.
                if (System.currentTimeMillis() - connectEvent.time < cacheExpireLimit) {
                    return connectEvent.result;
                } else {
                    cacheMap.remove(scoId);
                    //expired
                }
            }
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
        CachedEventInfo connectEvent = new CachedEventInfo(System.currentTimeMillis(), eventInfo);
        synchronized (cacheMap) {
            // The map may grow up to cacheSize entries; only once it is full are old entries
            // purged before inserting.
            if (cacheMap.size() >= cacheSize) {
                //clear expired and check again
                Set<String> keys = cacheMap.keySet();
                Iterator<String> iter = keys.iterator();
                while (iter.hasNext()) {
                    String oldScoId = iter.next();
                    // Uses ">" here while reads use "<", so an entry aged exactly the limit is
                    // unreadable yet survives this purge.
                    if (System.currentTimeMillis() - ((CachedEventInfo) (cacheMap.get(oldScoId))).time > cacheExpireLimit) {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // during the sweep.
                        iter.remove();
                    }
                }
                if (cacheMap.size() >= cacheSize) {
                    //clear top one
                    iter = cacheMap.keySet().iterator();
                    // A HashMap has no insertion order, so the entry evicted here is whichever the
                    // iterator yields first, not the oldest.
                    cacheMap.remove(iter.next());
                }
            }
            // Putting an existing scoId replaces its entry and restarts its age from this call's
            // timestamp.
            cacheMap.put(scoId, connectEvent);
        }
    }

    /**
     * An inner class for CachedEventInfo.
     */
    private class CachedEventInfo  {
        private EventInfoImpl result;
        private long time;
        public CachedEventInfo(long currentTime, EventInfoImpl result) {
            this.result = result;
            this.time = currentTime;
        }

    }
}
