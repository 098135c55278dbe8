package com.adobe.connect.core.servlets;

/**
 * Whether an attendee can log in to an event now, as decided by
 * {@link com.adobe.connect.core.util.ConnectUtil#eventLoginAvailability}.
 */
public enum LoginAvailability {

    /** The event has not begun yet. */
    NOT_STARTED,

    /** The event has ended. */
    TOO_LATE,

    /** The event is running: login is allowed. */
    CAN_LOGIN
}
