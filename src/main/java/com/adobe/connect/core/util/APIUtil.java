package com.adobe.connect.core.util;

import java.util.Map;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIFilter;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.client.xmlapi.APISessionUser;
import com.adobe.connect.client.xmlapi.ServerInfo;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;

/**
 * Sessions to the conferencing server's XML API.
 */
public class APIUtil {

    /**
     * This is a label only. ServerInfo does not store the name, so every session gets the same
     * one.
     */
    private static final String SERVER_NAME = "C1";

    /**
     * Creates an anonymous session.
     * @param connectServerUrl the conferencing server's URL.
     * @return the session.
     */
    public static APISession createAPISession(String connectServerUrl) {
        return new APISession(new ServerInfo(SERVER_NAME, connectServerUrl));
    }

    /**
     * Creates a session that sends the given session id as cookie.
     * @param connectSessionId the session id on the conferencing server.
     * @param connectServerUrl the conferencing server's URL.
     * @return the session.
     */
    public static APISessionUser createAPISession(String connectSessionId, String connectServerUrl) {
        APISessionUser session = new APISessionUser(new ServerInfo(SERVER_NAME, connectServerUrl));
        // The id is attached as the session cookie. No login happens here and the id is not
        // checked.
        session.setConnectSessionCookie(connectSessionId);
        return session;
    }

    /**
     * Calls one action, with the session when the id is not null, else anonymously. The status is not checked.
     * @return the result.
     * @throws ConnectServiceException API_ERROR when the call fails.
     */
    public static APIResult executeApi(String connectServerUrl, String connectSessionId, APIName apiName,
            APIFilter[] filters, Map<String, String[]> params) throws ConnectServiceException {
        // An empty id still takes the session path; only null makes the call anonymous.
        APISession session = connectSessionId != null ? createAPISession(connectSessionId, connectServerUrl)
                : createAPISession(connectServerUrl);
        try {
            // A reply with a failed status is returned as a result, not thrown. Callers must check
            // getStatusCode().
            return session.apiPost(new APIRequest(apiName, filters, params));
        } catch (APIException e) {
            // The APIException error code is not copied over; it is still reachable through the
            // cause.
            throw new ConnectServiceException(FailureCode.API_ERROR, e.getMessage(), e);
        }
    }
}
