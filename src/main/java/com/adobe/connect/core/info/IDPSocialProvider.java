package com.adobe.connect.core.info;
public class IDPSocialProvider {
    public IDPSocialProvider(long id, String name, String scope) {
    }
    public String getScope() {
        throw new UnsupportedOperationException();
    }
    public String getCSSFriendlyName() {
        throw new UnsupportedOperationException();
    }
}
