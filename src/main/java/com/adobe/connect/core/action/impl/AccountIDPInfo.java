/*
 * Asks the XML API for an account's identity-provider authentication settings and flattens the
 * reply into a map of strings. The constructor compiles the XPath expressions once. execute opens
 * an API session, posts the request and passes the result to parseResult, which reads the first
 * idpauth element with those expressions. Every returned map has the "enabled" key; the other
 * fields are added only when that value is exactly "true".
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
import com.adobe.connect.core.util.ConnectUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class AccountIDPInfo implements Action {
    private final XPath ADOBECONNECT_MANAGED_USER_ALLOWED_XPATH;
    private final XPath ENABLED_XPATH;
    private final XPath IDP_AUTHENTICATED_USER_XPATH;
    private final XPath NAME_XPATH;
    private final XPath IDPAUTH_XPATH;

    /**
     * A failure to compile any expression becomes an INTERNAL_ERROR ConnectServiceException, so a
     * constructed instance always holds all five expressions.
     */
    public AccountIDPInfo() throws ConnectServiceException{
        try{
            IDPAUTH_XPATH = XPath.newInstance("./idpauth");
            ADOBECONNECT_MANAGED_USER_ALLOWED_XPATH = XPath.newInstance("./adobeconnect-managed-users-allowed");
            ENABLED_XPATH = XPath.newInstance("./enabled");
            IDP_AUTHENTICATED_USER_XPATH = XPath.newInstance("./idp-authenticated-user");
            NAME_XPATH = XPath.newInstance("./name");
        }catch (JDOMException exception) {
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR, "Exception while instantiating account idp fields", exception);
        }
        
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> params) throws ConnectServiceException, APIException {
      
        Map<String, String[]> commandParams = new HashMap<String, String[]>();
        String connectServerUrl = (String) params.get("connect-server-url");
        String connectSessionId = (String) params.get("connect-session-id");
        APISession connectAPISession = null;

        // A supplied session id reuses the caller's existing API session; without one, a new
        // session is created from the server URL alone.
        if (connectSessionId != null) {
            connectAPISession = APIUtil.createAPISession(connectSessionId, connectServerUrl);
        } else {
           connectAPISession  = APIUtil.createAPISession(connectServerUrl);
        }
                
        // account-id arrives as a String array and only its first value is sent; when it is
        // absent, the request goes out with no parameters.
        String accountId = (((String[])params.get("account-id")) != null)?((String[])params.get("account-id"))[0]:null;
        if(accountId != null){
            commandParams.put("account-id",new String[]{accountId});
        }
       

        APIRequest command = new APIRequest(APIName.ACCOUNT_IDP_INFO, null, commandParams);
        APIResult result = connectAPISession.apiPost(command);
        return parseResult(result);

    }
    private Map<String, Object> parseResult(APIResult result) throws ConnectServiceException{
        
        Map<String, Object> responseMap = new HashMap<String, Object>();
        
        try {
            List<Object> idpAuthElements = IDPAUTH_XPATH.selectNodes(result.getResponse());         
            // Only the first idpauth element is read; any later ones are ignored.
            if(idpAuthElements != null && !idpAuthElements.isEmpty()){
                Element idpAuthElement = (Element)idpAuthElements.get(0);
                String enabled = ConnectUtil.parseField(ENABLED_XPATH,idpAuthElement);
                
                responseMap.put("enabled", enabled);
                // The comparison is case-sensitive, so a null or "TRUE" value leaves only the
                // enabled key in the map.
                if("true".equals(enabled)){
                    responseMap.put("idp-authenticated-user", 
                            ConnectUtil.parseField(IDP_AUTHENTICATED_USER_XPATH,idpAuthElement));
                    responseMap.put("adobeconnect-managed-users-allowed", 
                            ConnectUtil.parseField(ADOBECONNECT_MANAGED_USER_ALLOWED_XPATH,idpAuthElement));
                    responseMap.put("name", ConnectUtil.parseField(NAME_XPATH,idpAuthElement));
                }
            } else{
                // A reply with no idpauth element is reported the same way as a disabled provider.
                responseMap.put("enabled", "false");
            }
        } catch (JDOMException e) {
            // An XPath evaluation failure is also reported as disabled instead of being thrown.
            responseMap.put("enabled", "false");
        }          
        return responseMap;
    }
}
