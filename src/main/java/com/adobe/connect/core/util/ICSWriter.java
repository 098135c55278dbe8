package com.adobe.connect.core.util;
import java.util.*; import com.adobe.connect.core.models.impl.EventImpl;
public class ICSWriter {
    public ICSWriter() {
    }
    public java.io.ByteArrayOutputStream write(List<EventImpl> l, TimeZone tz, String email, String desc) throws java.io.IOException {
        throw new UnsupportedOperationException();
    }
}
