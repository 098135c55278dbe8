/*
 * Routes each request to the Action registered under its action parameter, then turns that
 * action's result map into an HTTP reply. init fills actionMap and the set of action names that
 * need a CSRF token check. doPost, which doGet also reaches, picks a base URL and builds one
 * parameter map from the session, the injected services and the request parameters. It runs the
 * action, then picks a reply by the action's class: an XML status document, XML built from the
 * result, a response header, a redirect, or a forward to a content page. Every forward target, and
 * every redirect built from the currentPageLink parameter, passes through contentPath first; the
 * Action objects in actionMap are shared by all requests.
 */
package com.adobe.connect.core.servlets;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.action.impl.CalendarInvite;
import com.adobe.connect.core.action.impl.CallApi;
import com.adobe.connect.core.action.impl.ClusterZoneCreate;
import com.adobe.connect.core.action.impl.ConfigReload;
import com.adobe.connect.core.action.impl.CopyTemplate;
import com.adobe.connect.core.action.impl.CreateOrUpdateEmailTemplate;
import com.adobe.connect.core.action.impl.CreateOrUpdateEventTemplate;
import com.adobe.connect.core.action.impl.CreateOrUpdateMicrosite;
import com.adobe.connect.core.action.impl.CreateOrUpdateTemplate;
import com.adobe.connect.core.action.impl.DeleteMicrosite;
import com.adobe.connect.core.action.impl.DeleteTemplate;
import com.adobe.connect.core.action.impl.EventLogin;
import com.adobe.connect.core.action.impl.EventRegister;
import com.adobe.connect.core.action.impl.FetchEventFields;
import com.adobe.connect.core.action.impl.FetchEventList;
import com.adobe.connect.core.action.impl.FetchEventPage;
import com.adobe.connect.core.action.impl.FetchScoShortcuts;
import com.adobe.connect.core.action.impl.LinkAccount;
import com.adobe.connect.core.action.impl.LoginConnect;
import com.adobe.connect.core.action.impl.ReportMyEventTemplates;
import com.adobe.connect.core.action.impl.ResetPassword;
import com.adobe.connect.core.action.impl.ResetTemplate;
import com.adobe.connect.core.action.impl.UpdateTemplate;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.ConnectUtil;
import com.adobe.connect.core.util.ContentUtils;
import com.day.cq.replication.Replicator;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.api.wrappers.SlingHttpServletRequestWrapper;
import org.apache.sling.jcr.api.SlingRepository;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to perform all client facing REST like API in CQ
 * 
 * <br/>
 * <b>.../adobeconnect.json?action=<action name> &&...other params&&</b>
 * <ul>
 * <li><b>create-or-update-microsite</b> - to configure Adobe Connect Communiity Site</li>
 * <li><b>list-templates</b> - to get list of all event templates for a account</li>
 * <li><b>event-register</b> - to register for a event</li>
 * </ul>
 * 
 * 
 */
@Component(service=Servlet.class,
property={
        Constants.SERVICE_DESCRIPTION + "=ConnectActionServlet Servlet",
        Constants.SERVICE_VENDOR + "=Adobe Connect",
        "sling.servlet.resourceTypes="+ "adobeconnect",
        "sling.servlet.prefix=" + 0,
        "sling.servlet.methods=" + HttpConstants.METHOD_POST,
        "sling.servlet.methods=" + HttpConstants.METHOD_GET,
        Constants.SERVICE_RANKING + ":Integer=100001"
})
                            
public class ConnectActionServlet extends SlingAllMethodsServlet {

    private static Logger logger = LoggerFactory.getLogger(ConnectActionServlet.class);

    // The trailing slash means contentPath accepts only paths below the microsites root, such as
    // root + "/site/page.html", and refuses a sibling path that merely starts with the same
    // characters as the root name.
    private static final String CONTENT_ROOT = com.adobe.connect.core.common.Constants.MICROSITES_ROOT + "/";

