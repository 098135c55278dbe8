package com.adobe.connect.client.xmlapi;
public class XMLUtil {
    public static String obfuscateConnectRequest(String[] names, String xml) {
        throw new UnsupportedOperationException();
    }
}
