/*
 * Sends an event resolve-message request to a Connect server and returns the reply status along
 * with the resolved message text. execute opens an API session, copies event-id and raw-msg into
 * the request parameters, and posts the request. On an "ok" status it reads the message out of the
 * XML response, plus the event owner email when the caller asked for it. Both values are found
 * with XPath expressions compiled once in the constructor. Any other status returns only code and
 * subcode.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.APIUtil;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchResolvedMsg implements Action {
    protected static final Logger log = LoggerFactory.getLogger(FetchResolvedMsg.class);
    
    /**
     * Resolved relative to the response root element, selecting the msg child of resolved-msg;
     * compiled once per instance and reused by every execute call.
     */
    private final XPath RESOLVED_MESSAGE;
    private final XPath OWNER_EMAIL_XPATH;
    
    /**
     * A failure to compile either XPath is rethrown as an INTERNAL_ERROR ConnectServiceException,
     * so construction itself can fail.
     */
    public FetchResolvedMsg() throws ConnectServiceException {
        try {
            RESOLVED_MESSAGE = XPath.newInstance("./resolved-msg/msg");
            OWNER_EMAIL_XPATH = XPath.newInstance("./eventOwnerEmail/email");
        } catch (JDOMException ex) {
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR, "Exception while instantiating FetchResolvedMsg field", ex);
        }
    }
    
    public Map<String, Object> execute(Map<String, Object> params)
            throws ConnectServiceException, APIException {
        Map<String, String[]> commandParams = new HashMap<String, String[]>();
        
        String connectServerUrl = (String) params.get("connect-server-url");
        String connectSessionId = (String) params.get("connect-session-id");
        APISession connectAPISession = null;
        // With a session id the request runs inside that existing session; without one, a session
        // is created from the server URL alone.
        if (connectSessionId != null) {
            connectAPISession = APIUtil.createAPISession(connectSessionId, connectServerUrl);
        } else {
            connectAPISession = APIUtil.createAPISession(connectServerUrl);
        }
        
        Object eventIdObject = params.get("event-id");
        // Accepts either a lone String or a String array, because API parameters are String
        // arrays; a String such as "123" becomes {"123"}. A missing key stores null, and any other
        // type fails the cast with ClassCastException.
        if (eventIdObject instanceof String) {
            commandParams.put("event-id", new String[] { (String) params.get("event-id") });
        } else {
            commandParams.put("event-id", (String[]) params.get("event-id"));
        }
        
        // Same String-or-array handling as event-id.
        Object rawConfirmMsgObject = params.get("raw-msg");
        if (rawConfirmMsgObject instanceof String) {
            commandParams.put("raw-msg", new String[] { (String) params.get("raw-msg") });
        } else {
            commandParams.put("raw-msg", (String[]) params.get("raw-msg"));
        }
        
        String fetchOwnerEmail = (String)params.get("fetch-event-owner-email");
        // The flag is forwarded only when present, and its presence also decides below whether the
        // owner email is parsed from the reply.
        if(fetchOwnerEmail != null){
            commandParams.put("fetch-event-owner-email", new String[]{fetchOwnerEmail});
        }        
        
        APIRequest command = new APIRequest(APIName.EVENT_RESOLVE_MSG, null, commandParams);
        APIResult result = connectAPISession.apiPost(command);
        
        Map<String, Object> responseMap = new HashMap<String, Object>();
        // Code and subcode are returned for every status, so callers can tell failures apart
        // without any parsed body.
        responseMap.put("code", result.getStatusCode());
        responseMap.put("subcode", result.getStatusSubCode());
        String statusCode = result.getStatusCode();
        // The body is parsed only on "ok"; a status of "no-data", for example, yields a map
        // holding just code and subcode.
        if ("ok".equals(statusCode)) {
            responseMap.put("event-resolved-msg", parseResult(result));
            if(fetchOwnerEmail != null){
                responseMap.put("event-owner-email", parseEventOwnerEmail(result));
            }
        } 
        return responseMap;    
    }
    
    /**
     * Returns the text of the first email node under eventOwnerEmail, or null when the response
     * has no such node.
     */
    private String parseEventOwnerEmail(APIResult result) throws ConnectServiceException {
        Element resultElement = result.getResponse();
        String ownerEmail = null;
        Element ownerEmailElement = null;
        
        try {
            ownerEmailElement = (Element) OWNER_EMAIL_XPATH.selectSingleNode(resultElement);
        } catch (JDOMException e) {
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
            "Exception while parsing through event list response", e);
        }
        
        if (ownerEmailElement != null) {
            ownerEmail = ownerEmailElement.getValue();
        }
        return ownerEmail;                        
    }
    
    /**
     * Returns the text value of the first msg element, or null when it is absent, in which case
     * null is stored under event-resolved-msg.
     */
    private String parseResult(APIResult result) throws ConnectServiceException {
        
        Element resultElement = result.getResponse();
        String resolvedMsgString = null;
        
        Element resolvedMsgElement = null;
        
        try {
            resolvedMsgElement = (Element) RESOLVED_MESSAGE.selectSingleNode(resultElement);
        } catch (JDOMException e) {
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
            "Exception while parsing through event resolve msg response", e);
        }
        
        if (resolvedMsgElement != null) {
            resolvedMsgString = resolvedMsgElement.getValue();
        }
        return resolvedMsgString;
    }
}
