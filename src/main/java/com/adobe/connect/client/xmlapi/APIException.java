package com.adobe.connect.client.xmlapi;
public class APIException extends Exception {
    public static final int ERROR_ANY = 0;
    public static final int ERROR_SERVER_CONNECTING = 1;
    public static final int ERROR_API_RESPONSE_PARSING = 2;
    public static final int ERROR_API_INVALID_REQUEST = 3;
    public APIException(String m) {
    }
    public APIException(String m, Throwable c, int code) {
    }
}
