/*
 * Sends a password-reset request to the Connect server and returns its status. execute opens an
 * API session and copies the optional "login", "login-url" and "account-id" parameters into the
 * command. It then posts RESET_PASSWORD and hands the result to parseResult, which flattens it
 * into a response map.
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

public class ResetPassword implements Action {


	@Override
	public Map<String, Object> execute(Map<String, Object> params) throws ConnectServiceException, APIException {

        Map<String,String[]> commandParams=new HashMap<String,String[]>();
        String connectServerUrl = (String) params
                .get("connect-server-url");
        String connectSessionId = (String) params
                .get("connect-session-id");

        // An existing session id is reused when supplied; otherwise a session is created from the
        // server URL only.
        APISession connectAPISession;
        if (connectSessionId != null) 
        {
            connectAPISession = APIUtil.createAPISession(connectSessionId, connectServerUrl);
        } 
        else 
        {
            connectAPISession = APIUtil.createAPISession(connectServerUrl);

        }
        String login = null;
        // Each optional parameter arrives as a String array and only its first element is
        // forwarded. An absent parameter is left out of the command rather than sent empty.
        if(((String [])params.get("login"))!=null){
            login = ((String [])params.get("login"))[0];
        }
        if(login!=null){
            commandParams.put("login", new String[]{login});
        }

        String loginUrl = null;
        if(((String [])params.get("login-url"))!=null){
            loginUrl = ((String [])params.get("login-url"))[0];
        }
        if(loginUrl!=null){
            commandParams.put("login-url", new String[]{loginUrl});
        }


        String accountId = null;
        if(((String [])params.get("account-id"))!=null){
            accountId = ((String [])params.get("account-id"))[0];
        }
        if(accountId!=null){
            commandParams.put("account-id", new String[]{accountId});

        }
        APIRequest command = new APIRequest(APIName.RESET_PASSWORD, null,commandParams);

        // Nothing here catches, so an APIException from the post reaches the caller unwrapped.
        APIResult result = connectAPISession.apiPost(command);
        return parseResult(result);

    }
	
    /**
     * Copies the status code, subcode and raw result XML into the map, and also stores the whole
     * APIResult under "responseForgot".
     */
    private Map<String, Object> parseResult(APIResult result) throws ConnectServiceException {       
       
        Map<String, Object> responseMap = new HashMap<String, Object>();
        responseMap.put("code", result.getStatusCode());
        responseMap.put("subcode", result.getStatusSubCode());
        responseMap.put("xml-response", result.getResultXML());
        responseMap.put("responseForgot",result);

        return responseMap;
    }


}
