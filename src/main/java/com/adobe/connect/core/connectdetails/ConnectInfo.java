package com.adobe.connect.core.connectdetails;
public class ConnectInfo {
    public ConnectInfo(String serverURL, String dbPrefix) {
    }
    public String getServerURL() {
        throw new UnsupportedOperationException();
    }
    public String getDbPrefix() {
        throw new UnsupportedOperationException();
    }
}
