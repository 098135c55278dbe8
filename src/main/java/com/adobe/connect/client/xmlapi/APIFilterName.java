package com.adobe.connect.client.xmlapi;
public enum APIFilterName { ASC, DESC, EQUALS, ROWCOUNT, STARTROW, SAME_AND_AFTER_DATE, SAME_AND_BEFORE_DATE }
