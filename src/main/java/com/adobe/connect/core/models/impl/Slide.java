package com.adobe.connect.core.models.impl;
public class Slide {
    public String name;
    public Slide(String title, String desc, String img, String name, String path, String begin, String end) {
    }
    public void setTimeZoneTime(String s) {
        throw new UnsupportedOperationException();
    }
    public void setHasImage(boolean b) {
        throw new UnsupportedOperationException();
    }
}