    // Maps each action name to the Action objects that doPost runs in turn; init gives every name
    // exactly one object. A name with no entry, including a null action parameter (HashMap allows
    // a null key lookup), makes doPost print "Not supported." and return.
    private Map<String, Action[]> actionMap = new HashMap<String, Action[]>();
    // Action names whose requests go through the CSRF token comparison in doPost before the action
    // runs; names not added in init run without it.
    private HashSet<String> stateChangeAPIList = new HashSet<String>();

    // The three references are injected by the OSGi component runtime; doPost passes them to every
    // action under the keys "repository", "cq-replicator" and "resource-factory".
    @Reference
    private SlingRepository repository;

    @Reference
    private Replicator replicator;
    
    @Reference
    private ResourceResolverFactory resolverFactory;

    // Runs once before the servlet handles requests and fills both tables; both are only read
    // after this.
    public void init() throws ServletException {
        actionMap.put("create-or-update-microsite", new Action[] { new CreateOrUpdateMicrosite() });
        actionMap.put("cluster-zone-create", new Action[] { new ClusterZoneCreate() });
        actionMap.put("config-reload", new Action[] { new ConfigReload() });
        actionMap.put("list-templates", new Action[] { new ReportMyEventTemplates() });
        actionMap.put("create-event-template", new Action[] { new CreateOrUpdateEventTemplate() });
        actionMap.put("create-email-template", new Action[] { new CreateOrUpdateEmailTemplate() });
        actionMap.put("copy-template", new Action[] { new CopyTemplate() });
        actionMap.put("delete-template", new Action[] { new DeleteTemplate() });
        actionMap.put("reset-template", new Action[] { new ResetTemplate() });
        actionMap.put("update-template", new Action[] { new UpdateTemplate() });
        actionMap.put("sco-shortcuts", new Action[] { new FetchScoShortcuts() });
        actionMap.put("event-register", new Action[] { new EventRegister() });
        // The FetchEventList and FetchEventFields constructors can throw ConnectServiceException.
        // If the first throws, the second is never reached, and both names are then answered as
        // not supported; if only the second throws, event-list is still registered.
        try {
            actionMap.put("event-list", new Action[] { new FetchEventList() });    
            actionMap.put("event-registration-details", new Action[] { new FetchEventFields() });    
        } catch (ConnectServiceException e) {
            logger.error("Error instantiating 'event-registration-details' or 'event-list' action or 'event-register' action", e);
        }
       
        actionMap.put("reset-password", new Action[] { new ResetPassword() });
        actionMap.put("event-login", new Action[] { new EventLogin() });
        actionMap.put("delete-microsite", new Action[] { new DeleteMicrosite() });
        actionMap.put("event-page", new Action[] { new FetchEventPage() });
        actionMap.put("login-connect", new Action[] { new LoginConnect() });
        actionMap.put("link-account", new Action[] { new LinkAccount() });
        actionMap.put("call-api", new Action[] { new CallApi() });
        actionMap.put("calendar-invite", new Action[] { new CalendarInvite() });

        // Membership here is the only thing that turns on the token check for an action name.
        stateChangeAPIList.add("create-event-template");
        stateChangeAPIList.add("create-email-template");
        stateChangeAPIList.add("update-template");
        stateChangeAPIList.add("copy-template");
        stateChangeAPIList.add("create-or-update-microsite");
        stateChangeAPIList.add("delete-template");
    }

