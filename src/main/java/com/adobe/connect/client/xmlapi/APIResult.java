package com.adobe.connect.client.xmlapi;
import java.util.*; import org.jdom.Element;
public class APIResult {
    public APIResult(Element e) {
    }
    public APIResult(Element e, Map<String, List<String>> h) {
    }
    public Element getResponse() {
        throw new UnsupportedOperationException();
    }
    public String getStatusCode() {
        throw new UnsupportedOperationException();
    }
    public String getStatusSubCode() {
        throw new UnsupportedOperationException();
    }
    public String getResultXML() {
        throw new UnsupportedOperationException();
    }
    public List<String> getHeader(String n) {
        throw new UnsupportedOperationException();
    }
}
