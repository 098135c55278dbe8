package com.adobe.connect.core.servlets.exception;
public enum FailureCode { API_ERROR, DUPLICATE_NAME, EXISTING_CONFIG, INTERNAL_ERROR, LOGIN_ERROR, NOT_SUPPORTED, NO_ACCESS, NO_DATA, REPOSITORY_ERROR }
