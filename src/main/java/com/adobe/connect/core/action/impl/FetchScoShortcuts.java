/*
 * Posts a SCO shortcuts request to a Connect server with no request parameters and hands back the
 * raw response XML under "xml-response" without interpreting it. The request reuses an existing
 * session id when one is given, otherwise it opens a session from the server URL alone.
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

import java.util.HashMap;
import java.util.Map;

public class FetchScoShortcuts implements Action {

    

    public Map<String, Object> execute(Map<String, Object> params)
            throws ConnectServiceException, APIException {
        Map<String, String[]> commandParams = new HashMap<String, String[]>();
        
        String connectServerUrl = (String) params.get("connect-server-url");
        String connectSessionId = (String) params.get("connect-session-id");
        APISession connectAPISession = null;
        if (connectSessionId != null) {
            connectAPISession = APIUtil.createAPISession(connectSessionId, connectServerUrl);
        } else {
            connectAPISession = APIUtil.createAPISession(connectServerUrl);
        }

        // The parameter map is left empty; this request sends no filters.
        APIRequest command = new APIRequest(APIName.SCO_SHORTCUTS, null, commandParams);
        APIResult result = connectAPISession.apiPost(command);
        return parseResult(result);
    }
    /**
     * The status code is not examined, so an error reply is returned as XML just like a success,
     * and callers must inspect it themselves.
     */
    private Map<String, Object> parseResult(APIResult result)throws ConnectServiceException {
        Map<String, Object> responseMap = new HashMap<String, Object>();
        responseMap.put("xml-response", result.getResultXML());
        return responseMap;
    }

}
