/*
 * Asks the Connect XML API for an event's social-login settings and turns the reply into a map for
 * the caller. The constructor compiles every XPath expression once. execute opens a session, sends
 * the event and account ids, and always puts the reply's status code and subcode in the map. Only
 * an "ok" status runs parseFields, which builds an EventSocialInfo with its list of social
 * providers. An "invalid" status with a no-access child instead adds a "no-access" subcode and the
 * account and user ids taken from that child.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.info.EventSocialInfo;
import com.adobe.connect.core.info.IDPSocialProvider;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.APIUtil;
import com.adobe.connect.core.util.ConnectUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Action implementation for fetching event-social-info
 */
public class FetchEventSocialInfo implements Action
{
    /**
     * The first four paths are evaluated against the response root; the last three (provider name,
     * id and scope) are evaluated against one idp-social-provider element at a time inside
     * parseFields.
     */
    private final XPath EVENT_SOCIAL_ENABLED;
    private final XPath EVENT_ID;
    private final XPath ACCOUNT_ID;
    private final XPath ACCOUNT_SOCIAL_ENABLED;
    private final XPath EVENT_SOCIAL_PROVIDERS;
    private final XPath EVENT_SOCIAL_PROVIDER_NAME;
    private final XPath EVENT_SOCIAL_PROVIDER_ID;
    private final XPath EVENT_SOCIAL_PROVIDER_SCOPE;


