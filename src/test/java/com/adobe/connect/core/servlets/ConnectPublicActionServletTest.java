/*
 * Tests the public action servlet, which answers without a session: a self health check, a check
 * that the conferencing server answers, and the handover of a session cookie to a page link. Each
 * test sends a GET through a content host and reads its status, headers and body.
 */
package com.adobe.connect.core.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connect.HostTestSupport;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import stubs.host.ContentHost;
import stubs.host.ContentHost.Response;
import stubs.server.ConferencingServer;

class ConnectPublicActionServletTest extends HostTestSupport {

    private static final String SERVLET = "/content/adobeconnect/connect-public-action?action=";

    @Test
    void selfHealthCheckAnswersOk() throws Exception {
        Response response = get(SERVLET + "self-health-check");

        assertEquals(200, response.status);
        assertEquals("I am OK", response.body.trim());
    }

    @Test
    void cpsHealthCheckReportsWhetherTheServerAnswers() throws Exception {
        Response response = get(SERVLET + "cps-health-check");

        // A reachable server gives OK with a latency, and configInfo names the URL that was
        // checked.
        assertTrue(response.body.startsWith("<result><validationresult><status>OK</status><latency>"), response.body);
        assertTrue(response.body.contains("<configInfo>Connect server url = " + server.getUrl() + "</configInfo>"));

        // a content host whose local server URL points at a stopped stand-in
        ConferencingServer stopped = ConferencingServer.start(0);
        stopped.stop();
        try (ContentHost other = new ContentHost(stopped.getUrl(), 4502)) {
            response = other.handle("GET", SERVLET + "cps-health-check", null, null);
        }
        assertTrue(response.body.contains("<status>FAILED</status><reason>problem in connecting with cps server:  "
                + stopped.getUrl() + "</reason>"), response.body);
    }

    @Test
    void nonSubDomainRequestHandsTheSessionToASameHostPage() throws Exception {
        // Both a path on this site and a localhost URL are accepted as targets.
        for (String pageLink : new String[] {"%2Fcontent%2Fadobeconnect%2Fna1.html", "http%3A%2F%2Flocalhost%2Fx"}) {
            Response response = get(SERVLET + "non-sub-domain-request&pageLink=" + pageLink + "&s=breezabc");

            // Each accepted link gets a 302 to the decoded link plus an HttpOnly session cookie.
            assertEquals(302, response.status);
            assertEquals(URLDecoder.decode(pageLink, StandardCharsets.UTF_8), response.header("Location"));
            assertEquals("CQBREEZESESSION=YnJlZXphYmM; Path=/; HttpOnly", response.header("Set-Cookie"));
        }
        // A link to another host gets 400 and no cookie.
        Response response = get(SERVLET + "non-sub-domain-request&pageLink=http%3A%2F%2Fevil.example.com%2Fx&s=breezabc");
        assertEquals(400, response.status);
        assertNull(response.header("Set-Cookie"));
    }
}
