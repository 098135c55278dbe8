package com.adobe.connect.core.models.impl;

import java.util.ArrayList;

/**
 * Class EventInfoImpl represents an instance of an event with additional
 * properties.
 */
public class EventInfoImpl extends EventImpl {

    /**
     * Registration type enum. (Either ADVANCE_AND_INTIME, ADVANCE or INTIME)
     */
    public enum RegistrationType {

        /** ADVANCE_AND_INTIME. */
        ADVANCE_AND_INTIME,

        /** ADVANCE. */
        ADVANCE,

        /** INTIME. */
        INTIME;

        /**
         * 
         * {@inheritDoc}.
         * 
         * This method replaces '_' with '-' and converts to lower case
         */
        @Override
        public String toString() {
            return super.toString().toLowerCase().replace('_', '-');
        }

        /**
         * Custom value of.
         * 
         * @param customName
         *            the custom name
         * @return the registration type
         */
        public static RegistrationType valueOfCustom(String customName) {
            // Parses the hyphen form, e.g. "advance-and-intime" becomes ADVANCE_AND_INTIME;
            // unknown names throw IllegalArgumentException.
            return valueOf(customName.toUpperCase().replace('-', '_'));
        }
    }

    public enum EventType {
        /** TREE. */
        TREE,

        /** FOLDER. */
        FOLDER,

        /** CONTENT. */
        CONTENT,

        /** MEETING. */
        MEETING,

        /** CURRICULUM. */
        CURRICULUM,

        /** LINK. */
        LINK,

        /** EVENT. */
        EVENT,

        /** EXTERNAL_EVENT. */
        EXTERNAL_EVENT,

        /** SHORTCUT. */
        SHORTCUT;

        /**
         * {@inheritDoc}.
         * 
         * This method replaces '_' with '-' and converts to lower case
         */
        @Override
        public String toString() {
            return super.toString().toLowerCase().replace('_', '-');
        }

        /**
         * Custom value of.
         * 
         * @param customName
         *            the custom name
         * @return the event type
         */
        public static EventType valueOfCustom(String customName) {
            // Parses the hyphen form, e.g. "external-event" becomes EXTERNAL_EVENT; unknown names
            // throw IllegalArgumentException.
            return valueOf(customName.toUpperCase().replace('-', '_'));
        }
    }

    /** The event banner small. */
    private String eventBannerSmall;

    private String eventBannerSmallAltText;

    /** The speaker name. */
    private String speakerName;

    /** The speaker image. */
    private String speakerImage;

    private String speakerImageAltText;

    /** The speaker brief overview. */
    private String speakerBriefOverview;

    /** The speaker detailed overview. */
    private String speakerDetailedOverview;

    /** The actual login URL. */
    private String loginURL;

    /** The actual registered login URL. */
    private String regLoginURL;

    /** The RegistrationType enum. */
    private RegistrationType registrationType;

    /** The isPasswordBypass. */
    private boolean isPasswordBypass;

    /** The isSocialEnabled. */
    private boolean isSocialEnabled;

    /**
     * Value if 'Require that all registrations be approved by an administrator
     * before attending' checkbox is checked
     */
    private Boolean requireApproval;

    /**
     * Value if 'Place limit on number of Registered Users' checkbox is checked
     */
    private boolean isRegistrationLimitEnabled;

    /** Maximum number of allowed registered users */
    private int registrationLimit;

    /** The number of registered users. */
    private int numberRegisteredUsers;

    private String eventStatus;

    private EventType eventType;

    /** A flag to indicate that the login must be an email */
    private boolean loginIsEmail;

    private String scTrackingScoNameSignature;

    private String eventGuestPolicy;

