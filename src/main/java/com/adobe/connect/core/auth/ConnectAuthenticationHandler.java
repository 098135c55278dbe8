/*
 * Authenticates requests under the registered content paths by turning a conferencing session id
 * into a repository login token. extractCredentials takes the session id from the connect-session
 * parameter or from cookies and resolves the zone's server details. Those details come from the
 * ConnectNodeDetails cache, or else from the zone's jcr:content node. It then asks
 * ConnectUserManager to create or update the matching repository user, and authenticationSucceeded
 * copies the collected values into request attributes. When no credentials are found,
 * requestCredentials redirects to the server's login form, unless the path is optional or another
 * auth type was requested. activate must run first, since it builds the user manager and the
 * optional path set that the request methods read.
 */
package com.adobe.connect.core.auth;

import static com.adobe.connect.core.auth.ConnectAuthenticationHandlerConfig.*;

import com.adobe.connect.core.connectdetails.ConnectInfo;
import com.adobe.connect.core.connectdetails.ConnectNodeDetails;
import com.adobe.connect.core.util.ConnectUtil;
import com.adobe.connect.core.util.ContentUtils;
import com.day.crx.security.token.TokenCookie;
import com.day.crx.security.token.TokenUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.auth.core.spi.AuthenticationHandler;
import org.apache.sling.auth.core.spi.AuthenticationInfo;
import org.apache.sling.auth.core.spi.DefaultAuthenticationFeedbackHandler;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.settings.SlingSettingsService;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered for both the content tree and its editor view; the cache properties carry the config
 * defaults 120 and 1000 as service properties.
 */
