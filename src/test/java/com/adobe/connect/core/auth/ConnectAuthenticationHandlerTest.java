/*
 * Drives the bundle's authentication handler through the content host's request dispatch. A
 * visitor presents a conferencing session as the connect-session parameter, or as a BREEZESESSION
 * or CQBREEZESESSION cookie. On success the handler sets cookies, syncs a repository user with its
 * groups, and puts session details on the request. Sessions come from ConnectUtil.loginToConnect
 * against the server that HostTestSupport starts. Unknown or missing sessions end in a redirect to
 * that server's login page, and logout clears the login-token cookie. The site of zone na1 and
 * account 1001 is created once, before any test.
 */
package com.adobe.connect.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connect.HostTestSupport;
import com.adobe.connect.core.util.ConnectUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.auth.core.spi.AuthenticationHandler;
import org.apache.sling.auth.core.spi.AuthenticationInfo;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.ContentHost.Response;

class ConnectAuthenticationHandlerTest extends HostTestSupport {

    /**
     * A catalog page of the na1 site of account 1001 that createSite builds.
     */
    private static final String PAGE = "/content/adobeconnect/na1/1001/en/events/catalog.html";

    @BeforeAll
    static void site() throws Exception {
        createSite();
        // the zone cache is static: drop what earlier hosts of this JVM left in it
        get("/content/adobeconnect/connect-action?action=config-reload");
    }

    /** Logs in at the stand-in server; the BREEZESESSION id. */
    static String login(String user, String password) throws Exception {
        // Each credential goes as a one-element array, the parameter-map form that loginToConnect
        // takes.
        return ConnectUtil.loginToConnect(server.getUrl(), Map.of("login", new String[] {user}, "password",
                new String[] {password}));
    }

    @Test
    void sessionParameterSignsInAndSyncsTheUser() throws Exception {
        String session = login("admin@example.com", "admin-pass");
        Response response = get(PAGE + "?connect-session=" + session);

        assertEquals(200, response.status);
        List<String> cookies = response.headers.get("Set-Cookie");
        // CQBREEZESESSION carries the session id Base64url-encoded without padding, set for the
        // whole path and HttpOnly.
        assertTrue(cookies.contains("CQBREEZESESSION=" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(session.getBytes(StandardCharsets.UTF_8)) + "; Path=/; HttpOnly"), cookies.toString());
        // The login-token names the repository user, whose id is zone, account and login joined by
        // dots.
        assertTrue(cookies.stream().anyMatch(c -> c.startsWith("login-token=") && c.contains("na1.1001.admin@example.com")));
        UserManager users = ((JackrabbitSession) host.resourceResolver().adaptTo(Session.class)).getUserManager();
        Authorizable user = users.getAuthorizable("na1.1001.admin@example.com");
        // Only the parent folder is compared: users sit under one folder per zone and account.
        assertEquals("/home/users/adobeconnect/na1/1001", user.getPath().substring(0, user.getPath().lastIndexOf('/')));
        assertEquals("Ada Admin", user.getProperty("profile/familyName")[0].getString());
        assertEquals("en", user.getProperty("preferences/language")[0].getString());
        // The user must be a declared member of the two account groups prefixed with zone and
        // account, and of contributor.
        for (String group : new String[] {"na1.1001.admins", "na1.1001.event-admins", "contributor"}) {
            assertTrue(((Group) users.getAuthorizable(group)).isDeclaredMember(user), group);
        }
        // After the sync, the page under event/private/5001 carries the login as its jcr:title, as
        // this assertion expects.
        assertEquals("admin@example.com", host.resourceResolver()
                .getResource("/content/adobeconnect/na1/1001/en/events/event/private/5001/jcr:content")
                .getValueMap().get("jcr:title"));
    }

    @Test
    void sessionCookiesSignIn() throws Exception {
        String session = login("host@example.com", "host-pass");
        // Unlike the cookie the handler sets, this encoding keeps its padding; the handler must
        // still accept it.
        String encoded = Base64.getUrlEncoder().encodeToString(session.getBytes(StandardCharsets.UTF_8));
        // Each cookie alone must sign the user in and produce a login-token for that user.
        for (Map<String, String> cookies : List.of(Map.of("BREEZESESSION", session), Map.of("CQBREEZESESSION", encoded))) {
            Response response = request("GET", PAGE, cookies);
            assertEquals(200, response.status);
            assertTrue(response.header("Set-Cookie").contains("na1.1001.host@example.com"), cookies.toString());
        }
        // a BREEZESESSION of another cluster (not the zone's cookie prefix) is not taken: anonymous
        assertNull(request("GET", PAGE, Map.of("BREEZESESSION", "other" + session)).header("Set-Cookie"));
    }

