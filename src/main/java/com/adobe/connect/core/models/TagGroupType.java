package com.adobe.connect.core.models;

/**
 * Tag groups of the conferencing server, sent as group-type of tag-list.
 */
public enum TagGroupType {

    EVENT_TAGS, FEATURED_EVENT_TAGS;

    @Override
    public String toString() {
        // FEATURED_EVENT_TAGS is sent as "featured-event-tags".
        return super.toString().toLowerCase().replace('_', '-');
    }
}
