package com.adobe.connect.client.xmlapi;
public class APIFilter {
    public APIFilter(String field, APIFilterName name, String value) {
    }
}