    public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        // GET takes exactly the POST path, so every action can be called with either method and
        // the same parameters.
        doPost(request, response);
    }

    // Handles one request end to end. It looks up the action, resolves the base URL and assembles
    // the parameter map, then runs the action. Each class branch below writes the complete
    // response, or forwards or redirects it. Some branches return early after an error document or
    // a redirect.
    public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
       
        logger.debug("GET:ConnectActionServlet");
        String actionStr = request.getParameter("action");
        if (null == actionMap.get(actionStr)) { // not supported action
            logger.debug("GET:ConnectActionServlet with non supported action: "
                    + actionStr);
            response.getWriter().println("Not supported.");
            return;
        }

        // Microsite, config-reload and cluster-zone actions use a fixed local base URL. All other
        // actions look up the server URL for the zone-id parameter, which may be absent, through
        // ContentUtils. A RepositoryException in that lookup ends the request before any action
        // runs.
        String connectBaseUrl;
        try {
            String zoneId = request.getParameter("zone-id");
            if(actionStr.equals("create-or-update-microsite") || actionStr.equals("delete-microsite") || actionStr.equals("config-reload") || actionStr.equals("cluster-zone-create")) {
                connectBaseUrl = "http://localhost";
            } else {
                connectBaseUrl = ContentUtils.getConnectServer(resolverFactory,zoneId);
            } 
        } catch (RepositoryException ex) {
            throw new ServletException("Unable to read connect server url from repository.");
        }

        logger.debug("Action:" + actionStr);
        // With one Action per entry, this loop body runs once per request.
        for (Action action : actionMap.get(actionStr)) {
            ResourceResolver resourceResolver = request.getResourceResolver();
            Session jcrSession = resourceResolver.adaptTo(Session.class);
            Node node = resourceResolver.adaptTo(Node.class);
            // A fresh map per action; nothing is carried over between requests.
            Map<String, Object> actionParams = new HashMap<String, Object>();
            // When ConnectUtil returns null, the session id, principal-id and account-id entries
            // are all left out of the map.
            String connectSessionId = ConnectUtil.validateAndGetConnectSessionId(request, connectBaseUrl);
 
            actionParams.put("connect-server-url", connectBaseUrl);
            
            if (connectSessionId != null) {
                actionParams.put("connect-session-id", connectSessionId);
                actionParams.put("principal-id", request.getAttribute("principal-id"));
                try{
                    // The returned node is not used. If the node at CONNECTINFO_NODE_PATH cannot
                    // be read, getNode throws and the catch below skips account-id. The id itself
                    // is read from the Node that the request's resource adapts to.
                    jcrSession.getNode(com.adobe.connect.core.common.Constants.CONNECTINFO_NODE_PATH);
                    String accountId = ContentUtils.getConnectAccountId(node);
                    if(null!=accountId){
                        actionParams.put("account-id", accountId);
                    }
                }catch(Exception ex){
                     logger.error("Error getting account-id.",ex);
                }
            }

            //csrf
            if (stateChangeAPIList.contains(actionStr)) {
                
                // Empty-string defaults mean a request without the BreezeCCookie cookie passes an
                // empty cookie value to getLoggedInConnectUserInfo.
                String csrfToken = "";
                String csrfCookie = "";
                Map<String, Object> loggedInUserInfo = new HashMap<String, Object>();
                
                if (request.getCookie("BreezeCCookie") != null) {
                    csrfCookie = request.getCookie("BreezeCCookie").getValue();
                }
                
                // Asks the remote service, with the session id and cookie, for the logged-in
                // user's info. Its csrf-token entry is the value that the client's csrf-token
                // parameter is compared against.
                loggedInUserInfo = ConnectUtil.getLoggedInConnectUserInfo(connectBaseUrl, connectSessionId, csrfCookie);
                
                if (loggedInUserInfo != null && loggedInUserInfo.containsKey("csrf-token"))
                    csrfToken = loggedInUserInfo.get("csrf-token").toString();

                // If no token comes back, only a warning is logged and no csrf entries are put in
                // the map.
                if (csrfToken != null && !"".equals(csrfToken)) {
                    String clientToken = request.getParameter("csrf-token");
                    // A client token that differs from the server's ends the request with a
                    // NO_ACCESS status document before the action runs.
                    if (clientToken != null && !clientToken.equals(csrfToken)) {
                        addXmlResponse(response, FailureCode.NO_ACCESS.toString(), "The CSRF token does not match.");
                        return;
                    }
                    // The request's cookie takes precedence; the csrf-cookie from the user info is
                    // the fallback, and with neither the key stays absent.
                    if (csrfCookie != null && csrfCookie.length() > 0)
                        actionParams.put("csrf-cookie", csrfCookie);
                    else if (loggedInUserInfo.containsKey("csrf-cookie")) {
                        actionParams.put("csrf-cookie", loggedInUserInfo.get("csrf-cookie"));
                    }
                    actionParams.put("csrf-token", csrfToken);
                    
                } else {
                    logger.warn("Unable to retrieve OWASP csrfToken from XML or CSRF protection is disabled at server level");
                }
            }
            
            // These entries are put before the parameter loop, so a request parameter with the
            // same name cannot replace them.
            actionParams.put("jcr-session", jcrSession);
            actionParams.put("cq-replicator", replicator);
            actionParams.put("repository", repository);
            actionParams.put("resource-factory", resolverFactory);

            // a request parameter does not replace the servlet's own entry of its name: that keeps its value, as an array
            for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
                // For example, a parameter login=a becomes String[] {"a"}. A parameter
                // connect-server-url=x leaves the base URL in place, as new String[] {baseUrl}. A
                // parameter jcr-session keeps the Session object. This is why later code reads
                // parameters as String[] and takes element [0].
                Object own = actionParams.get(param.getKey());
                actionParams.put(param.getKey(), own == null ? param.getValue()
                        : own instanceof String ? new String[] { (String) own } : own);
            }
            
            Map<String, Object> result = null;
            // A ConnectServiceException writes a status document carrying its error code and
            // message, then rethrows as ServletException. An APIException is rethrown without
            // writing a body.
            try {
                result = action.execute(actionParams);
            } catch (ConnectServiceException e) {
                logger.error(e.getMessage(),e);
                String error = e.getErrorCode().toString();
                addXmlResponse(response, error, e.getMessage());
                throw new ServletException(e);
            } catch (APIException e) {
                logger.error(e.getMessage(),e);
                throw new ServletException(e);
            }
            
            // With a page-type parameter, and redirect-page absent or exactly "true", the client
            // is redirected to the result entry named by page-type. Otherwise the whole result map
            // is written as XML under a "result" root element.
            if (action instanceof FetchEventPage) {
                String shouldRedirect = request.getParameter("redirect-page");
                String pageType = request.getParameter("page-type");

                if (null != pageType && (null == shouldRedirect || "true".equals(shouldRedirect))) {
                    // With idp-data=a and campaign-id=b the suffix is "?idp-data=a&campaign-id=b";
                    // with only campaign-id=b it is "?campaign-id=b".
                    StringBuffer cqParams = new StringBuffer();
                    
                    if (null != request.getParameter("idp-data"))
                        cqParams.append("?idp-data=" + request.getParameter("idp-data"));
                    
                    if(null != request.getParameter("campaign-id")) {
                        cqParams.append((null != request.getParameter("idp-data")) ? "&" : "?");
                        cqParams.append("campaign-id=" + request.getParameter("campaign-id"));
                    }
                    // The result must hold a String path under the page-type value. If that path
                    // already has a query, e.g. "/p?x=1", the suffix's first "?" becomes "&",
                    // giving "/p?x=1&idp-data=a&campaign-id=b".
                    String pagePath = (String) result.get(pageType);
                    response.sendRedirect(pagePath
                            + (pagePath.contains("?") ? cqParams.toString().replaceFirst("\\?", "&") : cqParams));
                } else {
                    response.setContentType("application/xml; charset=UTF-8");
                    new XMLOutputter().output(
                            new Document(
                                    ConnectUtil.constructXMLResponse(
                                            result, 
                                            "result")), 
                            response.getWriter());
                }
            } else if ((action instanceof CreateOrUpdateMicrosite) ||
                    (action instanceof ResetTemplate) ||
                    (action instanceof UpdateTemplate))
            {
                // Actions that only change content, here and in the similar branches below, answer
                // with an "ok" status document that has no message and keeps the default status.
                addXmlResponse(response, "ok", null);
            }
            else if (action instanceof ClusterZoneCreate) {
                addXmlResponse(response, "ok", null);
            }
            else if (action instanceof ConfigReload) {
                addXmlResponse(response, "ok", null);
            }
            else if (action instanceof DeleteMicrosite) {
                addXmlResponse(response, "ok", null);
            }
            else if (action instanceof ReportMyEventTemplates) {
                // The template list is printed as the action returned it, under an XML content
                // type.
                response.setContentType("application/xml; charset=UTF-8");
                response.getWriter().println(result.get("template-list"));
            } 
            else if (action instanceof DeleteTemplate) {
                addXmlResponse(response, "ok", null);
            }
            else if (action instanceof CreateOrUpdateTemplate) {
                // Only the first type value counts. An event template, known either by type=event
                // or by its class, points at its landing child, so a path /t becomes /t/ +
                // EVENT_LANDING_NODE.
                String[] type = (String[]) actionParams.get("type");
                String newNodePath = (String) result.get("redirect-to-template");
                
                if ((type != null && type[0].equals("event")) || action instanceof CreateOrUpdateEventTemplate) {
                    newNodePath = newNodePath + "/" + ContentUtils.EVENT_LANDING_NODE;
                }
                // The target page goes back in the redirect-to-template header, with ".html"
                // appended, instead of as an HTTP redirect.
                response.addHeader("redirect-to-template", newNodePath + ".html");
            } 
            else if (action instanceof CopyTemplate) {
                addXmlResponse(response, "ok", null);
            }
            else if (action instanceof EventRegister) {
                // Copies the status, subcode and min/max values from the result into request
                // attributes, then forwards to the reg-form-success page. A duplicate registration
                // is the one case that redirects instead.
                String destination = null;
                String statusCode = (String)result.get("code");
                String subCode = (String)result.get("subcode");
                String min = (String)result.get("min");
                String max = (String)result.get("max");

                if ("ok".equals(statusCode)) {
                    if (actionParams.get("reg-confirm-page") != null){
                        request.setAttribute("BREEZESESSION", (String) result.get("BREEZESESSION"));
                    }
                    else{
                        request.setAttribute("BREEZESESSION", (String) result.get("BREEZESESSION"));
                    }
                    // regSuccess tells the forwarded page that the registration succeeded;
                    // BREEZESESSION carries the session from the result.
                    request.setAttribute("regSuccess", "true");
                }
                else
                {
                    if ("duplicate".equals(subCode)){
                        // The current page link must already carry a query string, since the login
                        // is appended with "&". URLEncoder turns a login such as "a b" into "a+b".
                        String loginUri =  contentPath(((String[]) actionParams.get("currentPageLink"))[0]);
                        String login =  ((String[]) actionParams.get("login"))[0];
                        
                        response.sendRedirect(loginUri + "&login=" + URLEncoder.encode(login, "UTF-8") +"&login-workflow=true&errorCode=duplicate");
                        return;
                    }
                    else if ("invalid".equals(statusCode)) {
                        if ("not-allowed".equals(subCode)) {
                            // For not-allowed, the page learns which field was rejected and the
                            // allowed range, taken from the result's min and max.
                            String reasonField = (String)result.get("reasonfield");
                            request.setAttribute("reasonfield", reasonField);
                            
                            request.setAttribute("min", (String)result.get("min"));
                            request.setAttribute("max", (String)result.get("max"));
                        }else if ("no-access".equals(subCode)) {
                                // Builds the login URL with next set to the absolute success-page
                                // URL on this host, with "/jcr:content" and the login-workflow
                                // flag removed. For example, https, host h, port 443 and
                                // destination /s/e.html give
                                // next=https%3A%2F%2Fh%3A443%2Fs%2Fe.html.
                                destination =  ((String[]) actionParams.get("reg-form-success"))[0];
                                destination = destination.replace("/jcr:content","");
                                destination = destination.replace("&login-workflow=true","");
                                String next = URLEncoder.encode(request.getScheme() + "://" +
                                                                request.getServerName()  + ":" +
                                                                request.getServerPort()  +
                                                                destination, "UTF-8");
                                String lang = request.getParameter("set-lang");
                                String changePasswordReqUrl = connectBaseUrl + "/system/login?set-lang=" + lang + "&next=" + next;
                                request.setAttribute("changePasswordReqUrl", changePasswordReqUrl);
                        }else if("format".equals(subCode)){
                            request.setAttribute("reasonfield", (String)result.get("reasonfield"));
                        }
                    }else{
                        // Any other failure reruns the registration-details action with the same
                        // parameters, so the forwarded form can list the event fields again. This
                        // replaces result, but the codes were already read above.
                        Action eventRegDetails = actionMap.get("event-registration-details")[0];
                        try {
                          result = eventRegDetails.execute(actionParams);
                          request.setAttribute("event-field-list", result.get("event-registration-details"));
                        } catch (Exception e) {
                            logger.error(e.getMessage(),e);
                            throw new ServletException(e);
                        }
                        destination =  ((String[]) actionParams.get("reg-form-success"))[0];
                    }
                }
                // Whatever branch ran, the forward target is the reg-form-success parameter, and
                // contentPath checks it before dispatch.
                destination =  ((String[]) actionParams.get("reg-form-success"))[0];
                request.setAttribute("code", statusCode);
                request.setAttribute("subcode", subCode);
                request.setAttribute("min", min);
                request.setAttribute("max", max);                                
                request.setAttribute("zone-id", request.getParameter("zone-id"));
                request.setAttribute("referral", destination);
                request.setAttribute("event-register-api", "true");
                RequestDispatcher rd = getServletContext().getRequestDispatcher(contentPath(destination));
                // getWrapper makes the forwarded request report GET, so the target page is
                // rendered as a plain page view.
                rd.forward(getWrapper(request),response);
            }
            else if (action instanceof FetchEventFields) {
                String destination = null;
                String statusCode = (String)result.get("code");
                String subCode = (String)result.get("subcode");
                String suspendValue = (String)result.get("suspend-value");
                boolean errorStatus = false;
                // Only an "ok" code passes the field list on. Any other code marks the login
                // workflow, sets existingUser, and adds login-workflow=true to the target.
                if ("ok".equals(statusCode)) {
                    request.setAttribute("event-field-list", result.get("event-registration-details"));                    
                } else {
                    request.setAttribute("loginworkflow", "true");                            
                    errorStatus = true;
                }
                String login =  ((String[]) actionParams.get("login"))[0];
                // For example, currentPageLink "/s/event_landing.html?x=1" with login u gives
                // "/s/event_landing.html/jcr:content?x=1&login=u", which is then forwarded to.
                destination = request.getParameter("currentPageLink") + "&login=" + URLEncoder.encode(login, "UTF-8");
                destination = destination.replace("event_landing.html", "event_landing.html/jcr:content");
                if(errorStatus){
                    destination +="&login-workflow=true";
                    request.setAttribute("existingUser", "true");                            
                }
                request.setAttribute("responseLogin", result.get("responseLogin"));
                request.setAttribute("error-code", statusCode);
                request.setAttribute("error-subcode", subCode);
                request.setAttribute("error-suspend-value", suspendValue);
                request.setAttribute("destination", destination);
                RequestDispatcher rd = getServletContext().getRequestDispatcher(contentPath(destination));
                rd.forward(getWrapper(request),response);
            }
            else if (action instanceof ResetPassword) {
                // forgot-form-success takes precedence over forgot-password, and each forwards to
                // its own page with the status codes. With neither present, the action's
                // xml-response string is written as is.
                if (actionParams.get("forgot-form-success") != null) {
                    String destination =  ((String[]) actionParams.get("forgot-form-success"))[0];
                    String statusCode = (String)result.get("code");
                    String subCode = (String)result.get("subcode");
                    request.setAttribute("code", statusCode);
                    request.setAttribute("subcode", subCode);                
                    request.setAttribute("responseForgot", result.get("responseForgot"));                
                    request.setAttribute("forgotWorkflow", "true");                
                    RequestDispatcher rd = getServletContext().getRequestDispatcher(contentPath(destination));
                    rd.forward(getWrapper(request),response);
                } else if (actionParams.get("forgot-password") != null) {
                    String destination =  ((String[]) actionParams.get("forgot-password"))[0];
                    String statusCode = (String)result.get("code");
                    String subCode = (String)result.get("subcode");
                    request.setAttribute("code", statusCode);
                    request.setAttribute("subcode", subCode);                
                    RequestDispatcher rd = getServletContext().getRequestDispatcher(contentPath(destination));
                    rd.forward(getWrapper(request),response);
                } else {
                    response.setContentType("application/xml; charset=UTF-8");
                    String resultXML = (String) result.get("xml-response");
                    response.getWriter().println(resultXML);
                }
            } else if (action instanceof LoginConnect) {
                // The session value from the result becomes the cqconnectsession cookie for path
                // "/", so it is sent with every request to this host. The result is then written
                // as XML.
                Cookie userCookie = new Cookie(
                        "cqconnectsession",
                        (String) result.get("BREEZESESSION"));
                userCookie.setPath("/");
                response.addCookie(userCookie);
                response.setContentType("application/xml; charset=UTF-8");
                new XMLOutputter().output(
                        new Document(
                                ConnectUtil.constructXMLResponse(result, "result")),
                        response.getWriter());
            } else if (action instanceof LinkAccount || action instanceof CalendarInvite) {
                // Both actions reply with their result map serialised as XML under a "result" root
                // element.
                response.setContentType("application/xml; charset=UTF-8");
                new XMLOutputter().output(
                        new Document(
                                ConnectUtil.constructXMLResponse(result, "result")),
                        response.getWriter());
            } 
            else if (action instanceof EventLogin) {
                String destination = null;                
                String statusCode = (String)result.get("code");
                String subCode = (String)result.get("subcode");                    
                // login-form-success is the forward target in every case except the two redirects
                // below.
                destination =  ((String[]) actionParams.get("login-form-success"))[0];
                
                request.setAttribute("code", statusCode);
                request.setAttribute("subcode", subCode);
                request.setAttribute("zone-id", request.getParameter("zone-id"));
                request.setAttribute("referral", destination);
                request.setAttribute("loginworkflow", "true");
                request.setAttribute("responseLogin", result.get("responseLogin"));
                APIResult apiResult = (APIResult)result.get("responseLogin");
                // On "ok" the login response's session element must contain entry-url and session
                // children. A non-empty authses forwards to the login page with code
                // successLoginMockForm and the three values as attributes. Otherwise the browser
                // goes to entry-url with the session as a query parameter.
                if(statusCode.equals("ok")){
                    Element responseElement = apiResult.getResponse();
                    Element session = responseElement.getChild("session");
                    Element entryURL = session.getChild("entry-url");
                    Element sessionElement = session.getChild("session");
                    Element authsesElement = session.getChild("authses");
                    String sessionValue = sessionElement.getValue();
                    String entryURLValue = entryURL.getValue();
                    String authsesValue = null;
                    if (authsesElement != null)
                        authsesValue = authsesElement.getValue();
                    if(authsesValue != null && !authsesValue.isEmpty()){
                        request.setAttribute("code", "successLoginMockForm");
                        request.setAttribute("entryURLValue", entryURLValue);
                        request.setAttribute("authsesValue", authsesValue);
                        request.setAttribute("sessionValue", sessionValue);
                        RequestDispatcher rd = getServletContext().getRequestDispatcher(contentPath(destination));
                        rd.forward(getWrapper(request),response);
                    }else{
                        response.sendRedirect(entryURLValue + "?session="+ sessionValue);
                    }
                }else {
                    boolean forwardRequest = true;
                    if(statusCode.equals("invalid")){
                        Element responseElement = apiResult.getResponse();
                        Element statusElement = responseElement.getChild("status");
                        // For an "invalid" status, the response must hold a status element with an
                        // invalid child; its subcode and field attributes decide whether to
                        // redirect.
                        String subCodeInner = statusElement.getChild("invalid").getAttributeValue("subcode");

                        if (subCodeInner != null && subCodeInner.equals("not-allowed") ) {
                            String reason = statusElement.getChild("invalid").getAttributeValue("field");
                            // A not-allowed login whose field is neither not-registered nor denied
                            // sends the user back to the current page, with flags that mark an
                            // existing user.
                            if (! ( reason.equals("not-registered") || reason.equals("denied"))) {
                                String newLocation = contentPath(request.getParameter("currentPageLink"));
                                String login = request.getParameter("login");

                                // Each flag is appended only if its text is not already in the
                                // URL, with "?" for the first added part and "&" after it. For
                                // example, "/p" becomes
                                // "/p?is-user=true&login=u&msg=eventLoginNotAllowedForExistingUsers&login-workflow=true",
                                // while "/p?x=1" starts with "&is-user=true".
                                String separator = (-1 == newLocation.indexOf("?")) ? "?" : "&"; 
                                if (-1 == newLocation.indexOf("is-user=true")) {
                                    newLocation += separator + "is-user=true";
                                    separator = "&";
                                }

                                if (-1 == newLocation.indexOf("login=")) {
                                    newLocation += separator + "login=" + URLEncoder.encode(login, "UTF-8");
                                    separator = "&";
                                }

                                if (-1 == newLocation.indexOf("msg=")) {
                                    newLocation += separator + "msg=eventLoginNotAllowedForExistingUsers";
                                    separator = "&";
                                }                                
                                if (-1 == newLocation.indexOf("login-workflow=true")) {
                                    newLocation += separator + "login-workflow=true";
                                    separator = "&";
                                }
                                forwardRequest = false;                                
                                response.sendRedirect(newLocation);
                            }
                        }
                    }
                    // Every other failure forwards to the login form page with the codes set
                    // above.
                    if (forwardRequest) {
                        RequestDispatcher rd = getServletContext().getRequestDispatcher(contentPath(destination));
                        rd.forward(getWrapper(request),response);    
                    }
                    
                }
            }
            else {
                // Actions without their own branch, such as event-list, sco-shortcuts or call-api,
                // return their reply as the xml-response string, printed unchanged.
                response.setContentType("application/xml; charset=UTF-8");
                String resultXML = (String) result.get("xml-response");
                response.getWriter().println(resultXML);
            }
        }
    }

    private ServletRequest getWrapper(SlingHttpServletRequest slingRequest) {
        // Only getMethod is overridden; every other call goes to the wrapped Sling request,
        // including the attributes set before forwarding.
        SlingHttpServletRequestWrapper wrapper = new SlingHttpServletRequestWrapper(slingRequest) {

            public String getMethod() {
                return "GET";
            }
        };
        return wrapper;
        
        
    }

    // Writes a fixed results document with the status and an optional message. Callers pass the
    // literal "ok" for success; any other status sets 417 Expectation Failed.
    private void addXmlResponse(SlingHttpServletResponse response, String status, String msg) throws IOException {
        response.setContentType("application/xml; charset=UTF-8");
        if (status != "ok") {
            response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
        }
        PrintWriter output = response.getWriter();
        output.println("<results>");
        output.println("<status>" + status + "</status>");
        if (null != msg) {
            // The message is escaped as element text, so characters such as < and & in exception
            // messages cannot break the document.
            output.println("<msg>" + new XMLOutputter().escapeElementEntities(msg) + "</msg>");
        }
        output.println("</results>");
        // Closing the writer commits the body, so nothing more can be written to this response
        // afterwards.
        output.close();
    }

    /**
     * Returns a forward or redirect target taken from the request when it is a path inside the
     * content root of the content host, so that no other resource or site is reached.
     */
    private static String contentPath(String target) throws ServletException, UnsupportedEncodingException {
        // Only the part before the first "?" is checked, after URL decoding. For example, root +
        // "/a%2F..%2Fb" decodes to root + "/a/../b" and is refused.
        String path = URLDecoder.decode(target.split("\\?")[0], "UTF-8");
        // Adding "/" also catches a path that ends in a ".." segment, such as root + "/a/..".
        if (!path.startsWith(CONTENT_ROOT) || (path + "/").contains("/../")) {
            throw new ServletException("Target outside " + CONTENT_ROOT + ": " + target);
        }
        // The target is returned exactly as given, undecoded and with its query, so the forward or
        // redirect keeps its parameters.
        return target;
    }

}
