/*
 * Holds a password policy as strings. A default replaces each of the four main rules the caller
 * passes as null. The special-character set and its requirement flag have no default and may stay
 * null.
 */
package com.adobe.connect.core.info;

public class PasswordRules {

    /**
     * Defaults are text, like the values they replace. Nothing here parses the lengths or checks
     * the minimum against the maximum.
     */
    private static final String DEFAULT_MIN_LENGTH = "4";
    private static final String DEFAULT_MAX_LENGTH = "32";
    private static final String DEFAULT_REQUIRES_CAPITAL_LETTER = "no";
    private static final String DEFAULT_REQUIRES_DIGIT = "no";

    private final String maxLength;
    private final String minLength;
    private final String requiresCapitalLetter;
    private final String requiresDigit;
    private final String specialChar;
    private final String requiresSpecialCharacters;

    public PasswordRules(String minLength, String maxLength, String requiresCapitalLetter, String requiresDigit,
            String specialChar, String requiresSpecialCharacters) {
        // For example, (null, "16", null, "yes", null, null) gives minimum "4", maximum "16",
        // capital "no", digit "yes" and both special-character rules null. An empty string is
        // kept, since only null is replaced.
        this.minLength = minLength != null ? minLength : DEFAULT_MIN_LENGTH;
        this.maxLength = maxLength != null ? maxLength : DEFAULT_MAX_LENGTH;
        this.requiresCapitalLetter = requiresCapitalLetter != null ? requiresCapitalLetter
                : DEFAULT_REQUIRES_CAPITAL_LETTER;
        this.requiresDigit = requiresDigit != null ? requiresDigit : DEFAULT_REQUIRES_DIGIT;
        this.specialChar = specialChar;
        this.requiresSpecialCharacters = requiresSpecialCharacters;
    }

    public String getMinLength() {
        return minLength;
    }

    public String getMaxLength() {
        return maxLength;
    }

    public String getRequiresCapitalLetter() {
        return requiresCapitalLetter;
    }

    public String getRequiresDigit() {
        return requiresDigit;
    }

    public String getSpecialChar() {
        return specialChar;
    }

    public String getRequiresSpecialCharacters() {
        return requiresSpecialCharacters;
    }
}
