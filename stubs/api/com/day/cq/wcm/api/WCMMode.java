/*
 * Stand-in for the content host's authoring mode.
 */
package com.day.cq.wcm.api;

import javax.servlet.ServletRequest;

public enum WCMMode {
    /**
     * This enum has only three modes; the public enum also has DESIGN, among others.
     */
    DISABLED, EDIT, PREVIEW;

    /**
     * The mode the host put on the request, DISABLED when none.
     */
    public static WCMMode fromRequest(ServletRequest req) {
        Object mode = req.getAttribute(WCMMode.class.getName());
        return mode instanceof WCMMode ? (WCMMode) mode : DISABLED;
    }
}
