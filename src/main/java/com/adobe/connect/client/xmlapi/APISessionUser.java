/*
 * Keeps a Connect login session for one user. login posts the credentials through apiPost, and the
 * BREEZESESSION value from the first successful response is stored and then sent as a cookie on
 * every later request. Until a session is stored, every action other than one named login is
 * rejected before a connection opens. logout clears the stored value whether or not the server
 * call succeeds, and setConnectSessionCookie lets a caller supply the session directly.
 */
package com.adobe.connect.client.xmlapi;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Element;

public class APISessionUser extends APISession {

    // Session cookie from Adobe Connect, taken from the Login API call response
    private String connectSessionCookie;

    // Name of the cookie carrying the CSRF token
    public static String BREEZE_CSRF_COOKIE_NAME = "BreezeCCookie";
    
    /**
     * Request parameter whose first value is sent as BreezeCCookie, but only while a session is
     * stored.
     */
    private static String CSRF_COOKIE_PARAM = "csrf-cookie";

    public APISessionUser(ServerInfo serverInfo) {

        super(serverInfo);
    }

    /**
     * Logs in immediately, so an APIException from login makes construction fail.
     */
    public APISessionUser(ServerInfo serverInfo, UserInfo userInfo) throws APIException {

        super(serverInfo);

        login(userInfo.getLogin(), userInfo.getPassword(), userInfo.getAccountId());
    }

    public void setConnectSessionCookie(String breezeSessionCookie) {

        this.connectSessionCookie = breezeSessionCookie;
    }

    public String getConnectSessionCookie() {

        return connectSessionCookie;
    }

    public APIResult login(String login, String password, String accountId) throws APIException {

        Map<String, String[]> loginParameters = new HashMap<String, String[]>();
        loginParameters.put("login", new String[] { login });
        loginParameters.put("password", new String[] { password });
        // Send the account ID only when one is given
        if (accountId != null && !"".equals(accountId)) {
            loginParameters.put("account-id", new String[] { accountId });
        }

        // While no session is held, doResponseProcessing stores the cookie from this call's
        // response if the status is ok.
        APIResult apiResult = apiPost(new APIRequest(APIName.LOGIN, null, loginParameters));

        return apiResult;
    }

    /**
     * Errors are logged and swallowed, so a failed call returns null.
     */
    public APIResult logout() {
        APIResult apiResult = null;

        try {
            apiResult=apiPost(new APIRequest(APIName.LOGOUT, null, new HashMap<String, String[]>()));
        } catch (APIException e) {
            log.warn("Exception while logging out", e);
        }

        // Cleared even on failure, so doValidations rejects further calls until the next login.
        this.connectSessionCookie = null;

        return apiResult;
    }

    @Override
    protected void addRequestDetails(String action, Map<String, String[]> requestParameters, Element actionsElement,
            HttpURLConnection apiURLConnection) throws ProtocolException {

        super.addRequestDetails(action, requestParameters, actionsElement, apiURLConnection);

        // For example, stored session s with csrf-cookie t sends the Cookie header
        // "BreezeCCookie=t; BREEZESESSION=s".
        if (this.connectSessionCookie != null) {
            
            String currentCookie = BREEZE_COOKIE_NAME + "="+ this.connectSessionCookie;
            
            // Add both BREEZESESSION and BreezeCCookie cookies in the request
            // BREEZESESSION for identifying user session
            // BreezeCCookie containing the csrf token in the request
            
            if (requestParameters.containsKey(CSRF_COOKIE_PARAM)) {
                
                currentCookie = BREEZE_CSRF_COOKIE_NAME + "=" + requestParameters.get(CSRF_COOKIE_PARAM)[0] + "; " + currentCookie;
                
            }
            
            // addRequestProperty keeps any Cookie header the superclass set from
            // breeze-session-cookie and adds this one beside it.
            apiURLConnection.addRequestProperty("Cookie", currentCookie);            
        }
    }

    @Override
    protected void doResponseProcessing(Element responseElement, HttpURLConnection apiURLConnection) {

        super.doResponseProcessing(responseElement, apiURLConnection);

        // Only the first ok response while no session is held sets the cookie; later responses
        // never replace a stored session.
        if (this.connectSessionCookie == null
                && "ok".equals(responseElement.getChild("status").getAttributeValue("code"))) {

            setSessionKey(apiURLConnection);
        }
    }

    @Override
    protected void doValidations(String action, Map<String, String[]> requestParameters) throws APIException {
        super.doValidations(action, requestParameters);
        // login is the only action allowed without a stored session.
        if (!"login".equals(action) && this.connectSessionCookie == null) {
            log.warn("Not logged in");
            throw new APIException("Not logged in");

        }
    }

    /**
     * Reads one Set-Cookie value and splits it on '='. For "BREEZESESSION=abc; path=/" the tokens
     * are BREEZESESSION, "abc; path" and "/", and the text before ';' in the second token, abc, is
     * stored.
     */
    private void setSessionKey(URLConnection connection) {

        String breezesessionString = connection.getHeaderField("Set-Cookie");
        StringTokenizer st = new StringTokenizer(breezesessionString, "=");

        String sessionName = null;

        // A value with no '=' gives fewer than two tokens and leaves the stored cookie unchanged.
        if (st.countTokens() > 1) {
            sessionName = st.nextToken();

        }

        if (sessionName != null) {

            // A cookie with any other name is ignored.
            if (sessionName.equals(BREEZE_COOKIE_NAME)) {
                String breezesessionNext = st.nextToken();
                int semiIndex = breezesessionNext.indexOf(';');
                this.connectSessionCookie = semiIndex < 0 ? breezesessionNext : breezesessionNext.substring(0, semiIndex);

            }
        }

    }

}
