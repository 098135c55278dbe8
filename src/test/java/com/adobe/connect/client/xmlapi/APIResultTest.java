/*
 * Checks how APIResult reads the status element of a parsed XML API response. The code comes from
 * the code attribute of status. The subcode comes from that element's own subcode attribute, or
 * else from the subcode of a child element, and is null when neither exists.
 */
package com.adobe.connect.client.xmlapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class APIResultTest {

    private static APIResult result(String xml) throws Exception {
        // The root is detached from its document, so APIResult receives a standalone element.
        return new APIResult((Element) new SAXBuilder().build(new StringReader(xml)).getRootElement().detach());
    }

    @Test
    void statusCodeAndSubCode() throws Exception {
        APIResult fromAttribute = result("<results><status code=\"no-access\" subcode=\"denied\"/></results>");
        assertEquals("no-access", fromAttribute.getStatusCode());
        assertEquals("denied", fromAttribute.getStatusSubCode());

        APIResult fromChild = result(
                "<results><status code=\"invalid\"><invalid field=\"login\" subcode=\"duplicate\"/></status></results>");
        assertEquals("invalid", fromChild.getStatusCode());
        assertEquals("duplicate", fromChild.getStatusSubCode());

        assertNull(result("<results><status code=\"ok\"/></results>").getStatusSubCode());
    }
}
