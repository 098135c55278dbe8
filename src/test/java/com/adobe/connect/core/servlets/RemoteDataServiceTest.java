/*
 * Tests the services behind data requests: the tags datasource, the bundle activator that
 * replicates the /conf/adobeconnect tree, and the APIProvider that ConnectService hands out for a
 * zone. Setup builds the site, reloads the configuration, logs the host user in against the
 * conferencing server, then sends one zone page request so na1's server is cached. The tests
 * depend on that order, and all of them share the one session string made there.
 */
package com.adobe.connect.core.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connect.HostTestSupport;
import com.adobe.connect.core.models.Tag;
import com.adobe.connect.core.models.TagGroupType;
import com.adobe.connect.core.models.impl.EventImpl;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.util.ConnectUtil;
import com.day.cq.replication.RecordingReplicator;
import com.day.cq.replication.Replicator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.sling.jcr.base.util.AccessControlUtil;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.ContentHost.Response;

class RemoteDataServiceTest extends HostTestSupport {

    /**
     * BREEZESESSION value of the host user, set once in site().
     */
    private static String session;

    @BeforeAll
    static void site() throws Exception {
        createSite();
        get("/content/adobeconnect/connect-action?action=config-reload");
        session = login("host@example.com", "host-pass");
        // a request of the zone passes the authentication handler, which caches the zone's server
        get("/content/adobeconnect/na1/1001/en/events/catalog.html?connect-session=" + session);
    }

    @Test
    void tagsDatasourceListsTheAccountsTags() throws Exception {
        // The datasource is addressed by its component path with the page path as suffix.
        String datasource = "/apps/adobeconnect/components/commons/eventlist/datasources/tags.html/content/adobeconnect/na1/";
        Response response = request("GET", datasource + "1001/en/events/catalog", Map.of("BREEZESESSION", session));

        // One text/value pair per tag; carriage returns are removed so the check does not depend
        // on line endings.
        assertEquals("text: Product, value: 3001\ntext: Training, value: 3002\ntext: Featured, value: 3101\n",
                response.body.replace("\r", ""));
        // An account without a site, here 9999, gives an empty body.
        assertEquals("", get(datasource + "9999/en/events/catalog").body);
    }

    @Test
    void bundleStartReplicatesTheConfigurationTree() throws Exception {
        // The activator already ran when the host started, so the root's activation is in the log
        // before this test.
        List<String> replicated = ((RecordingReplicator) host.getService(Replicator.class)).getReplicated();
        assertTrue(replicated.contains("ACTIVATE /conf/adobeconnect"), replicated.toString());

        Session jcr = host.resourceResolver().adaptTo(Session.class);
        // Adds settings and settings/wcm below the root, grants everyone read and saves, giving a
        // fresh start three nodes to replicate.
        Node settings = jcr.getNode("/conf/adobeconnect").addNode("settings", "nt:unstructured");
        settings.addNode("wcm", "nt:unstructured");
        AccessControlUtil.replaceAccessControlEntry(jcr, "/conf/adobeconnect",
                ((JackrabbitSession) jcr).getPrincipalManager().getEveryone(), new String[] {"jcr:read"}, null, null, null);
        jcr.save();
        // Clearing first leaves only what the new start records.
        replicated.clear();
        new Activator().start(host.bundleContext());
        // Polls at most 50 times at 100 ms, about 5 seconds, until three entries have arrived.
        for (int i = 0; i < 50 && replicated.size() < 3; i++) {
            Thread.sleep(100);
        }
        // The root comes first, then each child below its parent.
        assertEquals(List.of("ACTIVATE /conf/adobeconnect", "ACTIVATE /conf/adobeconnect/settings",
                "ACTIVATE /conf/adobeconnect/settings/wcm"), replicated);

        // a start before the services are registered
        replicated.clear();
        // An empty mock bundle context has no services registered, and the start then records
        // nothing.
        new Activator().start(MockOsgi.newBundleContext());
        assertEquals(List.of(), replicated);
    }