@Component(name = "com.adobe.connect.core.ConnectAuthenticationHandler", service = AuthenticationHandler.class, immediate = true, property = {
        "path=/content/adobeconnect",
        "path=/editor.html/content/adobeconnect",
        "authtype=" + ConnectAuthenticationHandlerConfig.AUTH_TYPE_CONNECT,
        ConnectAuthenticationHandlerConfig.OSGI_PROP_CACHE_EXPIRATION
                + "=" + ConnectAuthenticationHandlerConfig.OSGI_PROP_CACHE_EXPIRATION_DEFAULT,
        ConnectAuthenticationHandlerConfig.OSGI_PROP_CACHE_MAX_SIZE
                + "=" + ConnectAuthenticationHandlerConfig.OSGI_PROP_CACHE_MAX_SIZE_DEFAULT,
        "service.description=AuthenticationHandler to provide authentication against Adobe Connect"
})
@Designate(ocd = ConnectAuthenticationHandlerConfig.class)
public class ConnectAuthenticationHandler extends
        DefaultAuthenticationFeedbackHandler implements AuthenticationHandler {

	private final Logger logger = LoggerFactory.getLogger(this.getClass()
	            .getName());
    /**
     * Connect user mgr
     */
    private ConnectUserManager connectUserManager;
    /**
     * Optional authentication paths
     */
    private Set<String> optionalAuthPaths = new HashSet<>();
    // Used both to create or update users and to issue login tokens; its descriptors also supply
    // the repository id for dropCredentials.
    @Reference
    private SlingRepository repository;

    // Supplies the service resolvers that read zone configuration, and is also handed to
    // ConnectUserManager in activate.
    @Reference
    private ResourceResolverFactory resolverFactory;

    // Read only by dropCredentials, as a fallback source of a repository id.
    @Reference
    private SlingSettingsService settingsService;

    @Override
    public AuthenticationInfo extractCredentials(
            final HttpServletRequest httpServletRequest,
            final HttpServletResponse httpServletResponse) {

        logger.debug("ConnectNewAuthenticationHandler extractCredentials");
        // Resolved up front because the cookie lookup needs the zone's cookie prefix and user
        // creation needs its server URL; with no zone the URL is null and the prefix empty.
        final ConnectInfo connectInfo = getConnectInfoDetails(httpServletRequest);

        // Retrieve Connect Session ID from the request parameter or the cookies
        String connectSessionId;
        boolean gotFromParameter = false;

        // For parameter based initial logins, we have to create our own
        // trusted-login cookie that will be easy for us to identify
        if ((connectSessionId = getConnectSessionFromParameter(httpServletRequest)) != null) {
            // Remembered so the id can be moved into the generated cookie once a user has been
            // found for it.
            gotFromParameter = true;
        } else {
            // Only reached without a connect-session parameter, so the parameter wins when both
            // are present.
            connectSessionId = getConnectSessionFromCookie(httpServletRequest, connectInfo.getDbPrefix());
        }

        // Null means this handler supplies no credentials for the request, so the request
        // continues without them.
        if (connectSessionId == null)
            return null;

        // Extract connect user info representing the user
        ConnectUserInfo connectUserInfo = connectUserManager
                .createOrUpdateUser(repository, connectSessionId,
                        connectInfo.getServerURL(), getZoneId(httpServletRequest));

        // A null user means the session id could not be turned into a user; the generated cookie
        // is removed first so the same id is not sent back on the next request.
        if (connectUserInfo == null) {
            this.clear(httpServletRequest, httpServletResponse);
            // outside the optional auth paths, fail with a placeholder user
            if (!(optionalAuthPaths.contains(httpServletRequest.getAttribute("path")))) {
                // Each call gets a new placeholder name, no-user- followed by a random UUID, so
                // the placeholder is never shared between requests.
                return new AuthenticationInfo(AUTH_TYPE_CONNECT, "no-user-" + UUID
                        .randomUUID().toString());
            }
            // On an optional path the request is let through without credentials from this
            // handler.
            return null;
        }

        // Store the session taken from the parameter in the CQ generated cookie
        if (gotFromParameter)
            setCQGeneratedConnectCookie(httpServletRequest, httpServletResponse,
                    connectSessionId);

        // Any exception while issuing the token is logged and ends in a null result, the same as
        // finding no session.
        try {
            // Extract generated user ID from the user info
            final String userId = connectUserInfo.getCrxUserId();

            // Create credentials with user id and session id
            final AuthenticationInfo info = TokenUtil.createCredentials(
                    httpServletRequest, httpServletResponse, repository,
                    connectUserInfo.getCrxUserId(), true);
            // These entries travel with the AuthenticationInfo to authenticationSucceeded, which
            // copies them into request attributes under the same keys.
            info.put(TRUSTED_CREDENTIALS_ATTRIBUTE, connectSessionId);
            info.put(PRINCIPAL_ID_ATTRIBUTE,
                    connectUserInfo.getPrincipalId());
            info.put(ACCOUNT_ID_ATTRIBUTE, connectUserInfo.getAccountId());
            info.put(CONNECT_LOGIN_ATTRIBUTE, connectUserInfo.getLogin());
            // The login is stored a second time under the literal key CONNECT_LOGIN_ATTRIBUTE,
            // next to the constant's value connect-login; authenticationSucceeded reads only the
            // latter.
            info.put("CONNECT_LOGIN_ATTRIBUTE",
                    connectUserInfo.getLogin());
            logger.debug("ConnectAuthenticationHandler returning authentication info for user id: "
                    + userId);

            // identify event admin users
            for (String groupName : connectUserInfo.getGroupNames()) {
                // The role is set when any group is named exactly event-admins; without such a
                // group the entry stays unset and authenticationSucceeded stores null for it.
                if ("event-admins"
                        .equals(groupName)) {
                    info.put(CONNECT_ROLE_ATTRIBUTE,
                            "event-admins");
                }
            }

            return info;
        } catch (Exception e) {
            logger.error("Repository error authenticating user: "
                    + connectUserInfo.getCrxUserId(), e);
        }

        return null;
    }

    // Fills the optional path set and builds the user manager with an empty auto-group set and the
    // configured cache expiration and size.
    @Activate
    protected void activate(ConnectAuthenticationHandlerConfig config, ComponentContext componentContext) {
        logger.info("ConnectAuthenticationHandler initialize");
        String[] otionalAuthPathArray = config.optional_path();
        for (int index = 0; index < otionalAuthPathArray.length; index++) {
            optionalAuthPaths.add(otionalAuthPathArray[index]);
        }
        // This path is optional in addition to the configured ones; entries are compared by exact
        // string equality with the request's path attribute.
        optionalAuthPaths.add("content/adobeconnect/connect-action");
        long cacheExpiration = config.cache_expiration();
        int cacheMaxSize = config.cache_max_size();
        Set<String> autoGroups = new HashSet<>();
        connectUserManager = new ConnectUserManager(autoGroups, cacheExpiration,
                cacheMaxSize, resolverFactory);
    }


    /**
     * Get the conferencing server details for the zone of the request
     * @param request - request
     * @return server details, without a server URL when the request names no zone
     */
    private ConnectInfo getConnectInfoDetails(final HttpServletRequest request) {
        final String zoneId = getZoneId(request);
        return extractConnectServerInfo(zoneId);
    }

    /**
     * Get the zone of the request
     * @param request - request
     * @return the zone in the path, else the zone-id parameter that action requests carry
     */
    private String getZoneId(final HttpServletRequest request) {
        final String zoneId = ContentUtils.getZoneID(request);
        return zoneId != null ? zoneId : request.getParameter("zone-id");
    }

    /**
     * Extract Connect Server Information
     * @param zoneId - zone id
     * @return server details, without a server URL when the zone has none
     */
    private ConnectInfo extractConnectServerInfo(final String zoneId) {
        String connectBaseUrl = null;
        String connectCookiePrefix = "";
        // With no zone the result has a null server URL and an empty cookie prefix, which
        // requestCredentials treats as the zone having no server.
        if (zoneId == null)
            return new ConnectInfo(connectBaseUrl, connectCookiePrefix);
        logger.info("ConnectAuthenticationHandler extractConnectServerInfo");
        // Cache hit: details already read for this zone come from the ConnectNodeDetails singleton
        // without a repository read.
        final ConnectNodeDetails connectNodeDetails = ConnectNodeDetails
                .getInstance();
        final ConnectInfo connectInfo = connectNodeDetails
                .getConnectServerDetails(zoneId);

        if (connectInfo != null) {
            return connectInfo;
        }

        ResourceResolver serviceResolver = null;
        try {
            serviceResolver = ContentUtils
                    .getServiceResourceResolver(resolverFactory);
            Session jcrSession = serviceResolver.adaptTo(Session.class);
            // For zone z1 the configuration node is /content/adobeconnect/z1/jcr:content, holding
            // the serverUrl and cookiePrefix properties.
            final Node clusterPropertiesNode = jcrSession
                    .getNode("/content/adobeconnect/" + zoneId
                            + "/jcr:content");

            connectBaseUrl = clusterPropertiesNode
                    .getProperty("serverUrl")
                    .getString();
            connectCookiePrefix = clusterPropertiesNode
                    .getProperty("cookiePrefix")
                    .getString();

            // Reached only after both properties were read, so a failed read is not cached and is
            // retried on the next call.
            ConnectNodeDetails.getInstance().addServerDetails(zoneId,
                    connectBaseUrl, connectCookiePrefix);
        } catch (RepositoryException e) {
            // On a repository error the values read so far are returned uncached; for example, a
            // missing cookiePrefix still yields the server URL with the empty prefix.
            logger.error("Error retreiving connect cluster configuration node",
                    e);
        } finally {
            // The service resolver is closed on every path, including errors.
            if (null != serviceResolver) {
                serviceResolver.close();
            }
        }
        return new ConnectInfo(connectBaseUrl, connectCookiePrefix);
    }


    // Returns true whenever a redirect is attempted, even if sending it failed, and false when it
    // declines; the checks run in order, so an optional path never redirects.
    @Override
    public boolean requestCredentials(final HttpServletRequest httpServletRequest,
            final HttpServletResponse httpServletResponse)
            throws IOException {

        logger.debug("ConnectAuthenticationHandler requestCredentials");
        // Looked up before the checks because the third check needs to know whether the request's
        // zone has a server.
        final String connectBaseUrl = getConnectInfoDetails(httpServletRequest).getServerURL();
        if (optionalAuthPaths.contains(httpServletRequest.getAttribute("path"))) {
            logger.debug(
                    "Optional authentication path, won't redirect");
            return false;
        } else if (ignoreRequestCredentials(httpServletRequest)) {
            return false;
        } else if (connectBaseUrl == null
                && (httpServletRequest.getParameter("account-id") == null
                || !isZoneServerUrl(httpServletRequest.getParameter("cps")))) {
            // Without a zone server, a redirect is still possible when account-id is given and cps
            // names some zone's server; this ensures sendConnectLoginRedirect always receives a
            // non-null server from one of the two sources.
            return false;
        }
        try {
            // The return target is the request resource without its connect-session parameter,
            // prefixed with AEM_AUTH_PREFIX, so the old session id is not carried into the address
            // used after login.
            sendConnectLoginRedirect(httpServletRequest, httpServletResponse, connectBaseUrl,
                    AEM_AUTH_PREFIX
                            + ConnectUtil
                            .getResourceWithoutSessionParameter(
                                    httpServletRequest,
                                    httpServletRequest
                                            .getParameter("connect-session")));
        } catch (IOException e) {
            logger.error("Failed to redirect to the login form "
                    + CONNECT_LOGIN_FORM, e);
        }
        return true;
    }

    /**
     * Gets the Adobe Connect Session or CQ Generated Connect Session ID from the Cookies
     *
     * @param request HTTP Servlet Request
     * @param connectCookiePrefix cookie prefix of the zone's cluster
     * @return Connect Session ID
     */
    private String getConnectSessionFromCookie(
            final HttpServletRequest request, final String connectCookiePrefix) {
        return ConnectUtil.getConnectSessionFromCookie(request, connectCookiePrefix);
    }

    /**
     * Gets the Connect Session ID from the parameter. This should only be done
     * for initial authentications.
     *
     * @param request HTTP Servlet Request
     * @return Connect Session ID
     */
    private String getConnectSessionFromParameter(
            final HttpServletRequest request) {
        if (request.getParameter("connect-session") != null) {
            logger.debug("Found connect session parameter");
        }
        // Null when the parameter is absent, which makes extractCredentials fall back to the
        // cookies.
        return request.getParameter("connect-session");
    }

    /**
     * Redirects the user to the Connect login screen.
     *
     * @param request       HTTP Servlet Request
     * @param response      HTTP Servlet Response
     * @param connectBaseUrl  conferencing server URL of the zone of the request
     * @param loginResource Resource path to fall back to
     * @throws IOException unable to redirect
     */
    private void sendConnectLoginRedirect(
            final HttpServletRequest request,
            final HttpServletResponse response, final String connectBaseUrl, final String loginResource)
            throws IOException {

        // Defaults are the zone's server and the given resource; both may be replaced when
        // account-id is present.
        String loginResourceURI = loginResource;
        String cpsURL = connectBaseUrl;
        if (request.getParameter("account-id") != null) {
            // the conferencing server named in cps is taken only when it is the one of a zone
            if (isZoneServerUrl(request.getParameter("cps")))
                cpsURL = request.getParameter("cps");

            // The target depends only on whether the URI contains /en/events/catalog.html;
            // account-id is appended raw here and encoded together with the whole target below.
            String uri = request.getRequestURI();
            if (uri.contains("/en/events/catalog.html")) {
                loginResourceURI = "/admin/event/event-catalog?account-id="
                        + request.getParameter("account-id");
            } else {
                loginResourceURI = "/admin/event/event-templates?template-type=template-type-event&account-id="
                        + request.getParameter("account-id");
            }
        }
        // The result is server + CONNECT_LOGIN_FORM + ?next= + encoded target; for server S and
        // target /x?a=1 it gives S/system/login-redirect?next=%2Fx%3Fa%3D1.
        StringBuilder redirectUrlBuilder = new StringBuilder();
        redirectUrlBuilder.append(cpsURL);
        redirectUrlBuilder.append(CONNECT_LOGIN_FORM);
        redirectUrlBuilder.append("?next=").append(
                URLEncoder.encode(loginResourceURI, "UTF-8"));

        logger.info("Sending redirect to: " + redirectUrlBuilder.toString());
        response.sendRedirect(redirectUrlBuilder.toString());
    }

    @Override
    public void dropCredentials(final HttpServletRequest httpServletRequest,
            final HttpServletResponse httpServletResponse)
            throws IOException {
        logger.debug("Drop credentials called.");

        // Each blank lookup falls through to the next source: cluster id, then system id, then the
        // Sling instance id, then a random UUID, so the update always gets a non-blank id.
        String repositoryId = repository.getDescriptor(REPO_DESC_CLUSTER_ID);
        if (StringUtils.isBlank(repositoryId))
            repositoryId = repository.getDescriptor(REPO_DESC_ID);
        if (StringUtils.isBlank(repositoryId))
            repositoryId = settingsService.getSlingId();
        if (StringUtils.isBlank(repositoryId)) {
            repositoryId = UUID.randomUUID().toString();
            logger.debug("Unable to get Repository ID; falling back to a random UUID.");
        }

        TokenCookie.update(httpServletRequest, httpServletResponse, repositoryId, null, null, true);
    }

    @Override
    public void authenticationFailed(
            final HttpServletRequest httpServletRequest,
            final HttpServletResponse httpServletResponse,
            AuthenticationInfo authenticationInfo) {
        // The generated cookie is removed before the default failure handling, so a rejected
        // session id is not sent back.
        clear(httpServletRequest, httpServletResponse);
        super
                .authenticationFailed(httpServletRequest,
                        httpServletResponse, authenticationInfo);
    }

    @Override
    public boolean authenticationSucceeded(
            final HttpServletRequest httpServletRequest,
            final HttpServletResponse httpServletResponse,
            final AuthenticationInfo authenticationInfo) {
        // The session id stored under trusted-credentials becomes the connect-session-id
        // attribute; the server URL is looked up again from the zone, which is a cache hit once
        // the zone has been read.
        httpServletRequest.setAttribute(CONNECT_SESSION_COOKIE_ATTRIBUTE,
                authenticationInfo.get(TRUSTED_CREDENTIALS_ATTRIBUTE));
        httpServletRequest.setAttribute(CONNECT_SERVER_URL_ATTRIBUTE,
                getConnectInfoDetails(httpServletRequest).getServerURL());
        httpServletRequest.setAttribute(PRINCIPAL_ID_ATTRIBUTE,
                authenticationInfo.get(PRINCIPAL_ID_ATTRIBUTE));
        httpServletRequest.setAttribute(ACCOUNT_ID_ATTRIBUTE,
                authenticationInfo.get(ACCOUNT_ID_ATTRIBUTE));
        httpServletRequest.setAttribute(CONNECT_LOGIN_ATTRIBUTE,
                authenticationInfo.get(CONNECT_LOGIN_ATTRIBUTE));
        httpServletRequest.setAttribute(CONNECT_ROLE_ATTRIBUTE,
                authenticationInfo.get(CONNECT_ROLE_ATTRIBUTE));
        return super
                .authenticationSucceeded(httpServletRequest, httpServletResponse, authenticationInfo);
    }

    /**
     * @param url URL taken from the request
     * @return whether the URL is the conferencing server URL of one of the zones
     */
    private boolean isZoneServerUrl(final String url) {
        // Scans every child of /content/adobeconnect on each call, with no cache, unlike the
        // per-zone lookup.
        ResourceResolver serviceResolver = null;
        try {
            serviceResolver = ContentUtils
                    .getServiceResourceResolver(resolverFactory);
            final NodeIterator zoneNodes = serviceResolver.adaptTo(Session.class)
                    .getNode("/content/adobeconnect").getNodes();
            while (zoneNodes.hasNext()) {
                final Node zoneNode = zoneNodes.nextNode();
                // Exact, case-sensitive comparison, so S and S/ differ; a null url never matches,
                // and zones without jcr:content/serverUrl are skipped.
                if (zoneNode.hasProperty("jcr:content/serverUrl") && zoneNode
                        .getProperty("jcr:content/serverUrl").getString().equals(url))
                    return true;
            }
        } catch (RepositoryException e) {
            // A repository error is logged and counts as no match.
            logger.error("Error retreiving connect cluster configuration nodes",
                    e);
        } finally {
            if (null != serviceResolver) {
                serviceResolver.close();
            }
        }
        return false;
    }

    /**
     * @param request HTTP Servlet Request
     * @return whether or not it should ignore the requested authentication
     */
    private boolean ignoreRequestCredentials(final HttpServletRequest request) {
        String requestLogin = request
                .getParameter(REQUEST_LOGIN_PARAMETER);
        // Declines only when the login parameter names another auth type; if it is absent or
        // equals AUTH_TYPE_CONNECT, this handler may redirect.
        return requestLogin != null
                && !AUTH_TYPE_CONNECT.equals(requestLogin);
    }

    // Stores the session id as unpadded URL-safe Base64 (abc becomes YWJj) in a cookie with no
    // Max-Age, so it lasts for the browser session.
    public void setCQGeneratedConnectCookie(HttpServletRequest request, HttpServletResponse response, String cookieValue) {
        try {
            cookieValue = Base64.encodeBase64URLSafeString(cookieValue.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch is not expected to
            // run.
            throw new RuntimeException(e); // Sanity check
        }
        setCookie(request, response, CONNECT_CQ_GENERATED_COOKIE_NAME, cookieValue, -1);
    }

    // Expires the generated cookie only when the request carried one, by sending it empty with
    // Max-Age=0; other cookies are left alone.
    public void clear(HttpServletRequest request, HttpServletResponse response) {
        Cookie oldCookie = null;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (CONNECT_CQ_GENERATED_COOKIE_NAME.equals(cookie.getName())) {
                    oldCookie = cookie;
                }
            }
        }

        if (oldCookie != null) {
            setCookie(request, response, CONNECT_CQ_GENERATED_COOKIE_NAME, "", 0);
        }
    }

    private void setCookie(HttpServletRequest request,
                           HttpServletResponse response, String name, String value, int age) {

        String ctxPath = request.getContextPath();
        // A null or empty context path maps to /, so in that case the cookie covers the whole
        // site.
        String cookiePath = (ctxPath == null || ctxPath.length() == 0) ? "/"
                : ctxPath;

        StringBuilder header = new StringBuilder();
        header.append(name).append("=").append(value);
        header.append("; Path=").append(cookiePath);
        header.append("; HttpOnly");
        // A negative age omits Max-Age, giving a browser-session cookie; 0 makes the browser
        // delete the cookie.
        if (age >= 0) {
            header.append("; Max-Age=").append(age);
        }

        // Added rather than set, so other Set-Cookie headers survive; for name N, value v and the
        // root context the header reads N=v; Path=/; HttpOnly.
        response.addHeader(HEADER_SET_COOKIE, header.toString());
    }
}