    /**
     * If any expression fails to compile, the JDOMException is rethrown as an INTERNAL_ERROR
     * ConnectServiceException, so no instance is ever left with an unset path.
     */
    public FetchEventSocialInfo() throws ConnectServiceException
    {
        try
        {
            ACCOUNT_SOCIAL_ENABLED = XPath.newInstance("./account-social-info/enabled");
            ACCOUNT_ID = XPath.newInstance("./account-social-info/account-id");
            EVENT_SOCIAL_ENABLED = XPath.newInstance("./event-social-info/enabled");
            EVENT_ID  = XPath.newInstance("./event-social-info/event-id");
            EVENT_SOCIAL_PROVIDERS = XPath.newInstance("./event-social-providers/idp-social-provider");
            EVENT_SOCIAL_PROVIDER_NAME = XPath.newInstance("./name");
            EVENT_SOCIAL_PROVIDER_SCOPE = XPath.newInstance("./scope");
            // Selects an attribute rather than a child element, so parseFields reads it with
            // ConnectUtil.parseAttribute instead of parseField.
            EVENT_SOCIAL_PROVIDER_ID = XPath.newInstance("@social-id");
        }
        catch (JDOMException e)
        {
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
                "Exception while instantiating event social field", e);
        }
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> params) throws ConnectServiceException, APIException
    {
        // APIRequest takes a map of string arrays, so even single values below are wrapped in
        // one-element arrays.
        Map<String, String[]> commandParams = new HashMap<String, String[]>();
        String connectServerUrl = (String)params.get("connect-server-url");
        String connectSessionId = (String)params.get("connect-session-id");
        
        APISession connectAPISession = null;
        // A caller-supplied session id is reused with the server URL; without one, a session is
        // opened from the URL alone.
        if(connectSessionId != null){
            connectAPISession = APIUtil.createAPISession(connectSessionId,
                connectServerUrl);
        }else{
            connectAPISession = APIUtil.createAPISession(connectServerUrl);
        }
        
        // Create Request
        // Fill up the parameter map
        
        // Event id
        Object eventIdObject = params.get("event-id");
        // The event id may arrive as one String or already as a String[]. A String is wrapped, as
        // in "17" becoming {"17"}. Any other value, including a missing key, goes to the cast, so
        // null is stored as null.
        if(eventIdObject instanceof String)
        {
        	commandParams.put("event-id", new String[]{(String)params.get("event-id")});
        }
        else
        {
        	commandParams.put("event-id", (String[])params.get("event-id") );
        }

        // Account id
        Object accountIdObject = params.get("account-id");
        // Same handling as the event id: a String is wrapped, a String[] is stored as is, and a
        // missing key stores null.
        if(accountIdObject instanceof String)
        {
        	commandParams.put("account-id", new String[]{(String)params.get("account-id")});
        }
        else
        {
        	commandParams.put("account-id", (String[])params.get("account-id") );
        }

        // No filters are sent; the two ids are the only request parameters.
        APIRequest command = new APIRequest(APIName.EVENT_SOCIAL_INFO,
            null, commandParams);

        APIResult result = connectAPISession.apiPost(command);
        
        Map<String, Object> responseMap = new HashMap<String, Object>();
        
        // Fill the response map with attributes from apiResult
        responseMap.put("code", result.getStatusCode());
        // Set from the result first; the no-access branch below may overwrite it with "no-access".
        responseMap.put("subcode", result.getStatusSubCode());
        
        String statusCode = result.getStatusCode();
        
        if ("ok".equals(statusCode))
        {
        	responseMap.put("event-social-info", parseFields(result));
        }
        else if("invalid".equals(statusCode))
        {
        	// Re-reads the code straight from the status element's code attribute, and the check
        	// below tests that value again together with a no-access child.
        	Element response = result.getResponse();
            Element statusElement = response.getChild("status");
            statusCode = statusElement.getAttributeValue("code");
            
            if ((("invalid").equals(statusCode))
                && (null != statusElement.getChild("no-access")))
            {
                responseMap.put("subcode", "no-access");
                Element noAccessElement = statusElement.getChild("no-access");
                // Both ids come from attributes of the no-access element, so either is null when
                // its attribute is absent.
                responseMap.put("account-id", noAccessElement.getAttributeValue("account-id"));
                responseMap.put("user-id", noAccessElement.getAttributeValue("user-id"));
            }
        }
        
        // When the status is neither "ok" nor "invalid", the map holds only code and subcode.
        return responseMap;
    }
    
    /**
     * Missing elements keep their defaults: -1 for each id and false for each flag. A reply with
     * account-id 42, account enabled "true" and no event-social-info yields EventSocialInfo(42,
     * true, -1, false, empty list). Non-numeric id text makes Long.parseLong throw
     * NumberFormatException, which is not caught here and reaches the caller.
     */
    private EventSocialInfo parseFields(APIResult result)
        throws ConnectServiceException
    {
        try
        {
            boolean isAccountSocialEnabled = false;
            long accountId = -1L;
            boolean isEventSocialEnabled = false;
            long eventId = -1L;
            Element responseElement = result.getResponse();
            
            Element accountSocialEnabled = (Element)ACCOUNT_SOCIAL_ENABLED.selectSingleNode(responseElement);
            if(accountSocialEnabled!=null)
            {
            	// The match is exact and case-sensitive, so "TRUE" or "1" leave the flag false.
            	isAccountSocialEnabled = "true".equals(accountSocialEnabled.getValue());
            }

            Element accountIdElement = (Element)ACCOUNT_ID.selectSingleNode(responseElement);
            if(accountIdElement!=null)
            {
            	accountId = Long.parseLong(accountIdElement.getValue());
            }

            Element eventSocialEnabled = (Element)EVENT_SOCIAL_ENABLED.selectSingleNode(responseElement);
            if(eventSocialEnabled != null)
            {
            	isEventSocialEnabled = "true".equals(eventSocialEnabled.getValue());
            }

            Element eventIdElement = (Element)EVENT_ID.selectSingleNode(responseElement);
            if(eventIdElement!=null)
            {
            	eventId = Long.parseLong(eventIdElement.getValue());
            }
            // Stays empty unless event social login is enabled; providers present in the reply are
            // ignored when the flag is false.
            List<IDPSocialProvider> socialProviderList = new LinkedList<IDPSocialProvider>();
            
            // event social providers
            if(isEventSocialEnabled)
            {
	            // Returns every matching provider element in document order; none gives an empty
	            // list and no providers.
	            List socialProvidersNodes = EVENT_SOCIAL_PROVIDERS.selectNodes(responseElement);
	
	            Element idpSocialProviderElement = null; 
	            IDPSocialProvider socialProvider = null;
	            String name = null;
	            String scope = null;
	
	            Iterator socialProvidersNodesIter = socialProvidersNodes.iterator();
	            while (socialProvidersNodesIter.hasNext())
	            {
	            	idpSocialProviderElement = (Element)socialProvidersNodesIter.next();
	            	name = ConnectUtil.parseField(EVENT_SOCIAL_PROVIDER_NAME, idpSocialProviderElement);
	            	scope = ConnectUtil.parseField(EVENT_SOCIAL_PROVIDER_SCOPE, idpSocialProviderElement);
	            	// The social-id attribute must hold a number, or parseLong throws and the
	            	// whole parse fails rather than skipping this provider.
	            	long socialId = Long.parseLong(ConnectUtil.parseAttribute(EVENT_SOCIAL_PROVIDER_ID, idpSocialProviderElement));
	            	socialProvider = new IDPSocialProvider(socialId, name, scope);
	            	socialProviderList.add(socialProvider);
	            }
            }

            EventSocialInfo eventSocialInfo = new EventSocialInfo( accountId, isAccountSocialEnabled,
            				eventId, isEventSocialEnabled, socialProviderList);
            
            return eventSocialInfo;
        }
        catch (JDOMException e)
        {
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
                "Exception while parsing through event social info response", e);
        }
    }
}
