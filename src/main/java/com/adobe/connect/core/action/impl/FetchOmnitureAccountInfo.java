/*
 * Reads an account's analytics tracking settings from the Connect XML API and returns them as one
 * OmnitureAcountInfo under "omniture-account-info". The constructor compiles four XPath
 * expressions, each rooted at a TestResult element. execute opens a session, sends the account id
 * with any filters the caller supplied, logs the reply at debug level and hands the response
 * element to parseCommandResult. Missing elements become null strings and a false in-use flag
 * rather than errors.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIFilter;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.info.OmnitureAcountInfo;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.APIUtil;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action implementation for fetching Omniture account info
 */
public class FetchOmnitureAccountInfo implements Action
{
    protected final static Logger log = LoggerFactory.getLogger(FetchOmnitureAccountInfo.class);
    /**
     * All four paths are evaluated against the response root and reach into its TestResult child;
     * three select elements and the last selects an attribute.
     */
    private final XPath REPORT_SUITE_ID_XPATH;
    private final XPath VISITOR_NAMESPACE_XPATH;
    private final XPath TRACKING_SERVER_XPATH;
    private final XPath IS_IN_USE_XPATH;

    public FetchOmnitureAccountInfo() throws ConnectServiceException
    {
        try
        {
            REPORT_SUITE_ID_XPATH = XPath
                .newInstance("./TestResult/report-suite-id");
            VISITOR_NAMESPACE_XPATH = XPath.newInstance("./TestResult/visitor-namespace");
            TRACKING_SERVER_XPATH = XPath.newInstance("./TestResult/tracking-server");
            // Selects an attribute node, so parseCommandResult casts the match to Attribute rather
            // than Element.
            IS_IN_USE_XPATH = XPath.newInstance("./TestResult/@is-in-use");
        }
        catch (JDOMException ex)
        {
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
                "Exception while instantiating OmnitureAccountInfo", ex);
        }
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> params)
        throws ConnectServiceException, APIException
    {
        String connectServerUrl = (String)params.get("connect-server-url");
        String connectSessionId = (String)params.get("connect-session-id");
        APISession connectAPISession = null;
        
        // Reuses the given session id when present, otherwise opens a session from the server URL
        // alone.
        if (connectSessionId != null)
        {
            connectAPISession = APIUtil.createAPISession(connectSessionId,
                connectServerUrl);
        }
        else
        {
            connectAPISession = APIUtil.createAPISession(connectServerUrl);
        }

        // Taken from the caller unchanged; a missing key gives null, which is passed to APIRequest
        // as-is.
        APIFilter filters[] = (APIFilter[])params.get("filters");

        Map<String, String[]> commandParams = new HashMap<String, String[]>();
 
        // Must be a String here: unlike FetchEventSocialInfo, a String[] value fails the cast with
        // ClassCastException, and a missing key sends a one-element array holding null.
        String accountId = (String)params.get("account-id");
        commandParams.put("account-id", new String[]
        {accountId});

        APIRequest command = new APIRequest(APIName.EVENT_ANALYTICS_DETAILS,
            filters, commandParams);

        APIResult result = connectAPISession.apiPost(command);

        log.debug("*** Response from Connect:\n" + result.getResultXML());
        
        // The result's status code is not examined, so a failed call still produces an info
        // object, filled with nulls and false.
        OmnitureAcountInfo accountInfo = parseCommandResult(result.getResponse());
        
        Map<String, Object> responseMap = new HashMap<String, Object>();
        
        responseMap.put("omniture-account-info", accountInfo);
        
        return responseMap;
    }

    /**
     * Every field starts empty and is set only when its node is found.
     */
    private OmnitureAcountInfo parseCommandResult(Element omnitureAccountElement)
        throws ConnectServiceException
    {
        try
        {
            String reportSuiteId = null;
            String visitorNamespace = null;
            String trackingServer = null;
            boolean isInUse = false;
           
            Element reportSuiteElement = (Element)REPORT_SUITE_ID_XPATH.selectSingleNode(omnitureAccountElement);
            if(reportSuiteElement!=null)
            {
            	reportSuiteId = reportSuiteElement.getValue();
            }

            Element visitorNamespaceElement = (Element)VISITOR_NAMESPACE_XPATH.selectSingleNode(omnitureAccountElement);
            if(visitorNamespaceElement!=null)
            {
            	visitorNamespace = visitorNamespaceElement.getValue();
            }

            Element trackingServerElement = (Element)TRACKING_SERVER_XPATH.selectSingleNode(omnitureAccountElement);
            if(trackingServerElement!=null)
            {
            	trackingServer = trackingServerElement.getValue();
            }

            Attribute isInUseAttribute = (Attribute)IS_IN_USE_XPATH.selectSingleNode(omnitureAccountElement);
            // Only the text "1" sets the flag; "0", "true" or a missing attribute leave it false.
            // compareToIgnoreCase against a digit is the same as an exact match.
            if( isInUseAttribute != null && isInUseAttribute.getValue() != null 
            		&& isInUseAttribute.getValue().compareToIgnoreCase("1")==0 )
            {
            	isInUse = true;
            }

            // Arguments go in the order report suite id, visitor namespace, tracking server,
            // in-use flag.
            OmnitureAcountInfo acountInfo = 
            	new OmnitureAcountInfo( reportSuiteId, visitorNamespace,
            							trackingServer, isInUse);
            
            return acountInfo ;
        }
        catch (JDOMException e)
        {
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
                "Exception while fetching Omniture Record", e);
        }
    }
    
}
