/*
 * Tests TextUtils' version comparison, which compares segments as numbers and counts a missing
 * segment as 0, and appendToUrl, which skips a null value and form-encodes the rest.
 */
package com.adobe.connect.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TextUtilsTest {

    @Test
    void compareVersionsIsNumericAndPadsMissingSegments() {
        assertEquals(0, TextUtils.compareVersions("9.1", "9.1.0"));
        assertTrue(TextUtils.compareVersions("9.1", "9.1.2") < 0);
        assertTrue(TextUtils.compareVersions("10.0", "9.5") > 0);
        assertTrue(TextUtils.compareVersions("12.1.10", "12.1.9") > 0);
    }

    @Test
    void appendToUrl() {
        assertEquals("/page.html", TextUtils.appendToUrl("/page.html", "preview", null));
        assertEquals("/page.html?sco-id=1", TextUtils.appendToUrl("/page.html", "sco-id", "1"));
        // Because the URL already has a query, the new pair is joined with &, and a b&c is encoded
        // as a+b%26c.
        assertEquals("/page.html?sco-id=1&campaign-id=a+b%26c",
                TextUtils.appendToUrl("/page.html?sco-id=1", "campaign-id", "a b&c"));
    }
}
