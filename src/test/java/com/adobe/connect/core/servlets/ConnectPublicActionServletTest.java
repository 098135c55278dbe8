package com.adobe.connect.core.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.connect.HostTestSupport;

import org.junit.jupiter.api.Test;

import stubs.host.ContentHost.Response;

class ConnectPublicActionServletTest extends HostTestSupport {

    @Test
    void selfHealthCheckAnswersOk() throws Exception {
        Response response = get("/content/adobeconnect/connect-public-action?action=self-health-check");

        assertEquals(200, response.status);
        assertEquals("I am OK", response.body.trim());
    }
}
