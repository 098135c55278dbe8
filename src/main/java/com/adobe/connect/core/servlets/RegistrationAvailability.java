package com.adobe.connect.core.servlets;

/**
 * Whether and how a visitor can register for an event now, as decided by
 * {@link com.adobe.connect.core.util.ConnectUtil#eventRegistrationAvailability}.
 */
public enum RegistrationAvailability {

    /** The event has not begun and only registration at the time of the event is allowed. */
    NOT_STARTED,

    /** The event has ended, or it is running and only registration in advance was allowed. */
    TOO_LATE,

    /** The event is running: after registering, the attendee goes straight into the event. */
    CAN_JOIN,

    /** Registration is open but needs the host's approval: the form only submits a request. */
    SUBMIT,

    /** Registration in advance is open and needs no approval. */
    REGISTER
}
