package com.adobe.connect.core.info;

/**
 * One social identity provider of an event, as listed by event-social-info.
 */
public class IDPSocialProvider {

    private final String name;

    private final String scope;

    /**
     * @param socialId the provider's social-id (not used by the links)
     * @param name the provider's name
     * @param scope the value sent as idp-provider to the identity provider
     */
    public IDPSocialProvider(long socialId, String name, String scope) {
        // socialId is not stored, so two providers that differ only in it look the same.
        this.name = name;
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }

    /**
     * Gets the name as used in a CSS class, trimmed and lower case like EventForm.social2ClassName.
     * @return the CSS friendly name.
     */
    public String getCSSFriendlyName() {
        // A null name throws NullPointerException. Inner spaces are kept: " Google Plus " gives
        // "google plus".
        return name.trim().toLowerCase();
    }
}
