package com.adobe.connect.client.xmlapi;

/**
 * Failure of a call to the conferencing server XML API, with an error code telling which step failed.
 */
public class APIException extends Exception {

    /**
     * Codes are stored in errorCode. ERROR_ANY is what the message-only constructor sets, so it
     * names no particular step.
     */
    public static final int ERROR_ANY = 0;
    public static final int ERROR_SERVER_CONNECTING = 1;
    public static final int ERROR_API_RESPONSE_PARSING = 2;
    public static final int ERROR_API_INVALID_REQUEST = 3;

    /** Error code, one of the ERROR_ constants */
    private final int errorCode;

    /**
     * Constructor to initialize error message
     *
     * @param message
     *            - String
     */
    public APIException(String message) {
        super(message);
        this.errorCode = ERROR_ANY;
    }

    /**
     * Constructor to initialize error message, cause and code
     *
     * @param message
     *            - String
     * @param cause
     *            - Throwable
     * @param errorCode
     *            - one of the ERROR_ constants
     */
    public APIException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Callers branch on this code rather than on the message text. It is fixed at construction.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
