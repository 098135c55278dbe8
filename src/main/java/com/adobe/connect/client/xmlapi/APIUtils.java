package com.adobe.connect.client.xmlapi;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers for the HTTP side of the conferencing server XML API.
 */
public class APIUtils {

    /**
     * Copies the response headers of a connection, without the status line (null key).
     *
     * @param conn the connection, after the response was read
     * @return a map with case-insensitive header names
     */
    public static Map<String, List<String>> getAllHeaders(HttpURLConnection conn) {
        // CASE_INSENSITIVE_ORDER merges names that differ only in case, e.g. Set-Cookie and
        // set-cookie, into one list.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            // HttpURLConnection reports the status line under a null key, and this comparator
            // would throw NullPointerException on it.
            if (header.getKey() != null) {
                headers.computeIfAbsent(header.getKey(), k -> new ArrayList<>()).addAll(header.getValue());
            }
        }
        return headers;
    }
}
