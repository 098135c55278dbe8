package com.adobe.connect.core.servlets.exception;

/**
 * Custom ConnectService excetion class. 
 * 
 * 
 */
public class ConnectServiceException extends Exception {

    /** Error Code */
    private FailureCode errorCode;

    /**
     * Constructor to initialize error cause
     * 
     * @param errorCode
     *            - FailureCode
     * @param exceptionCause
     *            - Throwable
     */
    public ConnectServiceException(final FailureCode errorCode, final Throwable exceptionCause) {
        // With only a cause, the message is taken from the cause's toString.
        super(exceptionCause);
        this.errorCode = errorCode;
    }

    /**
     * Constructor to initialize error code
     * 
     * @param errorCode
     *            - FailureCode
     */
    public ConnectServiceException(FailureCode errorCode) {
        // Carries a failure code with no message and no cause.
        super();
        this.errorCode = errorCode;
    }

    /**
     * Constructor to initialize error message
     * 
     * @param errorCode
     *            - FailureCode
     * @param errorMessage
     *            - String
     */
    public ConnectServiceException(final FailureCode errorCode, final String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    /**
     * Constructor to initialize error message and cause
     * 
     * @param errorCode
     *            - FailureCode
     * @param errorMessage
     *            - String
     * @param exceptionCause
     *            - Throwable
     */
    public ConnectServiceException(final FailureCode errorCode, final String errorMessage, final Throwable exceptionCause) {
        super(errorMessage, exceptionCause);
        this.errorCode = errorCode;
    }

    /**
     * Used by callers to tell failures apart, instead of parsing the message.
     */
    public FailureCode getErrorCode() {
        return errorCode;
    }

    /**
     * The code can be replaced after construction, so callers should read it when they handle the
     * exception.
     */
    public void setErrorCode(FailureCode errorCode) {
        this.errorCode = errorCode;
    }

}
