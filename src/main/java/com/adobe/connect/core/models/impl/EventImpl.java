package com.adobe.connect.core.models.impl;

import com.adobe.connect.core.models.Tag;

import java.util.List;

/**
 * Model Class EventImpl is mapped to an event info object.
 * 
 *
 */
public class EventImpl {
    
    /**
     * Recurring event type enum.
     * Event type can be ONDEMAND, LIVE.
     */
    public enum EventCategory {
        
        /** The OnDemand recurring event type. */
        ONDEMAND, 
        
        /** The Live Recurring event type. */
        LIVE;

        /**
         * Custom value of.
         * 
         * @param customName the custom name
         * @return the event category
         */
        public static EventCategory valueOfCustom(String customName) {
            // Accepts the toString form, e.g. "on-demand" becomes "ON_DEMAND"; an unknown name
            // throws IllegalArgumentException from valueOf, and a null name throws
            // NullPointerException.
            return valueOf(customName.toUpperCase().replace('-', '_'));
        }
        
        /**
         * {@inheritDoc}.
         * 
         * This method replaces '_' with '-' and converts to lower case
         */
        @Override        
        public String toString() {
            // Lower-case hyphen form, e.g. LIVE becomes "live"; valueOfCustom reverses it.
            return super.toString().toLowerCase().replace('_', '-');
        }        
    }

    /**
     * The Enum FilterFields.
     */
    public enum FilterFields {
        /**
         * Filter names in their request form, e.g. TAG_REQUIREMENT becomes "tag-requirement".
         */
        DATE_BEGIN,
        DATE_END,
        LOGIN_URL,
        NAME,
        REGISTRATION_LOGIN_URL,
        URL_PATH,
        LANG,
        TIME_ZONE_ID,
        TAG_REQUIREMENT,
        TAG_ID,
        SUB_FILTER_TAG_ID,
        SHOW_PRIVATE,
        GET_UNPUBLISHED;
    
        /**
         * {@inheritDoc}.
         * 
         * This method replaces '_' with '-' and converts to lower case
         */
        @Override
        public String toString() {
            return super.toString().toLowerCase().replace('_', '-');
        }
    }

    /** The eventbriefinfo. */
    private String briefInfo;
    
    /** The description. */
    private String description;
    
    /** The duration. */
    private String duration;
    
    /** The event logo. */
    private String eventLogo;
    
    /** The event logo alt text */
    private String eventLogoAltText;
    
    /** The event banner large. */
    private String eventBannerLarge;
    
    /** The event banner large alt text */
    private String eventBannerLargeAltText;
    
    /** The event category. */
    private EventCategory eventCategory;
    
    /** The DATE_BEGIN. (Start date) */
    private String DATE_BEGIN;
    
    /** The DATE_END. (End date) */
    private String DATE_END;
    
    /** The dateModified. */
    private String dateModified;

    /** The LANG. (Language) */
    private String LANG;
    
    /** The LOGIN_URL. (Event Login Url) */
    private String LOGIN_URL;
    
    /** The NAME. (Event Name) */
    private String NAME;
    
    /** The REGISTRATION_LOGIN_URL. */
    private String REGISTRATION_LOGIN_URL;
    
    /** The URL_PATH. (URL Identifer) */
    private String URL_PATH;

    /** The TIME_ZONE_ID. (Event timezone) */
    private String TIME_ZONE_ID;
    
    /** The scoId. */
    private String scoId;
    
    /** The domain name. */
    private String domainName;
    
    /** The AccountID. */
    private String accountId;
    
    /** The tag list. */
    private List<Tag> tagList;
    
    /** The event template path. */
    private String eventTemplatePath;
    
    private String zoneId;
    
    private String authorServerUrl;
    
    private String publishServerUrl;

    /**
     * Built by the list constructor from its argument; EventInfoImpl always passes true.
     */
    private boolean isResponsive;

    /**
     * Instantiates a new event.
     * 
     * @param beginDate the begin date
     * @param endDate the end date
     * @param dateModified the modified date
     * @param loginURL the login URL
     * @param name the name
     * @param regLoginURL the registration login URL
     * @param urlPath the url path
     * @param lang the lang
     * @param timeZone the time zone
     * @param domainName the domain name
     * @param accountId the account id
     * @param tagList the tag list
     */
    public EventImpl(String beginDate, String endDate, String dateModified, String loginURL, String name,
        String regLoginURL, String urlPath, String lang, String timeZone, String domainName, String accountId,
        List<Tag> tagList, String zoneId, String authorServerUrl, String publishServerUrl, boolean isResponsive) {
        // List constructor: sets the login URLs and leaves descriptive fields, scoId and category
        // null.
        this.DATE_BEGIN = beginDate;
        this.DATE_END = endDate;
        this.dateModified = dateModified;
        this.LOGIN_URL = loginURL;
        this.NAME = name;
        this.REGISTRATION_LOGIN_URL = regLoginURL;
        this.URL_PATH = urlPath;
        this.LANG = lang;
        this.TIME_ZONE_ID = timeZone;
        this.briefInfo = null;
        this.description = null;
        this.duration = null;
        this.eventLogo = null;
        this.eventLogoAltText = null;
        this.eventBannerLarge = null;
        this.eventBannerLargeAltText = null;
        this.eventTemplatePath = null;
        this.scoId = null;
        this.domainName = domainName;
        this.accountId = accountId;
        this.tagList = tagList;
        this.eventCategory = null;
        this.zoneId = zoneId;
        this.authorServerUrl = authorServerUrl;
        this.publishServerUrl = publishServerUrl;
        this.isResponsive = isResponsive;
    }
    
