/*
 * Exercises the XML API client, APISession and APISessionUser, over real HTTP. One test runs
 * against ConferencingServer for login and logout. The others use JDK HttpServer instances on this
 * machine, whose handlers record each request into requests and answer with the OK body. They
 * check that a second login replaces the session cookie and that a redirect is followed only while
 * it stays on the configured host. They also check that a freshly generated self-signed
 * certificate fails the call, and that upload parameters travel percent-encoded in the query.
 */
package com.adobe.connect.client.xmlapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.server.ConferencingServer;

/**
 * The XML API client against the stand-in conferencing server and against small servers on this machine
 * that answer every request with an ok status, or with a redirect.
 */
class APISessionTest {

    /**
     * The smallest body that parses with status code ok; its byte length is also the
     * Content-Length sent.
     */
    private static final byte[] OK = "<results><status code=\"ok\"/></results>".getBytes(StandardCharsets.UTF_8);

    /** The requests a local server got: method and path with the raw query. */
    private final List<String> requests = new ArrayList<>();

    @Test
    void loginAfterLogoutTakesTheNewSession() throws Exception {
        // Port 0 lets the server take any free port.
        ConferencingServer server = ConferencingServer.start(0);
        try {
            APISessionUser session = new APISessionUser(new ServerInfo("test", server.getUrl()));
            session.login("host@example.com", "host-pass", null);
            String first = session.getConnectSessionCookie();
            session.logout();
            session.login("host@example.com", "host-pass", null);

            // The new cookie must differ from the first, and the common-info call that follows
            // must report the logged-in user. Together these show the client now sends the new
            // session.
            assertNotEquals(first, session.getConnectSessionCookie());
            Element user = session.apiPost(commonInfo()).getResponse().getChild("common").getChild("user");
            assertNotNull(user);
            assertEquals("host@example.com", user.getChildText("login"));
        } finally {
            server.stop();
        }
    }

    @Test
    void redirectsStayOnTheServersHost() throws Exception {
        HttpServer other = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        HttpServer server = serve(HttpServer.create(new InetSocketAddress("localhost", 0), 0));
        // /moved/ answers with a relative Location, which resolves against the same host; /away/
        // names the other host in an absolute URL.
        server.createContext("/moved/", exchange -> redirect(exchange, "/api/xml"));
        server.createContext("/away/", exchange -> redirect(exchange,
                "http://127.0.0.1:" + other.getAddress().getPort() + "/api/xml"));
        String url = "http://localhost:" + server.getAddress().getPort();
        try {
            assertEquals("ok", new APISession(new ServerInfo("test", url + "/moved")).apiPost(commonInfo())
                    .getStatusCode());
            assertThrows(APIException.class,
                    () -> new APISession(new ServerInfo("test", url + "/away")).apiPost(commonInfo()));
            // The client appends /api/xml to the configured URL. The list shows that the same-host
            // redirect was followed by a second POST, and that the cross-host one never reached
            // other.
            assertEquals(List.of("POST /moved/api/xml", "POST /api/xml", "POST /away/api/xml"), requests);
        } finally {
            server.stop(0);
            other.stop(0);
        }
    }

    @Test
    void untrustedCertificateIsRefused(@TempDir Path dir) throws Exception {
        Path keyStore = dir.resolve("server.p12");
        // keytool creates a new self-signed key pair, valid one day, whose certificate is in no
        // default trust store.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keyStore.toString(), "-storepass", "changeit", "-keyalg", "RSA",
                "-alias", "server", "-dname", "CN=localhost", "-validity", "1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are set: the server presents the certificate, while trust managers and
        // the random source stay at their defaults.
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        serve(server);
        try {
            APISession session = new APISession(
                    new ServerInfo("test", "https://localhost:" + server.getAddress().getPort()));
            assertThrows(APIException.class, () -> session.apiPost(commonInfo()));
            // The handshake fails on the client, so the handler never records a request.
            assertEquals(List.of(), requests);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void uploadParametersAreEncodedInTheQuery(@TempDir Path dir) throws Exception {
        HttpServer server = serve(HttpServer.create(new InetSocketAddress("localhost", 0), 0));
        File file = Files.writeString(dir.resolve("slides.txt"), "slides").toFile();
        Map<String, String[]> params = new HashMap<>();
        // An unencoded ampersand would split this value into two parameters. The expected query
        // carries it as %26, after the action.
        params.put("name", new String[] { "Q&A" });
        try {
            new APISession(new ServerInfo("test", "http://localhost:" + server.getAddress().getPort()))
                    .multiPartApiPost(file, new APIRequest(APIName.SCO_UPLOAD, null, params));
            assertEquals(List.of("POST /api/xml?action=sco-upload&name=Q%26A"), requests);
        } finally {
            server.stop(0);
        }
    }

    private static APIRequest commonInfo() {
        return new APIRequest(APIName.COMMON_INFO, null, new HashMap<>());
    }

    /** Starts the server; its root context records each request and answers ok. */
    private <T extends HttpServer> T serve(T server) {
        // Every path without a more specific context lands here, including the target of the
        // same-host redirect.
        server.createContext("/", exchange -> {
            record(exchange);
            exchange.sendResponseHeaders(200, OK.length);
            exchange.getResponseBody().write(OK);
            exchange.close();
        });
        server.start();
        return server;
    }

    private void redirect(HttpExchange exchange, String location) throws IOException {
        record(exchange);
        exchange.getResponseHeaders().add("Location", location);
        // Status 307 keeps the method and body on the followed request, so it is still a POST; -1
        // sends no response body.
        exchange.sendResponseHeaders(307, -1);
        exchange.close();
    }

    /**
     * Synchronized because handlers run on the server's thread, not on the test thread that reads
     * the list.
     */
    private synchronized void record(HttpExchange exchange) throws IOException {
        // The body is read to its end before the exchange is answered.
        exchange.getRequestBody().readAllBytes();
        // The raw path and raw query keep percent-escapes as they were sent, which the upload test
        // compares.
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
    }
}
