package com.adobe.connect.core.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers for URLs and version strings.
 */
public class TextUtils {

    /**
     * Appends a query parameter to a URL, with "?" when the URL has no query yet and "&" otherwise.
     *
     * @param url the URL
     * @param name the parameter name, appended as it is
     * @param value the parameter value, URL-encoded; null leaves the URL unchanged
     * @return the URL with the parameter
     */
    public static String appendToUrl(String url, String name, String value) {
        if (value == null) {
            return url;
        }
        // Only the value is encoded, with a space becoming "+". Any "?" in the URL counts as an
        // existing query.
        return url + (url.indexOf('?') < 0 ? "?" : "&") + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Compares dotted version strings numerically, segment by segment. A missing segment counts as 0
     * ("9.1" equals "9.1.0"), and only the leading digits of a segment count ("12b" is 12).
     *
     * @param v1 the first version
     * @param v2 the second version
     * @return a negative number, zero or a positive number as v1 is lower than, equal to or higher than v2
     */
    public static int compareVersions(String v1, String v2) {
        // Split drops trailing empty strings, so "9.1." has the same segments as "9.1".
        String[] segments1 = v1.split("\\.");
        String[] segments2 = v2.split("\\.");
        for (int i = 0; i < Math.max(segments1.length, segments2.length); i++) {
            int diff = Integer.compare(segmentValue(segments1, i), segmentValue(segments2, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int segmentValue(String[] segments, int index) {
        // Everything from the first non-digit is cut, so "12b" gives 12 and "b12" gives 0.
        String digits = index < segments.length ? segments[index].trim().replaceAll("\\D.*", "") : "";
        // A segment of more than ten digits can overflow int and throw NumberFormatException.
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
