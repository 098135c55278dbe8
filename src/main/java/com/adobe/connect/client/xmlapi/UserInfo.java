package com.adobe.connect.client.xmlapi;
public class UserInfo {
    public String getLogin() {
        throw new UnsupportedOperationException();
    }
    public String getPassword() {
        throw new UnsupportedOperationException();
    }
    public String getAccountId() {
        throw new UnsupportedOperationException();
    }
}
