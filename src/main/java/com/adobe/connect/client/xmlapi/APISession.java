/*
 * Sends requests to the Connect XML API endpoint at the server's base URL plus /api/xml and wraps
 * each parsed XML reply in an APIResult. apiPost builds an actions document from the request,
 * POSTs it over HttpURLConnection, follows a bounded number of same-host redirects, parses the
 * reply with external entities disabled, and returns the root element together with the response
 * headers. multiPartApiPost instead uploads one file through commons HttpClient and puts every
 * parameter in the query string. Subclasses hook into apiPost at three points: doValidations runs
 * before any connection is opened, addRequestDetails runs before each request body is written, and
 * doResponseProcessing runs after parsing.
 */
package com.adobe.connect.client.xmlapi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides raw access to the Adobe Connect XML API.
 */

public class APISession {

    /**
     * Protected so subclasses log through the same logger.
     */
    protected static final Logger log = LoggerFactory.getLogger(APISession.class);

    /**
     * Cookie name for the session value. Here the value comes from the breeze-session-cookie
     * request parameter, and APISessionUser also uses this name for its stored session.
     */
    public static String BREEZE_COOKIE_NAME = "BREEZESESSION";

    /**
     * The first value of this request parameter becomes the OWASP_CSRFTOKEN attribute on the
     * actions element. Because only accesskey is skipped in the parameter loop, it is also written
     * out as an ordinary param element.
     */
    private static String CSRF_TOKEN_PARAM = "csrf-token";

    /**
     * The base URL is read from this at the start of each request, so a setServerInfo call affects
     * only later requests.
     */
    private ServerInfo serverInfo;

