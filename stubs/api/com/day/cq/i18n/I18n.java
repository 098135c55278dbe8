/*
 * Stand-in for the content host's translation helper: looks keys up in a resource bundle.
 */
package com.day.cq.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18n {

    private final ResourceBundle resourceBundle;

    public I18n(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    /**
     * The bundle's text for the key, or the key itself when the bundle has none.
     */
    public String get(String text) {
        if (resourceBundle == null || text == null) {
            return text;
        }
        try {
            return resourceBundle.getString(text);
        } catch (MissingResourceException e) {
            return text;
        }
    }
}
