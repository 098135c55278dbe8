/*
 * Holds display values for one event in list and carousel views, all supplied through the
 * constructor and returned by plain getters. The gradient style comes from a shared static utility
 * rather than from the item's own fields.
 */
package com.adobe.connect.core.models.impl;

import com.adobe.connect.core.util.ConnectUtil;

import org.apache.sling.api.SlingHttpServletRequest;

/**
 * Class EventListItem represents an instance of an event in extended-list and 
 * event-listing-carousel views.
 */
public class EventListItemImpl {

    private String eventName;
    private String eventLogo;
    private String eventInfoBrief;
    private String eventTime;
    private String landingPage;
    private String eventDuration;
    private String registrationPage;
    private SlingHttpServletRequest request;

    public String getEventName() {
        return eventName;
    }

    public String getEventLogo() {
        return eventLogo;
    }

    public String getEventInfoBrief() {
        return eventInfoBrief;
    }

    public String getEventTime() {
        return eventTime;
    }

    public String getDuration() {
        return eventDuration;
    }

    public String getLandingPage() {
        return landingPage;
    }

    public String getRegistrationPage() {
        return registrationPage;
    }

    /**
     * The constructor order places duration before the landing page, unlike the field order, so
     * callers must match the parameter list.
     */
    public EventListItemImpl(String eventName, String eventLogo, String eventInfoBrief, String eventTime, String eventDuration,
            String landingPage, String registrationPage) {
        this.eventName = eventName;
        this.eventLogo = eventLogo;
        this.eventInfoBrief = eventInfoBrief;
        this.eventTime = eventTime;
        this.eventDuration = eventDuration;
        this.landingPage = landingPage;
        this.registrationPage = registrationPage;
    }

    /**
     * Delegates to ConnectUtil with no per-item input, so every item returns the same value.
     */
    public String getGradientStyleCSS() {
        return ConnectUtil.getGradientStyleCSS();
    }
}
