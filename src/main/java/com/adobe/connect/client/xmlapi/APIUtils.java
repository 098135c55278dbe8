package com.adobe.connect.client.xmlapi;
import java.util.*;
public class APIUtils {
    public static Map<String, List<String>> getAllHeaders(java.net.HttpURLConnection c) {
        throw new UnsupportedOperationException();
    }
}