    /**
     * Instantiates a new event info impl.
     * 
     * @param scoId
     *            the SCO id
     * @param name
     *            the name
     * @param description
     *            the description
     * @param urlPath
     *            the URL path
     * @param beginDate
     *            the begin date
     * @param endDate
     *            the end date
     * @param dateModified
     *            the date modified
     * @param duration
     *            the duration
     * @param eventCategory
     *            the event category
     * @param eventLogo
     *            the event logo
     * @param eventLogoAltText
     *            the event logo alt text
     * @param eventBannerLarge
     *            the event banner large
     * @param eventBannerLargeAltText
     *            the event banner large alt text
     * @param eventBannerSmall
     *            the event banner small
     * @param eventBannerSmallAltText
     *            the event banner small alt text
     * @param briefInfo
     *            the briefinfo
     * @param lang
     *            the lang
     * @param timeZone
     *            the time zone
     * @param domainName
     *            the domain name
     * @param accountId
     *            the account id
     * @param groupId
     *            the group id
     * @param loginURL
     *            the login URL
     * @param regLoginURL
     *            the registration login URL
     * @param speakerImage
     *            the speaker image
     * @param speakerImageAltText
     *            the speaker image alt text
     * @param speakerName
     *            the speaker name
     * @param speakerBriefOverview
     *            the speaker brief overview
     * @param speakerDetailedOverview
     *            the speaker detailed overview
     * @param requireApproval
     *            the require approval
     * @param registrationType
     *            the registration type
     * @param isPasswordBypass
     *            the is password bypass
     * @param isSocialEnabled
     *            the is social enabled
     * @param isRegistrationLimitEnabled
     *            the is registration limit enabled
     * @param registrationLimit
     *            the registration limit
     * @param numberRegisteredUsers
     *            the number registered users
     * @param eventStatus
     *            the event status
     * @param eventType
     *            the event type
     * @param loginIsEmail
     *            the login is email
     */
    public EventInfoImpl(String scoId, String name, String description, String urlPath, String beginDate,
        String endDate, String dateModified, String duration, String eventLogo, String eventLogoAltText,
        String briefInfo, String lang, String timeZone, String domainName, String accountId, String eventBannerLarge,
        String eventBannerLargeAltText, String eventBannerSmall, String eventBannerSmallAltText, String groupId,
        String loginURL, String regLoginURL, String speakerImage, String speakerImageAltText, String speakerName,
        String speakerBriefOverview, String speakerDetailedOverview, EventCategory eventCategory,
        Boolean requireApproval, RegistrationType registrationType, Boolean isPasswordBypass, Boolean isSocialEnabled,
        Boolean isRegistrationLimitEnabled, int registrationLimit, int numberRegisteredUsers, String eventStatus,
        EventType eventType, boolean loginIsEmail, String scTrackingScoNameSignature, String eventGuestPolicy) {
        // Passes no template path, zone or server URLs, an empty tag list and responsive=true, so
        // those getters give null, empty or true for every EventInfoImpl.
        super(scoId, name, description, urlPath, beginDate, endDate, dateModified, duration, eventCategory, eventLogo,
            eventLogoAltText, eventBannerLarge, eventBannerLargeAltText, null, briefInfo, lang, timeZone, domainName,
            accountId, new ArrayList<>(), null, null, null, true);

        this.eventBannerSmall = eventBannerSmall;
        this.eventBannerSmallAltText = eventBannerSmallAltText;
        // These shadow the parent's null LOGIN_URL and REGISTRATION_LOGIN_URL; the overridden
        // getters below return these instead.
        this.loginURL = loginURL;
        this.regLoginURL = regLoginURL;
        this.speakerImage = speakerImage;
        this.speakerImageAltText = speakerImageAltText;
        this.speakerName = speakerName;
        this.speakerBriefOverview = speakerBriefOverview;
        this.speakerDetailedOverview = speakerDetailedOverview;
        // The boxed flags are auto-unboxed, so passing a null Boolean throws NullPointerException
        // here.
        this.isPasswordBypass = isPasswordBypass;
        this.isSocialEnabled = isSocialEnabled;
        // Kept boxed; isApprovalRequired unboxes it and throws if it is null.
        this.requireApproval = requireApproval;
        this.registrationType = registrationType;
        this.isRegistrationLimitEnabled = isRegistrationLimitEnabled;
        this.registrationLimit = registrationLimit;
        this.numberRegisteredUsers = numberRegisteredUsers;
        // PageModel compares this with "cancelled" and "access-denied" to choose an error
        // redirect.
        this.eventStatus = eventStatus;
        this.eventType = eventType;
        this.loginIsEmail = loginIsEmail;
        this.scTrackingScoNameSignature = scTrackingScoNameSignature;
        this.eventGuestPolicy = eventGuestPolicy;
    }

