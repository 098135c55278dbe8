package com.adobe.connect.core.models;

import com.adobe.connect.core.models.impl.EventImpl;

import java.util.List;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.models.annotations.Model;

/**
 * Model holding the details of a Connect event.
 */
@Model (
        adaptables = { Resource.class, SlingHttpServletRequest.class }
)
public class Event {

    /**
     * The list of tag objects.
     */
    private List<Tag> tagList;

    /**
     * An enum of event category.
     */
    public enum EventCategory {
        /**
         * Category names as exposed are lowercase forms of these constants.
         */
        ONDEMAND, LIVE;
        @Override
        public String toString() {
            // Underscores become hyphens so a multi-word constant maps to a hyphenated name, e.g.
            // ON_DEMAND to "on-demand".
            return super.toString().toLowerCase().replace('_', '-');
        }
        /**
         * Reverses toString, e.g. "live" gives LIVE; an unknown name throws
         * IllegalArgumentException and null throws NullPointerException.
         */
        public static EventCategory valueOfCustom(String customName) {
            return EventCategory.valueOf(customName.toUpperCase().replace('-', '_'));
        }
    }


    /**
     * The beginning date of the event.
     */
    private String DATE_BEGIN;

    /**
     * The ending date of the event.
     */
    private String DATE_END;

    /**
     * The date of last modification of the event.
     */
    private String dateModified;

    /**
     * The language of the event.
     */
    private String LANG;

    /**
     * The login-url used for login to event.
     */
    private String LOGIN_URL;

    /**
     * The name of the event.
     */
    private String NAME;

    /**
     * The registration login-url used for registration login to event.
     */
    private String REGISTRATION_LOGIN_URL;

    /**
     * The URL-path of Connect Event.
     */
    private String URL_PATH;

    /**
     * The time zone id of the event.
     */
    private String TIME_ZONE_ID;

    /**
     * The brief description of the event.
     */
    private String briefInfo;

    /**
     * The full description of the event.
     */
    private String description;

    /**
     * The duration of the event.
     */
    private String duration;

    /**
     * The type of event to be published. [ONDEMAND/LIVE].
     */
    private EventImpl.EventCategory eventCategory;

    /**
     * The path to the event's avatar path associated with this event.
     */
    private String eventLogo;

    // Alternate text for the event logo image.
    private String eventLogoAltText;

    /**
     * The sco id of the event.
     */
    private String scoId;

    /**
     * The domain name of the server.
     */
    private String domainName;

    /**
     * The ConnectEvent account id.
     */
    private String accountId;

    /**
     * The reference of an event template to be used at rendering the event pages.
     */
    private String eventTemplatePath;

    /**
     * The large event banner for carousel.
     */
    private String eventBannerLarge;

    /**
     * Large banner alt text.
     */
    private String eventBannerLargeAltText;

    /**
     * Gets the begin date of the event.
     * @return the begin date of the event.
     */
    public String getBeginDate() {
        // This class has no setters; every field keeps its default null unless set by reflection
        // or injection.
        return DATE_BEGIN;
    }

    /**
     * Gets the end date of the event.
     * @return the end date of the event.
     */
    public String getEndDate() {
        return DATE_END;
    }

    /**
     * Gets the modified date of the event.
     * @return the modified date of the event.
     */
    public String getDateModified() {
        return dateModified;
    }

    /**
     * Gets the login url of the event.
     * @return the login url of the event.
     */
    public String getLoginURL() {
        return LOGIN_URL;
    }

    /**
     * Gets the name of the event.
     * @return the name of the event.
     */
    public String getName() {
        return NAME;
    }

    /**
     * Gets the registration login url of the event.
     * @return the registration login url.
     */
    public String getRegLoginURL() {
        return REGISTRATION_LOGIN_URL;
    }

    /**
     * Gets the url path of the event.
     * @return the url path of the event.
     */
    public String getUrlPath() {
        return URL_PATH;
    }

    /**
     * Gets the locale of the event.
     * @return the locale of the event.
     */
    public String getLang() {
        return this.LANG;
    }

    /**
     * Gets the time zone of the event.
     * @return the time zone of the event.
     */
    public String getTimeZone() {
        return TIME_ZONE_ID;
    }

    /**
     * Gets the event brief info.
     * @return the brief info of the event.
     */
    public String getBriefInfo() {
        return briefInfo;
    }

    /**
     * Gets the description of the event.
     * @return the description of the event.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the duration of the event.
     * @return the duration of event.
     */
    public String getDuration() {
        return this.duration;
    }

    /**
     * Gets the category of the event.
     * @return the category of event.
     */
    public EventImpl.EventCategory getEventCategory() {
        // Returns the category type from EventImpl, not this class's own EventCategory enum.
        return this.eventCategory;
    }

    /**
     * Gets the event logo of the event.
     * @return the logo of event.
     */
    public String getEventLogo() {
        return this.eventLogo;
    }

    /**
     * Gets the logo alternate text of the event.
     * @return the alternate text.
     */
    public String getEventLogoAltText() {
        return eventLogoAltText;
    }

    /**
     * Gets the sco id of the event.
     * @return the sco id of the event.
     */
    public String getScoId() {
        return this.scoId;
    }

    /**
     * Gets the domain name of the event.
     * @return the domain name of the event.
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * Gets the account id of the event.
     * @return the account id of the event.
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * Gets the list of tags associated with the event.
     * @return list of tags.
     */
    public List<Tag> getTagList() {
        // May be null; nothing here creates the list.
        return tagList;
    }

    /**
     * Gets the event Template Path.
     * @return the event Template Path.
     */
    public String getEventTemplatePath() {
        return eventTemplatePath;
    }

    /**
     * Gets the event banner large.
     * @return the event banner.
     */
    public String getEventBannerLarge() {
        return eventBannerLarge;
    }

    /**
     * Gets the event banner large alt text.
     * @return the event banner alt text.
     */
    public String getEventBannerLargeAltText() {
        return eventBannerLargeAltText;
    }
}
