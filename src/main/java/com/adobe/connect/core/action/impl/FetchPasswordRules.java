/*
 * Reads the password rules from the Connect XML API and returns them as one PasswordRules under
 * "password-rules". The constructor compiles six XPath expressions under the password-rules
 * element. execute opens a session, sends the account id only when one is given, logs the raw
 * reply and passes the response element to parseCommandResult. That method reads each rule as text
 * and does no numeric or boolean conversion.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.info.PasswordRules;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.APIUtil;
import com.adobe.connect.core.util.ConnectUtil;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action implementation for fetching Account Password Rules
 */
public class FetchPasswordRules implements Action
{
    protected final static Logger log = LoggerFactory.getLogger(FetchPasswordRules.class);
    
    /**
     * All six paths are evaluated against the response root; each picks one child of
     * password-rules.
     */
    private final XPath PASSWORD_MAX_LENGTH;
    private final XPath PASSWORD_MIN_LENGTH;
    private final XPath PASSWORD_REQUIRES_CAPITAL_LETTER;
    private final XPath PASSWORD_REQUIRES_DIGIT;
    private final XPath PASSWORD_REQUIRES_SPECIAL_CHARS;
    /**
     * Kept apart from PASSWORD_REQUIRES_SPECIAL_CHARS because the reply may use either element
     * name; both values are read and passed on separately.
     */
    private final XPath PASSWORD_REQUIRES_SPECIAL_CHARACTERS;

    public FetchPasswordRules() throws ConnectServiceException
    {
        try
        {
            PASSWORD_REQUIRES_CAPITAL_LETTER =
            	XPath.newInstance("./password-rules/password-requires-capital-letter");
            PASSWORD_REQUIRES_DIGIT = XPath.newInstance("./password-rules/password-requires-digit");
            PASSWORD_MIN_LENGTH = XPath.newInstance("./password-rules/password-min-length");
            PASSWORD_MAX_LENGTH = XPath.newInstance("./password-rules/password-max-length");
            PASSWORD_REQUIRES_SPECIAL_CHARS = XPath.newInstance("./password-rules/password-requires-special-chars");
            PASSWORD_REQUIRES_SPECIAL_CHARACTERS = XPath.newInstance("./password-rules/password-requires-special-characters");
        }
        catch (JDOMException e)
        {
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
                "Exception while instantiating password rules", e);
        }
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> params) throws ConnectServiceException, APIException
    {
        String connectServerUrl = (String)params.get("connect-server-url");
        String connectSessionId = (String)params.get("connect-session-id");
        String accountId = (String)params.get("account-id");
        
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

        Map<String, String[]> commandParams = new HashMap<String, String[]>();
 
        // The account id is optional; without it the request carries no parameters at all.
        if(accountId!=null)
        {
        	commandParams.put("account-id", new String[] {accountId});
        }
        
        APIRequest command = new APIRequest(APIName.PASSWORD_RULES,
            null, commandParams);

        APIResult result = connectAPISession.apiPost(command);

        // The full reply is logged at info level on every call.
        log.info("*** Response from Connect:\n" + result.getResultXML());
        
        PasswordRules passwordRules = parseCommandResult(result.getResponse());
        
        Map<String, Object> responseMap = new HashMap<String, Object>();
        
        responseMap.put("password-rules", passwordRules);
        
        return responseMap;
    }
    
    /**
     * The result's status code is not checked; whatever parseField returns for each path goes into
     * PasswordRules as a string, such as "8" for a minimum length rather than the number 8.
     */
    private PasswordRules parseCommandResult(Element passwordRulesElement)
        throws ConnectServiceException
    {
    	String minLength = null;
    	String maxLength = null;
    	String requiresCapitalLetter = null;
    	String requiresDigit = null;
    	String requiresSpecialChars = null;
    	String requiresSpecialCharacters = null;
    	
        try
        {
        	minLength = ConnectUtil.parseField(PASSWORD_MIN_LENGTH, passwordRulesElement);
        	maxLength = ConnectUtil.parseField(PASSWORD_MAX_LENGTH, passwordRulesElement);
        	requiresCapitalLetter = ConnectUtil.parseField(PASSWORD_REQUIRES_CAPITAL_LETTER, passwordRulesElement);
        	requiresDigit = ConnectUtil.parseField(PASSWORD_REQUIRES_DIGIT, passwordRulesElement);
        	requiresSpecialChars = ConnectUtil.parseField(PASSWORD_REQUIRES_SPECIAL_CHARS, passwordRulesElement);
        	requiresSpecialCharacters = ConnectUtil.parseField(PASSWORD_REQUIRES_SPECIAL_CHARACTERS, passwordRulesElement);
        	
        	
            // Minimum length comes before maximum here, the reverse of the field declarations, and
            // both special-character values are passed in the same order they were read.
            return new PasswordRules(minLength, maxLength, requiresCapitalLetter, requiresDigit, requiresSpecialChars, requiresSpecialCharacters);
        }
        catch (JDOMException e)
        {
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
                "Exception while fetching password rules", e);
        }
    }
}
