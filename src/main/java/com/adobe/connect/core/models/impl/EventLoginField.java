/*
 * Holds the login state for an event page: whether a session is active, plus a localized logout
 * link and registration page URL, each read and written through plain accessors.
 */
package com.adobe.connect.core.models.impl;

public class EventLoginField {

    private boolean isActiveSession;
    public String localizedLogoutLink;
    public String localizedRegPageUrl;

    public boolean isActiveSession() {
        return isActiveSession;
    }

    public void setActiveSession(boolean activeSession) {
        isActiveSession = activeSession;
    }

    public String getLocalizedLogoutLink() {
        return localizedLogoutLink;
    }

    public void setLocalizedLogoutLink(String localizedLogoutLink) {
        this.localizedLogoutLink = localizedLogoutLink;
    }

    public void setLocalizedRegPageUrl(String localizedRegPageUrl) {
        this.localizedRegPageUrl = localizedRegPageUrl;
    }

    public String getLocalizedRegPageUrl() {
        return localizedRegPageUrl;
    }
}
