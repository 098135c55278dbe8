package com.adobe.connect.client.xmlapi;
public class ServerInfo {
    public ServerInfo(String name, String url) {
    }
    public String getBaseURLString() {
        throw new UnsupportedOperationException();
    }
}