    /**
     * Instantiates a new event.
     * 
     * @param scoId the sco id
     * @param name the name
     * @param description the description
     * @param urlPath the url path
     * @param beginDate the begin date
     * @param endDate the end date
     * @param dateModified the date modified
     * @param duration the duration
     * @param eventCategory the event category
     * @param eventLogo the event logo
     * @param eventLogoAltText the event logo alt text
     * @param eventBannerLarge the event banner large
     * @param eventBannerLargeAltText the event banner large alt text
     * @param eventTemplatePath the event template path
     * @param briefInfo the briefinfo
     * @param lang the lang
     * @param timeZone the time zone
     * @param domainName the domain name
     * @param accountId the account id
     * @param tagList the tag list
     */
    public EventImpl(String scoId, String name, String description, String urlPath, String beginDate, String endDate,
        String dateModified, String duration, EventCategory eventCategory, String eventLogo, String eventLogoAltText, String eventBannerLarge,
        String eventBannerLargeAltText, String eventTemplatePath, String briefInfo, String lang, String timeZone,
        String domainName, String accountId, List<Tag> tagList, String zoneId, String authorServerUrl, String publishServerUrl, boolean isResponsive) {
        // Detail constructor: sets scoId and descriptive fields but leaves both login URLs null;
        // EventInfoImpl keeps its own copies of them.
        this.scoId = scoId;
        this.NAME = name;
        this.description = description;
        this.URL_PATH = urlPath;
        this.DATE_BEGIN = beginDate;
        this.DATE_END = endDate;
        this.dateModified = dateModified;
        this.duration = duration;
        this.eventLogo = eventLogo;
        this.eventLogoAltText = eventLogoAltText;
        this.eventBannerLarge = eventBannerLarge;
        this.eventBannerLargeAltText = eventBannerLargeAltText;
        this.eventTemplatePath = eventTemplatePath;
        this.briefInfo = briefInfo;
        this.LANG = lang;
        this.TIME_ZONE_ID = timeZone;
        this.LOGIN_URL = null;
        this.REGISTRATION_LOGIN_URL = null;
        this.domainName = domainName;
        this.accountId = accountId;
        this.tagList = tagList;
        this.eventCategory = eventCategory;
        this.zoneId = zoneId;
        this.authorServerUrl = authorServerUrl;
        this.publishServerUrl = publishServerUrl;
        this.isResponsive = isResponsive;
    }

    /**
     * Gets the begin date.
     * 
     * @return the begin date
     */
    public String getBeginDate() {
        return DATE_BEGIN;
    }

    /**
     * Gets the end date.
     * 
     * @return the end date
     */
    public String getEndDate() {
        return DATE_END;
    }

    /**
     * Gets the date modified.
     * 
     * @return the modified date
     */
    public String getDateModified() {
        return dateModified;
    }

    /**
     * Gets the login url.
     * 
     * @return the login URL
     */
    public String getLoginURL() {
        return LOGIN_URL;
    }

    /**
     * Gets the name.
     * 
     * @return the name
     */
    public String getName() {
        return NAME;
    }

    /**
     * Gets the registration login url.
     * 
     * @return the registration login url
     */
    public String getRegLoginURL() {
        return REGISTRATION_LOGIN_URL;
    }

    /**
     * Gets the url path.
     * 
     * @return the url path
     */
    public String getUrlPath() {
        return URL_PATH;
    }

    /**
     * Gets the lang.
     * 
     * @return the lang
     */
    public String getLang() {
        return LANG;
    }

    /**
     * Gets the TIME_ZONE_ID.
     * 
     * @return the time zone
     */
    public String getTimeZone() {
        return TIME_ZONE_ID;
    }

    /**
     * Gets the event brief info.
     * 
     * @return the brief info
     */
    public String getBriefInfo() {
        return briefInfo;
    }

    /**
     * Gets the description.
     * 
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the duration.
     * 
     * @return the duration
     */
    public String getDuration() {
        return duration;
    }
    
    /**
     * Gets the category of recurring event.
     * 
     * @return the category recurring event
     */
    public EventCategory getEventCategory() {
        return eventCategory;
    }

    /**
     * Gets the event logo.
     * 
     * @return the event logo
     */
    public String getEventLogo() {
        return eventLogo;
    }
    
    /**
     * Gets the event logo alt text
     * 
     * @return the event logo alt text
     */
    public String getEventLogoAltText() {
        return eventLogoAltText;
    }
    
    /**
     * Gets the event scoid.
     * 
     * @return the event scoid
     */
    public String getScoId() {
        return scoId;
    }

    /**
     * Gets the domainName.
     * 
     * @return the domainName
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * Gets the event AccountID.
     * 
     * @return the event AccountID
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * Gets the event tag list.
     * 
     * @return the event tag list
     */
    public List<Tag> getTagList() {
        return tagList;
    }

    /**
     * Gets the event template path.
     * 
     * @return the event template path
     */
    public String getEventTemplatePath() {
        return eventTemplatePath;
    }
    
    /**
     * Gets the event banner large.
     * 
     * @return the event banner large
     */
    public String getEventBannerLarge() {
        return eventBannerLarge;
    }
    
    /**
     * Gets the event banner large alt text
     * 
     * @return the event banner large alt text
     */
    public String getEventBannerLargeAltText() {
        return eventBannerLargeAltText;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getAuthorServerUrl() {
      return authorServerUrl;
    }

    public String getPublishServerUrl() {
      return publishServerUrl;
    }

    public boolean isResponsive() {
        return isResponsive;
    }

}
