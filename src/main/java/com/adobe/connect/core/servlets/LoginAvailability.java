package com.adobe.connect.core.servlets;
public enum LoginAvailability { NOT_STARTED, TOO_LATE }