    public APISession(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    /**
     * Uploads one file as a multipart POST and encodes the action and every parameter in the URL
     * query instead of an XML body. Unlike apiPost it calls none of doValidations,
     * addRequestDetails or doResponseProcessing, and the returned APIResult carries no headers.
     */
    public APIResult multiPartApiPost(File file, APIRequest apiRequest) throws APIException {
        String action = apiRequest.getAPIName().toString();
        Map<String, String[]> requestParameters = apiRequest.getParams();
        PostMethod filePost = null;
        InputStream filePostResultStream = null;

        try {
            log.debug("invoking connect xml api " + serverInfo.getBaseURLString());
            String apiUrlString = serverInfo.getBaseURLString() + "/api/xml";

            // The result already starts with '?', so it is appended directly to the URL. For
            // example, {a:[1,2]} gives ?action=X&a=1&a=2.
            String queryString = createQueryString(action, requestParameters);

            filePost = new PostMethod(apiUrlString + queryString);

            // The file is the only part, named after the file itself, so no form fields travel in
            // the body.
            Part[] parts = { new FilePart(file.getName(), file) };

            filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));

            // Only the first value of this parameter is sent as the session cookie, and any
            // further values are ignored.
            if (requestParameters.containsKey("breeze-session-cookie")){
                filePost.setRequestHeader("Cookie", BREEZE_COOKIE_NAME + "="
                        + requestParameters.get("breeze-session-cookie")[0]);
            }

            // A new client is created for each call, so no client-side cookies or connection state
            // carry over between uploads.
            HttpClient httpClient = new HttpClient();

            // The HTTP status is not inspected here. Whatever body comes back is parsed as XML,
            // and a non-XML body surfaces as a JDOMException.
            httpClient.executeMethod(filePost);

            filePostResultStream = filePost.getResponseBodyAsStream();
            // The parser is non-validating, and both external-entity features are turned off, so
            // entities declared in the reply's DOCTYPE that point outside the document are not
            // resolved.
            SAXBuilder builder = new SAXBuilder(false);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(filePostResultStream);
            // Detaching lets the root element live inside APIResult without its parent Document.
            Element responseElement = (Element) doc.getRootElement().detach();
            return new APIResult(responseElement);
        } catch (HttpException ex) {
            log.warn("Http Error connecting to server");
            log.error("Exception Trace", ex);
            throw new APIException("Error connecting to server", ex, APIException.ERROR_SERVER_CONNECTING);
        } catch (IOException ioe) {
            log.warn("IO Error connecting to server");
            log.error("Exception Trace", ioe);
            throw new APIException("Error connecting to server", ioe, APIException.ERROR_SERVER_CONNECTING);
        } catch (JDOMException je) {
            log.warn("Error parsing API response");
            log.error("Exception Trace", je);
            throw new APIException("Error parsing API response", je, APIException.ERROR_API_RESPONSE_PARSING);
        } finally {
            if (filePost != null) {
                filePost.releaseConnection();
            }

            if (filePostResultStream != null) {
                try {
                    filePostResultStream.close();
                } catch (IOException ex) {
                    log.warn("IO Error closing stream");
                    log.error("Exception Trace", ex);
                    throw new APIException("Error connecting to server", ex, APIException.ERROR_ANY);
                }
            }
        }
    }

    /**
     * Calls the overload with no session override, so the URL gets no session query parameter.
     */
    public APIResult apiPost(APIRequest apiRequest) throws APIException {
        return apiPost(apiRequest, null);
    }

    /**
     * Runs the XML request path: validate, open, send with redirect handling, parse, post-process,
     * then build the APIResult. Checked failures are rethrown as APIException, with
     * connection-type errors mapped to ERROR_SERVER_CONNECTING and parse errors to
     * ERROR_API_RESPONSE_PARSING.
     */
    public APIResult apiPost(APIRequest apiRequest, String overrideSession) throws APIException {
        String action = apiRequest.getAPIName().toString();
        Map<String, String[]> requestParameters = apiRequest.getParams();
        try {
            // Runs before any network activity, so a subclass can reject the call before a
            // connection is opened.
            doValidations(action, requestParameters);
            

            String apiUrlString = serverInfo.getBaseURLString() + "/api/xml";

            if (overrideSession != null) {
                apiUrlString = apiUrlString + "?session=" + overrideSession;
            }

            URL apiURL = new URL(apiUrlString);
            // openConnection only creates the connection object. Method, headers and body are set
            // inside openConnectionCheckRedirects.
            HttpURLConnection apiURLConnection = (HttpURLConnection) apiURL.openConnection();

            log.info("API request:" + apiURLConnection + action + requestParameters);
            try {

                // After a redirect the returned connection is a different object. Reassigning it
                // makes the finally block disconnect the last connection, since earlier ones are
                // disconnected inside the loop.
                apiURLConnection = openConnectionCheckRedirects(apiURLConnection, action, requestParameters);
                // This is the body of the final, non-redirect response.
                InputStream apiResultStream = apiURLConnection.getInputStream();
                SAXBuilder builder = new SAXBuilder(false);
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document doc = builder.build(apiResultStream);
                Element responseElement = (Element) doc.getRootElement().detach();

                // Called before the response is logged and the headers are copied, so a subclass
                // sees every successful parse.
                doResponseProcessing(responseElement, apiURLConnection);

                log.info("API response:" + new XMLOutputter().outputString(responseElement));
                // Headers are copied from the final connection before the finally block
                // disconnects it.
                Map<String, List<String>> headers = APIUtils.getAllHeaders(apiURLConnection);
                return new APIResult(responseElement, headers);
            } finally {
                // Runs on success and on failure, after the result has been built.
                apiURLConnection.disconnect();
            }
        } catch (IllegalDataException ide) {
            log.warn("Error while creating XML request - illegal characters");
            log.error("Exception Trace", ide);
            throw new APIException("Error while creating XML request", ide, APIException.ERROR_API_INVALID_REQUEST);
        } catch (IllegalStateException ise) {
            log.warn("Error while setting trust manager");
            log.error("Exception Trace", ise);
            throw new APIException("Error connecting to server", ise, APIException.ERROR_SERVER_CONNECTING);
        } catch (SecurityException se) {
            log.warn("Invalid redirection while connecting to server");
            log.error("Exception Trace", se);
            throw new APIException("Error connecting to server", se, APIException.ERROR_SERVER_CONNECTING);
        } catch (MalformedURLException mue) {
            log.warn("Malformed URL Error connecting to server");
            log.error("Exception Trace", mue);
            throw new APIException("Error connecting to server", mue, APIException.ERROR_SERVER_CONNECTING);
        } catch (ProtocolException pe) {
            log.warn("Protocol Error connecting to server");
            log.error("Exception Trace", pe);
            throw new APIException("Error connecting to server", pe, APIException.ERROR_SERVER_CONNECTING);
        } catch (IOException ioe) {
            log.warn("IO Error connecting to server");
            log.error("Exception Trace", ioe);
            throw new APIException("Error connecting to server", ioe, APIException.ERROR_SERVER_CONNECTING);
        } catch (JDOMException je) {
            log.warn("Error parsing API response");
            log.error("Exception Trace", je);
            throw new APIException("Error parsing API response", je, APIException.ERROR_API_RESPONSE_PARSING);
        }
    }

    /**
     * Sends the XML request and follows redirects manually. Each pass configures TLS if needed,
     * rebuilds and writes the body, and reads the status. On a redirect status it opens a new
     * connection to the Location target and repeats the same POST. The connection returned is the
     * last one, whose status is not a redirect.
     */
    private HttpURLConnection openConnectionCheckRedirects(HttpURLConnection httpConnection, String action,
                                                     Map<String, String[]> requestParameters) throws IOException {

        boolean redirect;
        // Counts redirects already followed. Since the check runs before the increment, the sixth
        // redirect is seen with a count of 5 and is rejected, so at most five are followed.
        int redirects = 0;

        do {
            // Every connection, including one opened after a redirect, gets its own hostname
            // verifier and socket factory.
            if (httpConnection instanceof HttpsURLConnection) {

                setDefaultTrustManagers((HttpsURLConnection) httpConnection);

            }

            // The body is rebuilt and rewritten on every pass, so a redirected request is re-sent
            // as the same POST.
            Element actionsElement = createActionXML(action, requestParameters);
            // This must come before getOutputStream, which connects, because the request method
            // and headers cannot be changed after the connection is made.
            addRequestDetails(action, requestParameters, actionsElement, httpConnection);

            // Send the request data
            OutputStream apiURLConnectionOutputStream = httpConnection.getOutputStream();


            // Holds the pretty text, if it was produced, for the error log below. Logging errors
            // are caught so they never stop the request from being sent.
            String logRequest = "";

            try {

                logRequest = new XMLOutputter(Format.getPrettyFormat()).outputString(actionsElement);
                log.info("Posting to Connect:"+XMLUtil.obfuscateConnectRequest(new String[]{"password", "password-verify", "passwordHint"},logRequest));
            }catch(RuntimeException e) {

                log.error("Error while parsing XML "+logRequest, e);
            }

             // The body actually sent uses the compact default format, not the pretty one logged
             // above.
             new XMLOutputter().output(actionsElement, apiURLConnectionOutputStream);

            // Closing the stream ends the request body before the response is read.
            apiURLConnectionOutputStream.close();


            // Automatic following is turned off so this loop decides on each redirect and applies
            // the host and protocol checks.
            httpConnection.setInstanceFollowRedirects(false);
            // This sends the request and reads the status line. For a status of 400 or above
            // HttpURLConnection throws an IOException here, which apiPost reports as
            // ERROR_SERVER_CONNECTING.
            httpConnection.getInputStream();

            redirect = false;


            int responseCode = httpConnection.getResponseCode();


            // Only 300–303, 305 and 307 count as redirects. 304 and 306 are excluded, and 308
            // falls outside the range, so the loop ends on those.
            if (responseCode >= 300 && responseCode <= 307 && responseCode != 306
                    && responseCode != 304) {
                log.info("Http redirect detected :"+redirects+", stat:"+responseCode);

                // get redirect url from "location" header field
                URL base = httpConnection.getURL();
                String loc = httpConnection.getHeaderField("Location");
                URL target = null;
                if (loc != null) {
                    target = new URL(base, loc);
                }
                // disconnect the current connection.
                httpConnection.disconnect();

                // Security check, http /https only, to the same host and not from https to http
                if (target == null
                        || !(target.getProtocol().equals("http") || target.getProtocol().equals("https"))
                        || !target.getHost().equalsIgnoreCase(base.getHost())
                        || (base.getProtocol().equals("https") && !target.getProtocol().equals("https"))
                        || redirects >= 5) {
                    // Rejected when Location is missing, the scheme is neither http nor https, the
                    // host differs ignoring case, an https request would move to http, or five
                    // redirects have already been followed.
                    throw new SecurityException("Illegal URL redirect, protocol:" + (target == null ? null : target.getProtocol()) + ", redirect count:"+redirects);
                }
                // Repeats the loop on the new connection, which is configured from scratch.
                redirect = true;
                // create the new connnection.
                httpConnection = (HttpURLConnection) target.openConnection();
                redirects++;
            }
        }
        while (redirect);

        return httpConnection;
    }


    /**
     * Installs a hostname verifier and a socket factory whose trust manager both delegate to the
     * JVM defaults. A new SSLContext is built for each connection.
     */
    private void setDefaultTrustManagers(HttpsURLConnection httpConnection) {

        // For https, check the host name and the certificate as the JVM does by default
        log.info("Setting trust manager for :"+httpConnection.getURL());
        httpConnection.setHostnameVerifier(new SSLAcceptCertificatesUtil.AcceptHostsVerifier());
        TrustManager[] _trustManagers = null;
        if (_trustManagers == null) {
            _trustManagers = new TrustManager[1];
            _trustManagers[0] = new SSLAcceptCertificatesUtil.AcceptCertificatesManager();
        }
        SSLContext context;
        try {
            context = SSLContext.getInstance("SSL");
            context.init(null, _trustManagers, new SecureRandom());
        } catch (GeneralSecurityException gse) {
            // Rethrown unchecked, and apiPost maps it to ERROR_SERVER_CONNECTING.
            throw new IllegalStateException(gse.getMessage());
        }
        httpConnection.setSSLSocketFactory(context.getSocketFactory());
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    /**
     * Sets POST, enables output and adds headers. It is called once per pass of the redirect loop,
     * before the body is written. APISessionUser calls this first and then adds its own cookie.
     */
    protected void addRequestDetails(String action, Map<String, String[]> requestParameters, Element actionsElement,
                                     HttpURLConnection apiURLConnection) throws ProtocolException {

        apiURLConnection.setRequestMethod("POST");
        apiURLConnection.setDoOutput(true);

        // setRequestProperty replaces any earlier Cookie header on this connection. APISessionUser
        // later adds a second Cookie value with addRequestProperty, so both can be sent.
        if (requestParameters != null && requestParameters.containsKey("breeze-session-cookie")) {
            apiURLConnection.setRequestProperty("Cookie", BREEZE_COOKIE_NAME + "="
                    + requestParameters.get("breeze-session-cookie")[0]);
        }

        apiURLConnection.setRequestProperty("Content-type", "application/xml");
    }

    /**
     * No-op hook, called after the reply is parsed and before the APIResult is built.
     * APISessionUser captures the session cookie here.
     */
    protected void doResponseProcessing(Element responseElement, HttpURLConnection apiURLConnection) {

    }

    /**
     * No-op hook, run before any connection is opened. APISessionUser uses it to refuse calls when
     * no session is held.
     */
    protected void doValidations(String action, Map<String, String[]> requestParameters) throws APIException {

    }

    /**
     * Builds <actions mode="single"><action name="..."> with one param element per value, in map
     * iteration order. For example, {a:[1,2]} yields two param elements named a. accesskey is not
     * written as a param; it becomes an attribute on actions.
     */
    private Element createActionXML(String action, Map<String, String[]> requestParameters) {

        Element actionsElement = new Element("actions");
        actionsElement.setAttribute("mode", "single");

        // Add OWASP CSRF token: if present, for HTTP POST /api/xml XML requests
        if (requestParameters.containsKey(CSRF_TOKEN_PARAM)){

            // Only the first token value is sent.
            String[] token = requestParameters.get(CSRF_TOKEN_PARAM);
            log.debug("Length of OWASP token being sent in XML request - " + token[0].length());
            actionsElement.setAttribute("OWASP_CSRFTOKEN", token[0]);
        }

        Element actionElement = new Element("action");
        actionsElement.addContent(actionElement);
        actionElement.setAttribute("name", action);

        // The accesskey goes on the outer actions element, not on action, and only its first value
        // is used.
        if (requestParameters != null && requestParameters.containsKey("accesskey")) {
            // Add accesskey attribute if present
            actionsElement.setAttribute("accesskey", requestParameters.get("accesskey")[0]);
        }

        if (requestParameters != null) {

            for (Map.Entry<String, String[]> parameter : requestParameters.entrySet()) {

                // Skipped here so the accesskey is not also written as a param element.
                if (parameter.getKey().equals("accesskey")){
                    continue;
                }

                for(String value : parameter.getValue()) {

                    Element parameterElement = new Element("param");
                    actionElement.addContent(parameterElement);
                    parameterElement.setAttribute("name", parameter.getKey());
                    parameterElement.addContent(value);
                }
            }
        }

        return actionsElement;
    }

    /**
     * Builds ?action=X, then accesskey, then the other parameters in map order, with each key and
     * value URL-encoded as UTF-8 and the action left unencoded. For example, action a with {k:["x
     * y"]} gives ?action=a&k=x+y.
     */
    private String createQueryString(String action, Map<String, String[]> requestParameters) {
        StringBuilder queryString = new StringBuilder("?");

        queryString.append("action=" + action);

        if (requestParameters != null && requestParameters.containsKey("accesskey")) {
            // Add accesskey query parameter if present
            queryString.append("&accesskey=" + URLEncoder.encode(requestParameters.get("accesskey")[0], StandardCharsets.UTF_8));
        }

        if (requestParameters != null) {

            for (Map.Entry<String, String[]> parameter : requestParameters.entrySet()) {
                if (parameter.getKey().equals("accesskey")){
                    continue;
                }

                for(String value : parameter.getValue()) {
                    queryString.append("&" + URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8) + "="
                            + URLEncoder.encode(value, StandardCharsets.UTF_8));
                }
            }
        }

        log.debug(queryString.toString());
        return queryString.toString();
    }


}
