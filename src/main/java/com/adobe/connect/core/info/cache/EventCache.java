package com.adobe.connect.core.info.cache;

import com.adobe.connect.core.models.impl.EventInfoImpl;

/**
 * Interface for EventCache.
 */
public interface EventCache {

    /**
     * Gets the event info from cache map.
     * @param scoId the sco id of the event info.
     * @return the event info.
     * @throws EventNotFoundException
     */
    EventInfoImpl getEvent(String scoId) throws EventNotFoundException;

    /**
     * Adds the event info to cache map.
     * @param scoId the sco id of the event info.
     * @param eventInfo The event info to be added to cache map.
     */
    void addEvent(String scoId, EventInfoImpl eventInfo);
}
