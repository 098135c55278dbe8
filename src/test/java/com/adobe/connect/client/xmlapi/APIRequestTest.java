/*
 * Checks how APIRequest builds its parameter map, with no server involved. Filter objects expand
 * into prefixed parameter names beside the caller's own parameters, and null inputs give an empty
 * map rather than null. A further test checks that the action name does not depend on the default
 * locale.
 */
package com.adobe.connect.client.xmlapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class APIRequestTest {

    @Test
    void filtersExpandIntoParams() {
        Map<String, String[]> params = new HashMap<>();
        params.put("csrf-token", new String[] { "t" });
        // Seven filters of every kind. Sort filters carry no value and give sort-<field>. EQUALS
        // gives filter-<field>, and the two date filters give filter-gte and filter-lte. ROWCOUNT
        // and STARTROW have no field and give filter-rows and filter-start.
        APIFilter[] filters = {
            new APIFilter("date-begin", APIFilterName.ASC, null),
            new APIFilter("name", APIFilterName.DESC, null),
            new APIFilter("event-category", APIFilterName.EQUALS, "live"),
            new APIFilter("date-end", APIFilterName.SAME_AND_AFTER_DATE, "2024-01-01T00:00:00Z"),
            new APIFilter("date-begin", APIFilterName.SAME_AND_BEFORE_DATE, "2024-12-31T00:00:00Z"),
            new APIFilter(null, APIFilterName.ROWCOUNT, "10"),
            new APIFilter(null, APIFilterName.STARTROW, "20") };

        Map<String, String[]> result = new APIRequest(APIName.EVENT_LIST, filters, params).getParams();

        // Seven filters plus one caller parameter make eight entries, so each filter adds exactly
        // one key and none overwrites csrf-token.
        assertEquals(8, result.size());
        assertArrayEquals(new String[] { "t" }, result.get("csrf-token"));
        // For a sort filter the lower-cased direction becomes the value.
        assertArrayEquals(new String[] { "asc" }, result.get("sort-date-begin"));
        assertArrayEquals(new String[] { "desc" }, result.get("sort-name"));
        assertArrayEquals(new String[] { "live" }, result.get("filter-event-category"));
        assertArrayEquals(new String[] { "2024-01-01T00:00:00Z" }, result.get("filter-gte-date-end"));
        assertArrayEquals(new String[] { "2024-12-31T00:00:00Z" }, result.get("filter-lte-date-begin"));
        assertArrayEquals(new String[] { "10" }, result.get("filter-rows"));
        assertArrayEquals(new String[] { "20" }, result.get("filter-start"));
    }

    @Test
    void paramsNeverNullAndNullArraysDropped() {
        // A null filter array and a null parameter map both give an empty map.
        assertTrue(new APIRequest(APIName.COMMON_INFO, null, null).getParams().isEmpty());
        // The cast selects the constructor overload whose second argument is a single String.
        assertTrue(new APIRequest(APIName.EVENT_INFO, (String) null, null).getParams().isEmpty());

        Map<String, String[]> params = new HashMap<>();
        params.put("tag-group", null);
        params.put("sco-id", new String[] { "2001" });
        // An entry whose array is null is dropped, so only sco-id survives.
        Map<String, String[]> result = new APIRequest(APIName.TAG_LIST, null, params).getParams();
        assertEquals(1, result.size());
        assertArrayEquals(new String[] { "2001" }, result.get("sco-id"));
    }

    @Test
    void actionNamesDoNotDependOnTheDefaultLocale() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("tr", "TR"));
            assertEquals("common-info", APIName.COMMON_INFO.toString());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
