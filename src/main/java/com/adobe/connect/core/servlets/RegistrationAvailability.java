package com.adobe.connect.core.servlets;
public enum RegistrationAvailability { NOT_STARTED, TOO_LATE, CAN_JOIN, SUBMIT }
