package com.adobe.connect.core.auth;

import java.util.ArrayList;
import java.util.List;

/**
 * A conferencing server user as read from common-info, and the names of the content host user made for it.
 */
public class ConnectUserInfo {

    private String login;
    private String name;
    private String language;
    private String accountId;
    private String zoneId;
    private String principalId;
    /**
     * The list is final and only ever added to. getGroupNames hands out a copy.
     */
    private final List<String> groupNames = new ArrayList<>();

    public ConnectUserInfo() {
    }

    /**
     * Gets the content host user id, the prefix followed by the login.
     * @return the user id.
     */
    public String getCrxUserId() {
        // Unset fields appear as "null" in the id. For example, zone "7", account "42" and login
        // "jo" give "7.42.jo".
        return getCrxUserIdPrefix() + login;
    }

    /**
     * Gets the prefix that keeps logins of different zones and accounts apart.
     * @return zoneId + "." + accountId + "."
     */
    public String getCrxUserIdPrefix() {
        // Because zone and account are part of it, the same login in another zone or account
        // yields a different id.
        return zoneId + "." + accountId + ".";
    }

    /**
     * Gets the path below /home/users where the user is created.
     * @return "adobeconnect/" + zoneId + "/" + accountId
     */
    public String getCrxIntermediatePath() {
        // Zone "7" and account "42" give "adobeconnect/7/42".
        return "adobeconnect/" + zoneId + "/" + accountId;
    }

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getPrincipalId() {
        return principalId;
    }

    /**
     * @return the group names, empty when the user has none.
     */
    public String[] getGroupNames() {
        return groupNames.toArray(new String[0]);
    }

    /**
     * A user in any of the requested admin groups gets authoring rights.
     * @return true when the user has a group.
     */
    public boolean isContributor() {
        // Any group at all counts; the group names themselves are not checked here.
        return !groupNames.isEmpty();
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setPrincipalId(String principalId) {
        this.principalId = principalId;
    }

    public void addGroupName(String groupName) {
        groupNames.add(groupName);
    }
}
