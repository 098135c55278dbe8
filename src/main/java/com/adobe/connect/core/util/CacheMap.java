package com.adobe.connect.core.util;
public class CacheMap {
    public CacheMap(long exp, int size) {
    }
    public Object get(String k) {
        throw new UnsupportedOperationException();
    }
    public void put(String k, Object v) {
        throw new UnsupportedOperationException();
    }
    public Object remove(String k) {
        throw new UnsupportedOperationException();
    }
}
