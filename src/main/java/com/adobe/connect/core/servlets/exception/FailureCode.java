package com.adobe.connect.core.servlets.exception;

/**
 * Error codes of ConnectServiceException, written to clients in lower case with '-' for '_'.
 */
public enum FailureCode {

    API_ERROR, DUPLICATE_NAME, EXISTING_CONFIG, INTERNAL_ERROR, LOGIN_ERROR, NOT_SUPPORTED, NO_ACCESS, NO_DATA, REPOSITORY_ERROR;

    @Override
    public String toString() {
        // NO_ACCESS is written as "no-access". Renaming a constant changes the text clients
        // receive.
        return super.toString().toLowerCase().replace('_', '-');
    }
}
