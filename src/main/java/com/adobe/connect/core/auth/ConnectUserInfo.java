package com.adobe.connect.core.auth;
public class ConnectUserInfo {
    public ConnectUserInfo() {
    }
    public String getCrxUserId() {
        throw new UnsupportedOperationException();
    }
    public String getCrxUserIdPrefix() {
        throw new UnsupportedOperationException();
    }
    public String getCrxIntermediatePath() {
        throw new UnsupportedOperationException();
    }
    public String getLogin() {
        throw new UnsupportedOperationException();
    }
    public String getName() {
        throw new UnsupportedOperationException();
    }
    public String getLanguage() {
        throw new UnsupportedOperationException();
    }
    public String getAccountId() {
        throw new UnsupportedOperationException();
    }
    public String getZoneId() {
        throw new UnsupportedOperationException();
    }
    public String getPrincipalId() {
        throw new UnsupportedOperationException();
    }
    public String[] getGroupNames() {
        throw new UnsupportedOperationException();
    }
    public boolean isContributor() {
        throw new UnsupportedOperationException();
    }
    public void setLogin(String s) {
        throw new UnsupportedOperationException();
    }
    public void setName(String s) {
        throw new UnsupportedOperationException();
    }
    public void setLanguage(String s) {
        throw new UnsupportedOperationException();
    }
    public void setAccountId(String s) {
        throw new UnsupportedOperationException();
    }
    public void setZoneId(String s) {
        throw new UnsupportedOperationException();
    }
    public void setPrincipalId(String s) {
        throw new UnsupportedOperationException();
    }
    public void addGroupName(String s) {
        throw new UnsupportedOperationException();
    }
}