    @Test
    void apiProviderAnswersFromTheServer() throws Exception {
        APIProvider provider = host.getService(ConnectService.class).getAPIProvider(session, "na1");

        assertEquals("Product launch", provider.getEvent("2001").getName());
        // A second request for the same event returns the same instance.
        assertSame(provider.getEvent("2003"), provider.getEvent("2003"), "served from the event-info cache");
        // Filtering by tags 3001 and 3002 with match any returns 2001, 2002 and 2003 in that
        // order, ten per page from offset 0.
        assertEquals(List.of("2001", "2002", "2003"), ids(provider.getEventList(null, "1001", null, null, null,
                List.of("3001", "3002"), null, "any", false, "date-begin", "desc", 10, 0, false)));
        // Restricting to ids 2001 and 2002 and the ONDEMAND category leaves only 2002.
        assertEquals(List.of("2002"), ids(provider.getEventList(new String[] {"2001", "2002"}, "1001", null, null,
                null, null, EventImpl.EventCategory.ONDEMAND, null, null, false, null, null, 0, 0, false, false)));
        // An empty id array gives an empty list, not all events.
        assertEquals(List.of(), ids(provider.getEventList(new String[0], "1001", null, null, null, null, null, null,
                false, null, null, 0, 0, false)));
        // editable-by-me reaches the server: the host owns the events, the administrator none
        APIProvider admin = host.getService(ConnectService.class)
                .getAPIProvider(login("admin@example.com", "admin-pass"), "na1");
        for (APIProvider p : List.of(provider, admin)) {
            // The same query with the last flag true, run for each provider in turn.
            assertEquals(p == provider ? 3 : 0, p.getEventList(null, "1001", null, null, null, null, null, null, false,
                    null, null, 0, 0, false, true).size());
        }
        // Tags of both requested groups come back in one list.
        assertEquals(List.of("3001", "3002", "3101"), provider.getTagList("1001",
                EnumSet.of(TagGroupType.EVENT_TAGS, TagGroupType.FEATURED_EVENT_TAGS)).stream().map(Tag::getTagId)
                .collect(Collectors.toList()));
        assertTrue(provider.getEventFields("2001", false).stream()
                .anyMatch(field -> "company".equals(field.getName())));
        // Values are String arrays, as request parameters are.
        Map<String, Object> registration = new HashMap<>(Map.of("sco-id", new String[] {"2002"}, "8001",
                new String[] {"Acme"}));
        // The first registration answers code ok; repeating the same map answers subcode
        // duplicate.
        assertEquals("ok", provider.registerForEvent(registration).get("code"));
        assertEquals("duplicate", provider.registerForEvent(registration).get("subcode"));
        assertEquals("metrics.example.com", provider.getOmnitureAccountInfo("1001").getTrackingServer());
        assertEquals("Weekly sync", provider.getMyMeetings().get(0).getMeetingName());
        assertEquals("6", provider.getPasswordRules("1001").getMinLength());
        assertEquals("false", provider.getAccountIdpInfo("1001").get("enabled"));
        assertEquals(2, provider.getEventSocialInfo("1001", "2001").getSocialProviders().size());
        // Receives the event owner's login as a second output of getEventResolvedMsg.
        StringBuilder owner = new StringBuilder();
        assertEquals("Join Product launch", provider.getEventResolvedMsg("2001", "Join {event-name}", session, owner));
        assertEquals("host@example.com", owner.toString());
        assertEquals("https://partner.example.com", provider.getAccountXFrameOptions("1001").getAllowFromURI());
    }

    @Test
    void apiProviderOfAnUnknownZoneReachesNoServer() throws Exception {
        ConnectService service = host.getService(ConnectService.class);
        // Known zone first, so the null URL below comes from the unknown zone.
        service.getAPIProvider(session, "na1");
        // For an unknown zone the service keeps no server URL, and calls on that provider throw
        // ConnectServiceException.
        APIProvider provider = service.getAPIProvider(session, "no-such-zone");

        assertNull(service.getConnectServerUrl());
        assertThrows(ConnectServiceException.class, provider::getMyMeetings);
    }

    private static String login(String user, String password) throws Exception {
        // Logs in straight against the conferencing server, without going through the servlets,
        // and returns the session string.
        return ConnectUtil.loginToConnect(server.getUrl(), Map.of("login", new String[] {user}, "password",
                new String[] {password}));
    }

    /**
     * Keeps the events' order, so list assertions also check the ordering.
     */
    private static List<String> ids(List<EventImpl> events) {
        List<String> ids = new ArrayList<>();
        events.forEach(event -> ids.add(event.getScoId()));
        return ids;
    }
}