    @Test
    void succeededPutsTheSessionAndUserOnTheRequest() throws Exception {
        String session = login("host@example.com", "host-pass");
        // Calling the handler directly exposes the AuthenticationInfo, which a dispatched request
        // does not.
        AuthenticationHandler handler = host.getService(AuthenticationHandler.class);
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(host.resourceResolver(), host.bundleContext());
        request.setPathInfo(PAGE);
        request.setParameterMap(Map.of("connect-session", session));
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        AuthenticationInfo info = handler.extractCredentials(request, response);
        // meanwhile a request for a page of another zone, with its own conferencing server
        get("/content/adobeconnect/connect-action?action=cluster-zone-create&zone-id=eu1&server-url=http://localhost:2");
        get("/content/adobeconnect/eu1/1001/en/events/catalog.html");

        // For this login the extracted info carries the role event-admins.
        assertEquals("event-admins", info.get("connect-role"));
        ((ConnectAuthenticationHandler) handler).authenticationSucceeded(request, response, info);
        assertEquals(session, request.getAttribute("connect-session-id"));
        assertEquals("5002", request.getAttribute("principal-id"));
        assertEquals("1001", request.getAttribute("account-id"));
        assertEquals("host@example.com", request.getAttribute("connect-login"));
        // The URL is still that of na1's server, not the localhost:2 server registered in between.
        // So the request details must follow the extracted info, not a zone seen later.
        assertEquals(server.getUrl(), request.getAttribute("connect-server-url"));
    }

    @Test
    void unknownSessionFailsAndClearsTheCookie() throws Exception {
        // An unknown session id, plus a leftover CQBREEZESESSION cookie that the failure must
        // remove.
        Response response = request("GET", PAGE + "?connect-session=breezunknown", Map.of("CQBREEZESESSION", "eA"));

        // Failure gives a redirect to the server's login and a CQBREEZESESSION cookie with an
        // empty value and Max-Age=0.
        assertEquals(302, response.status);
        assertTrue(response.header("Location").startsWith(server.getUrl() + "/system/login-redirect?next="));
        assertTrue(response.headers.get("Set-Cookie").contains("CQBREEZESESSION=; Path=/; HttpOnly; Max-Age=0"));
    }

    @Test
    void visitorWithoutSessionIsSentToTheServersLogin() throws Exception {
        Response response = get("/content/adobeconnect/na1/1001/en/events/missing.html?x=1");

        assertEquals(302, response.status);
        // next holds the requested path and query behind an aem-auth: prefix, percent-encoded as a
        // single value.
        assertEquals(server.getUrl() + "/system/login-redirect?next=aem-auth%3A%2Fcontent%2Fadobeconnect%2Fna1%2F1001"
                + "%2Fen%2Fevents%2Fmissing.html%3Fx%3D1", response.header("Location"));
        response = get("/content/adobeconnect/na1/1001/en/events/missing.html?account-id=1001&cps=" + server.getUrl());
        // When account-id and cps name the zone's server, next points instead at that account's
        // event templates on the server.
        assertEquals(server.getUrl() + "/system/login-redirect?next=%2Fadmin%2Fevent%2Fevent-templates"
                + "%3Ftemplate-type%3Dtemplate-type-event%26account-id%3D1001", response.header("Location"));
        // a cps that is no zone's conferencing server is not followed: the zone's server signs in
        response = get("/content/adobeconnect/na1/1001/en/events/missing.html?account-id=1001&cps=http://localhost:1");
        assertTrue(response.header("Location").startsWith(server.getUrl() + "/system/login-redirect?next="));
        // Asking for BASIC login skips the redirect, so the missing page answers 404.
        assertEquals(404, get("/content/adobeconnect/na1/1001/en/events/missing.html?sling:authRequestLogin=BASIC").status);
    }

    @Test
    void logoutClearsTheLoginToken() throws Exception {
        Response response = request("GET", "/system/sling/logout", Map.of("login-token", "t:na1.1001.host@example.com"));

        // Logout sends exactly one Set-Cookie, which empties login-token with Max-Age=0.
        assertEquals(List.of("login-token=; Path=/; Max-Age=0; HttpOnly"), response.headers.get("Set-Cookie"));
        assertNotNull(response.header("Location"));
    }
}
