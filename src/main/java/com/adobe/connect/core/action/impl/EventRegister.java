/*
 * Registers a user for an event by turning the caller's parameter map into an event-register API
 * request and the reply into a flat result map. execute sorts each String[] parameter: keys that
 * parse as a long become custom-field interaction IDs, paired by list position with their first
 * value as the response, while every other key passes through with only its first value. It then
 * opens an API session, posts the command along with the caller's session ID, and hands the result
 * to parseResult. parseResult copies the status codes and adds either the invalid-field or
 * no-access details, or, on success, the session cookie.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.util.APIUtil;
import com.adobe.connect.core.util.ContentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Action class for registering a user for an event
 *
 */
public class EventRegister implements Action {

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> execute(Map<String, Object> params)
            throws ConnectServiceException, APIException {

        // Every value here is a String array, but each pass-through key carries only the first
        // value it arrived with.
        Map<String, String[]> commandParams = new HashMap<String, String[]>();

        /**
         * Retrieve basic params other than filters, custom response fields
         */
        Set<String> keys = params.keySet();
        String value = null;
        Object obj = null;
        boolean parseable = false;

        List<String> interactions = new ArrayList<String>();
        List<String> responses = new ArrayList<String>();

        // Entries whose value is not a String[] are skipped, so the connect-server-url and
        // connect-session-id entries, read later as plain Strings, never reach the command.
        for (String key : keys) {
            obj = params.get(key);

            if (obj instanceof String[]) {

                // Only the first element is used, so any extra values for the same key are
                // dropped.
                value = ((String[]) params.get(key))[0];

                try {
                    // A numeric key such as "205" marks a custom response field whose key is its
                    // interaction ID, while a key such as "first-name" does not parse. Both
                    // branches assign parseable, so no value carries over from the previous key.
                    Long.parseLong(key);
                    parseable = true;
                } catch (NumberFormatException ex) {
                    parseable = false;
                }

                if (parseable) {

                    // Null or empty answers are skipped together, which keeps the two lists the
                    // same length and aligned, so the ID at index i belongs to the response at
                    // index i.
                    if (value != null && !value.equals("")) {
                        interactions.add(key);
                        responses.add(value);
                    }

                } else {
                    // Non-numeric keys are copied even when the value is null.
                    commandParams.put(key, new String[]{value});
                }

            }

        }


        /**
         * Set interaction IDs and the responses for custom fields in the
         * command parameters
         */
        if (!interactions.isEmpty()) {
            // For example, "101"→"a" and "205"→"b" give interaction-id ["101","205"] and response
            // ["a","b"], both in the map's iteration order.
            String[] interactionsArr = new String[interactions.size()];
            commandParams.put("interaction-id", interactions.toArray(interactionsArr));
        }

        // This holds exactly when interactions is non-empty, because both lists are filled in the
        // same step.
        if (!responses.isEmpty()) {
            String[] responsesArr = new String[responses.size()];
            commandParams.put("response", responses.toArray(responsesArr));
        }

        /**
         * Retrieve the session ID to send with the command
         */

        String sessionId = ((String[]) params.get("session")) != null ? ((String[]) params.get("session"))[0] : null;

        String connectServerUrl = (String) params.get("connect-server-url");
        String connectSessionId = (String) params.get("connect-session-id");


        APISession connectAPISession = null;

        // With a Connect session ID, the API session is bound to it; without one, it is built from
        // the server URL alone.
        if (connectSessionId != null) {
            connectAPISession = APIUtil.createAPISession(connectSessionId, connectServerUrl);
        } else {
            connectAPISession = APIUtil.createAPISession(connectServerUrl);
        }

        APIRequest command = new APIRequest(APIName.EVENT_REGISTER, null, commandParams);

        // The user session ID taken from the "session" parameter goes with the post and may be
        // null.
        APIResult result = connectAPISession.apiPost(command, sessionId);

        return parseResult(result);

    }

    /**
     * Parses the APIResult into a response map
     */

    private Map<String, Object> parseResult(APIResult result) throws ConnectServiceException {

        // code and subcode are always present, and the later branches may overwrite subcode.
        Map<String, Object> responseMap = new HashMap<String, Object>();
        String statusCode = result.getStatusCode();

        responseMap.put("code", statusCode);
        responseMap.put("subcode", result.getStatusSubCode());

        // The first status check ignores case, but the code re-read from the status element below
        // must be exactly "invalid".
        if (!"ok".equalsIgnoreCase(statusCode)) {

            Element response = result.getResponse();
            Element statusElement = response.getChild("status");

            statusCode = statusElement.getAttributeValue("code");

            if ("invalid".equals(statusCode)) {

                // An invalid child wins over no-access, and only the no-access case replaces the
                // subcode with "no-access".
                if (null != statusElement.getChild("invalid")) {

                    Element invalidElement = statusElement.getChild("invalid");

                    responseMap.put("reasonfield", invalidElement.getAttributeValue("field"));
                    responseMap.put("min", invalidElement.getAttributeValue("min"));
                    responseMap.put("max", invalidElement.getAttributeValue("max"));

                } else if (null != statusElement.getChild("no-access")) {

                    responseMap.put("subcode", "no-access");

                    Element noAccessElement = statusElement.getChild("no-access");
                    responseMap.put("account-id", noAccessElement.getAttributeValue("account-id"));
                    responseMap.put("user-id", noAccessElement.getAttributeValue("user-id"));

                }

            }

        } else {

            // On success, the session cookie from the result is returned under BREEZESESSION.
            String sessionCookie = ContentUtils.getCookie(result);
            responseMap.put("BREEZESESSION", sessionCookie);

        }

        return responseMap;
    }

}
