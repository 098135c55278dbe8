package com.adobe.connect;

import java.net.URI;
import java.util.Map;

import com.adobe.connect.core.connectdetails.ConnectNodeDetails;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.host.ContentHost;
import stubs.host.ContentHost.Response;
import stubs.server.ConferencingServer;

/**
 * Base of the tests that run the bundle in the content host: one stand-in conferencing server and one content
 * host per test class, and requests that go through the content host's dispatch as a user's request does.
 */
public abstract class HostTestSupport {

    protected static ConferencingServer server;

    protected static ContentHost host;

    /** The stand-in's port, the same for every test class of a run: the bundle's caches are per JVM. */
    private static int serverPort;

    @BeforeAll
    static void startHost() throws Exception {
        server = ConferencingServer.start(serverPort);
        serverPort = URI.create(server.getUrl()).getPort();
        host = new ContentHost(server.getUrl(), 4502);
        // a new host starts with an empty zone cache, as the bundle does when it starts
        ConnectNodeDetails.getInstance().clearCache();
    }

    @AfterAll
    static void stopHost() {
        host.close();
        server.stop();
    }

    /** Registers the zone na1 on the stand-in server and creates the site of account 1001, as in use. */
    protected static void createSite() throws Exception {
        get("/content/adobeconnect/connect-action?action=cluster-zone-create&zone-id=na1&server-url=" + server.getUrl());
        get("/content/adobeconnect/connect-action?action=create-or-update-microsite&zone-id=na1&account-id=1001"
                + "&tgt-parent-path=/content/adobeconnect/na1");
    }

    /** A GET request without cookies. */
    protected static Response get(String pathAndQuery) throws Exception {
        return host.handle("GET", pathAndQuery, null, null);
    }

    /** A request with the given method and cookies (name to value); parameters go in the query. */
    protected static Response request(String method, String pathAndQuery, Map<String, String> cookies)
            throws Exception {
        return host.handle(method, pathAndQuery, null, cookies);
    }
}
