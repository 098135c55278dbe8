package com.adobe.connect.core.util;
public class TextUtils {
    public static String appendToUrl(String url, String n, String v) {
        throw new UnsupportedOperationException();
    }
    public static int compareVersions(String a, String b) {
        throw new UnsupportedOperationException();
    }
}
