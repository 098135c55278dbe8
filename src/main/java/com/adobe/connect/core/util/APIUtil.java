package com.adobe.connect.core.util;
import com.adobe.connect.client.xmlapi.*; import java.util.Map;
public class APIUtil {
    public static APISession createAPISession(String url) {
        throw new UnsupportedOperationException();
    }
    public static APISessionUser createAPISession(String sessionId, String url) {
        throw new UnsupportedOperationException();
    }
    public static APIResult executeApi(String url, String sessionId, APIName n, APIFilter[] f, Map<String,String[]> p) throws com.adobe.connect.core.servlets.exception.ConnectServiceException {
        throw new UnsupportedOperationException();
    }
}
