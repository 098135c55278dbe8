/*
 * Fetches an account's X-Frame-Options settings from Connect and returns them as one
 * AccountXFrameOptions object under the key "account-xframe-options". The constructor compiles
 * five XPath expressions once, each looking under account-xframe-options in the response. execute
 * builds an API session, posts the command with the account ID and any caller-supplied filters,
 * logs the raw XML at debug level, and passes the response element to parseCommandResult.
 * parseCommandResult fills each setting from its element and keeps a default (false for the enable
 * flag, null for the strings) when that element is absent.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIFilter;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.info.AccountXFrameOptions;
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

/**
 * Action class for fetching the account xframe options
 *
 */
public class FetchAccountXFrameOptions implements Action {

    /**
     * The logger is shared by all instances and used only for the debug dump of the response.
     */
    protected static final Logger log = LoggerFactory.getLogger(FetchAccountXFrameOptions.class);

    /**
     * The compiled expressions are built per instance and reused on every execute call. A compile
     * failure surfaces from the constructor, so an instance never exists with an unset path.
     */
    private final XPath ENABLE_XFRAME_XPATH;
    private final XPath ALLOW_FROM_XPATH;
    private final XPath ALLOW_FROM_URI_XPATH;
    private final XPath CQ_PUBLISH_URI_XPATH;
    private final XPath ACCOUNT_URI_XPATH;

    public FetchAccountXFrameOptions() throws ConnectServiceException {

        try {
            ENABLE_XFRAME_XPATH = XPath.newInstance("./account-xframe-options/enable-xframe");
            ALLOW_FROM_XPATH = XPath.newInstance("./account-xframe-options/allow-from");
            ALLOW_FROM_URI_XPATH = XPath.newInstance("./account-xframe-options/allow-from-uri");
            CQ_PUBLISH_URI_XPATH = XPath.newInstance("./account-xframe-options/cq-publish-uri");
            ACCOUNT_URI_XPATH = XPath.newInstance("./account-xframe-options/account-uri");
        } catch (JDOMException ex) {
            // A malformed expression is reported as an INTERNAL_ERROR ConnectServiceException that
            // wraps the JDOM cause.
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR, "Exception while instantiating FetchAccountXFrameOptions", ex);
        }

    }

    @Override
    public Map<String, Object> execute(Map<String, Object> params) 
        throws ConnectServiceException, APIException {

        // Both values are read as plain Strings, and the session ID decides which session factory
        // is used.
        String connectServerUrl = (String) params.get("connect-server-url");
        String connectSessionId = (String) params.get("connect-session-id");

        APISession connectAPISession = null;
        if (connectSessionId != null) {
            connectAPISession = APIUtil.createAPISession(connectSessionId, connectServerUrl);
        } else {
            connectAPISession = APIUtil.createAPISession(connectServerUrl);
        }

        // Filters are passed through as given and may be null.
        APIFilter[] filters = (APIFilter[]) params.get("filters");

        Map<String, String[]> commandParams = new HashMap<String, String[]>();

        String accountId = (String) params.get("account-id");

        // A missing account-id still sends a one-element array holding null.
        commandParams.put("account-id", new String[]{accountId});

        APIRequest command = new APIRequest(APIName.ACCOUNT_XFRAME_OPTIONS_CQ, filters, commandParams);

        // The command is posted with no separate user session ID.
        APIResult result = connectAPISession.apiPost(command);

        // The full response XML is logged at debug level, including the account URIs.
        log.debug("*** Response from Connect:\n" + result.getResultXML());

        // The status code is not checked, so a response without these elements yields an object
        // built entirely from the defaults.
        AccountXFrameOptions accountInfo = parseCommandResult(result.getResponse());

        Map<String, Object> responseMap = new HashMap<String, Object>();
        responseMap.put("account-xframe-options", accountInfo);

        return responseMap;
    }

    /**
     * Parses the response of the account xframe options API command
     *
     * @throws ConnectServiceException if an XPath cannot be evaluated
     */
    private AccountXFrameOptions parseCommandResult(Element xFrameOptionsElement) throws ConnectServiceException {

        boolean enableXFrame;
        String allowFrom, allowFromURI, cqPublishURI, accountURI;

        try {

            // Defaults are set up front so that any element missing from the response leaves false
            // or null in its slot.
            enableXFrame = false;
            allowFrom = null;
            allowFromURI = null;
            cqPublishURI = null;
            accountURI = null;

            // The flag is true only for the text "true" in any case: "TRUE" gives true, while
            // "yes", an empty element or a missing element give false.
            Element enableXFrameElement = (Element) ENABLE_XFRAME_XPATH.selectSingleNode(xFrameOptionsElement);
            if ((enableXFrameElement != null) && (enableXFrameElement.getValue() != null)) {
                enableXFrame = "true".equalsIgnoreCase(enableXFrameElement.getValue());
            }

            Element allowFromElement = (Element) ALLOW_FROM_XPATH.selectSingleNode(xFrameOptionsElement);
            if (allowFromElement != null) {
                // The value is the element's full text content, so an empty element gives ""
                // rather than null.
                allowFrom = allowFromElement.getValue();
            }

            Element allowFromURIElement =(Element) ALLOW_FROM_URI_XPATH.selectSingleNode(xFrameOptionsElement);
            if (allowFromURIElement != null) {
                allowFromURI = allowFromURIElement.getValue();
            }

            Element cqPublishURIElement =(Element) CQ_PUBLISH_URI_XPATH.selectSingleNode(xFrameOptionsElement);
            if (cqPublishURIElement != null) {
                cqPublishURI = cqPublishURIElement.getValue();
            }

            Element accountURIElement =(Element) ACCOUNT_URI_XPATH.selectSingleNode(xFrameOptionsElement);
            if (accountURIElement != null) {
                accountURI = accountURIElement.getValue();
            }

            // Argument order is flag, allow-from, allow-from URI, CQ publish URI, account URI.
            return new AccountXFrameOptions(enableXFrame, allowFrom, allowFromURI, cqPublishURI, accountURI);

        } catch (JDOMException e) {
            // A failed XPath evaluation is wrapped as an INTERNAL_ERROR, so callers see only
            // ConnectServiceException or APIException.
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR, "Exception while fetching account XFrame Options", e);
        }

    }

}
