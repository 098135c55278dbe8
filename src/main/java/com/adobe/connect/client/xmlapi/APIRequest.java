package com.adobe.connect.client.xmlapi;
import java.util.Map;
public class APIRequest {
    public APIRequest(APIName n, APIFilter[] f, Map<String,String[]> p) {
    }
    public APIRequest(APIName n, Object f, Map<String,String[]> p) {
    }
    public APIName getAPIName() {
        throw new UnsupportedOperationException();
    }
    public Map<String,String[]> getParams() {
        throw new UnsupportedOperationException();
    }
}
