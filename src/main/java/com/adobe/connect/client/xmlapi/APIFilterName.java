package com.adobe.connect.client.xmlapi;

/**
 * Kinds of APIFilter. The request parameter each one becomes is built in APIRequest.getParams().
 */
public enum APIFilterName {

    /**
     * ROWCOUNT and STARTROW read only the value. ASC and DESC read only the field.
     */
    ASC, DESC, EQUALS, ROWCOUNT, STARTROW, SAME_AND_AFTER_DATE, SAME_AND_BEFORE_DATE
}