    /**
     * Gets the event banner small.
     * 
     * @return the event banner small
     */
    public String getEventBannerSmall() {
        return eventBannerSmall;
    }

    /**
     * Gets the event banner small alt text.
     * 
     * @return the event banner small alt text
     */
    public String getEventBannerSmallAltText() {
        return eventBannerSmallAltText;
    }

    /**
     * Gets the speaker image.
     * 
     * @return the speaker image
     */
    public String getSpeakerImage() {
        return speakerImage;
    }

    /**
     * Gets the speaker image alt text.
     * 
     * @return the speaker image alt text
     */
    public String getSpeakerImageAltText() {
        return speakerImageAltText;
    }

    /**
     * Gets the speaker name.
     * 
     * @return the speaker name
     */
    public String getSpeakerName() {
        return speakerName;
    }

    /**
     * Gets the speaker brief overview.
     * 
     * @return the speaker brief overview
     */
    public String getSpeakerBriefOverview() {
        return speakerBriefOverview;
    }

    /**
     * Gets the speaker detailed overview.
     * 
     * @return the speaker detailed overview
     */
    public String getSpeakerDetailedOverview() {
        return speakerDetailedOverview;
    }

    /**
     * Gets the login url.
     * 
     * @return the login URL
     */
    @Override
    public String getLoginURL() {
        return loginURL;
    }

    /**
     * Gets the registration login url.
     * 
     * @return the registration login url
     */
    @Override
    public String getRegLoginURL() {
        return regLoginURL;
    }

    /**
     * Gets whether or not this event requires approval.
     * 
     * @return true if event requires approval
     */
    public boolean isApprovalRequired() {
        return requireApproval;
    }

    /**
     * Gets the registration type.
     * 
     * @return the registrationType
     */
    public RegistrationType getRegistrationType() {
        return registrationType;
    }

    /**
     * Checks if it is password bypass.
     * 
     * @return true, if is password bypass
     */
    public boolean isPasswordBypass() {
        return isPasswordBypass;
    }

    /**
     * Checks if session provides Social Collaboration.
     * 
     * @return true, if is session is social enabled
     */
    public boolean isSocialEnabled() {
        return isSocialEnabled;
    }

    /**
     * Checks if the end date of the session has passed; always false.
     * 
     * @return flag if end date is passed
     */
    public boolean isEnded() {
        // Never computed from the end date; it always returns false.
        boolean isEnded = false;
        return isEnded;
    }

    /**
     * Checks if it Place limit on number of Registered Users is enabled.
     * 
     * @return the is the registration limit is enabled
     */
    public boolean isRegistrationLimitEnabled() {
        return isRegistrationLimitEnabled;
    }

    /**
     * Gets the maximum number of registered users allowed.
     * 
     * @return the registration limit
     */
    public int getRegistrationLimit() {
        return registrationLimit;
    }

    /**
     * Gets the number of registered users.
     * 
     * @return the number registered users
     */
    public int getNumberRegisteredUsers() {
        return numberRegisteredUsers;
    }

    /**
     * Gets the event status.
     * 
     * @return the event status
     */
    public String getEventStatus() {
        return eventStatus;
    }

    /**
     * set the event status
     */
    public void setEventStatus(String status) {
        // The only mutator: the status can be changed after construction, which changes the
        // PageModel redirect checks.
        this.eventStatus = status;
    }

    /**
     * Gets the event type.
     * 
     * @return the event type
     */
    public EventType getEventType() {
        return eventType;
    }

    /**
     * Checks the flag that indicates if the login must be an email.
     */
    public boolean getLoginIsEmail() {
        return this.loginIsEmail;
    }

    /**
     * Gets the sco tracking sco name signature string.
     */
    public String getSCTrackingScoNameSignature() {
        return this.scTrackingScoNameSignature;
    }

    /**
     * Gets the guest account registration settings.
     */
    public String getEventGuestPolicy() {
        return this.eventGuestPolicy;
    }

}
