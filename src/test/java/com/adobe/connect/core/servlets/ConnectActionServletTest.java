/*
 * Drives the connect-action servlet end to end through the shared test host. Each test sends
 * requests built from the ACTION prefix, then reads back repository properties, the replication
 * log or the servlet's XML to check the effect. Successful actions answer 200; most refusals
 * answer 417 with an XML status element, which the assertions match as plain text. Tests that need
 * a signed-in user call login first, which goes through login-connect and turns its Set-Cookie
 * header into a BREEZESESSION cookie map for later requests. The site is created once for the
 * class, so content left by one test can remain for the others.
 */
package com.adobe.connect.core.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connect.HostTestSupport;
import com.adobe.connect.core.connectdetails.ConnectNodeDetails;
import com.day.cq.replication.RecordingReplicator;
import com.day.cq.replication.Replicator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.ContentHost.Response;

class ConnectActionServletTest extends HostTestSupport {

    /**
     * Carries zone-id=na1 and ends with action=, so callers append the action name followed by
     * that action's own parameters.
     */
    private static final String ACTION = "/content/adobeconnect/connect-action?zone-id=na1&action=";

    /**
     * Microsite of account 1001 in zone na1, used as microsite-root-path and as the parent of
     * copied templates.
     */
    private static final String SITE = "/content/adobeconnect/na1/1001";

    /**
     * System event template used as the copy source; it lies outside SITE, which the delete test
     * relies on to get a refusal.
     */
    private static final String SYSTEM_EVENT = "/content/adobeconnect/system/templates/default/en/events/event/shared/"
            + "default_event";

    @BeforeAll
    static void site() throws Exception {
        // Runs once before any test, so every test works on this same site.
        createSite();
    }

    @Test
    void micrositeIsCreatedFoundAgainAndDeleted() throws Exception {
        String create = ACTION + "create-or-update-microsite&account-id=1002&tgt-parent-path=/content/adobeconnect/na1";
        // A first create answers 200 and builds the content page, its account_properties node and
        // an event-admins group under /home/groups.
        assertEquals(200, get(create).status);
        assertEquals("1002", properties("/content/adobeconnect/na1/1002/account_properties").get("accountId"));
        assertEquals("1002", properties("/content/adobeconnect/na1/1002/jcr:content").get("jcr:title"));
        assertNotNull(properties("/home/groups/adobeconnect/na1/1002/na1.1002.event-admins"));
        // Repeating the same create still reports ok, so an existing microsite is not treated as
        // an error.
        assertTrue(get(create).body.contains("<status>ok</status>"));

        // A non-numeric account-id is refused with 417 and a message naming the field.
        Response mistake = get(ACTION + "create-or-update-microsite&account-id=x1&tgt-parent-path=/content/adobeconnect/na1");
        assertEquals(417, mistake.status);
        assertTrue(mistake.body.contains("<msg>accountId must be a long number</msg>"));

        // Deletion removes both the content tree and the group tree and records a DELETE
        // replication for the page path.
        assertEquals(200, get(ACTION + "delete-microsite&account-id=1002").status);
        assertNull(properties("/content/adobeconnect/na1/1002"));
        assertNull(properties("/home/groups/adobeconnect/na1/1002"));
        assertTrue(replicated().contains("DELETE /content/adobeconnect/na1/1002"));
    }

    @Test
    void zoneIsCreatedOnceAndReloadReadsItAgain() throws Exception {
        // Zone creation uses its own URL, without the na1 zone-id that ACTION carries.
        String create = "/content/adobeconnect/connect-action?action=cluster-zone-create&zone-id=eu2&cookie=eu";
        assertEquals(200, get(create + "&server-url=http://first").status);
        // The second call with another server-url also answers 200, but the next assertions show
        // the first URL stays stored.
        assertEquals(200, get(create + "&server-url=http://second").status);
        ValueMap zone = properties("/content/adobeconnect/eu2/jcr:content");
        assertEquals("http://first", zone.get("serverUrl"));
        assertEquals("eu", zone.get("cookiePrefix"));

        // Requesting an event page caches the na1 server details in ConnectNodeDetails;
        // config-reload empties that cache, and the next page request fills it again with the test
        // server's URL.
        String page = SITE + "/en/events/event/shared/default_event/event_landing.html?sco-id=2001";
        get(page);
        assertNotNull(ConnectNodeDetails.getInstance().getConnectServerDetails("na1"));
        assertTrue(get(ACTION + "config-reload").body.contains("<status>ok</status>"));
        assertNull(ConnectNodeDetails.getInstance().getConnectServerDetails("na1"));
        get(page);
        assertEquals(server.getUrl(), ConnectNodeDetails.getInstance().getConnectServerDetails("na1").getServerURL());
    }

    @Test
    void loginConnectSetsTheSessionCookie() throws Exception {
        Response response = get(ACTION + "login-connect&login=admin@example.com&password=admin-pass&account-id=1001");
        // The value must be breez followed by word characters in a name=value; Path=/ form, which
        // login() below depends on when it cuts out the value.
        assertTrue(response.header("Set-Cookie").matches("cqconnectsession=breez\\w+; Path=/"));
        assertTrue(response.body.contains("<status code=\"ok\" />"));

        // The same login with a wrong password answers 417 with login-error.
        Response mistake = get(ACTION + "login-connect&login=admin@example.com&password=wrong&account-id=1001");
        assertEquals(417, mistake.status);
        assertTrue(mistake.body.contains("<status>login-error</status>"));
    }

    @Test
    void listTemplatesMergesTheServersAndTheRepositorys() throws Exception {
        // list-templates needs a session, so each request sends the login cookie.
        Map<String, String> session = login();
        // The event list merges the server's template (webinar) with repository ones
        // (default_event); display names come form-encoded, a space showing as +.
        String events = request("GET", ACTION + "list-templates&template-type=event", session).body;
        assertTrue(events.contains("<name>webinar</name>"));
        assertTrue(events.contains("<name>default_event</name>"));
        assertTrue(events.contains("<display-name>Default+event</display-name>"));
        String emails = request("GET", ACTION + "list-templates&template-type=email", session).body;
        assertTrue(emails.contains("<name>reminder</name>"));
        // Email templates are listed both for the system and for the en language.
        assertTrue(emails.contains("<lang>system</lang>") && emails.contains("<lang>en</lang>"));

        // Without template-type the request is refused.
        assertEquals(417, request("GET", ACTION + "list-templates", session).status);
    }

    @Test
    void createTemplateCopiesTheSourceUnderTheServersId() throws Exception {
        Map<String, String> session = login();
        String create = ACTION + "create-event-template&template-access=shared&name=launch&display-name=Launch&src-path="
                + SYSTEM_EVENT + "&microsite-root-path=" + SITE;
        // The redirect header holds the URL-encoded folder path, ending in a numeric id, followed
        // by /event_landing.html.
        Response response = request("GET", create, session);
        String header = response.header("redirect-to-template");
        assertTrue(header.matches("%2Fcontent%2Fadobeconnect%2Fna1%2F1001%2Fen%2Fevents%2Fevent%2Fshared%2F\\d+"
                + "/event_landing.html"), header);
        // Only %2F is decoded, which is enough to recover the repository path of the new folder.
        String path = header.replace("%2F", "/").replace("/event_landing.html", "");
        assertEquals("Launch", properties(path + "/jcr:content").get("jcr:title"));
        // The folder's last segment must equal templateId; for example a folder .../shared/12345
        // must carry templateId 12345.
        assertEquals(path.substring(path.lastIndexOf('/') + 1), properties(path + "/jcr:content").get("templateId"));

        // Creating the same name a second time is refused with duplicate-name.
        Response duplicate = request("GET", create, session);
        assertEquals(417, duplicate.status);
        assertTrue(duplicate.body.contains("<status>duplicate-name</status>"));

        // a rename renames the conferencing server's template too
        assertEquals(200, request("GET", ACTION + "update-template&template-id=" + path.substring(path.lastIndexOf('/') + 1)
                + "&name=Relaunch&src-path=" + path, session).status);
        // After the rename the event list shows the new name and no longer the old one.
        String templates = request("GET", ACTION + "list-templates&template-type=event", session).body;
        assertTrue(templates.contains("<name>Relaunch</name>") && !templates.contains("<name>launch</name>"), templates);

        // without a session nothing is created; a template whose copy fails is deleted on the server again
        assertEquals(417, get(create).status);
        // To make the copy fail after the server has created its template,
        // defaultMicrositeTemplate is removed from connectinfo for one request and put back in
        // finally, so later tests still find it.
        ResourceResolver resolver = host.resourceResolver();
        // Refresh first so the map reflects what the servlet has committed.
        resolver.refresh();
        ModifiableValueMap connectInfo = resolver.getResource("/content/adobeconnect/connectinfo")
                .adaptTo(ModifiableValueMap.class);
        Object systemTemplates = connectInfo.remove("defaultMicrositeTemplate");
        resolver.commit();
        try {
            assertEquals(417, request("GET", create.replace("&name=launch", "&name=orphan"), session).status);
        } finally {
            connectInfo.put("defaultMicrositeTemplate", systemTemplates);
            resolver.commit();
        }
        // A source path that does not exist also makes the copy fail.
        assertEquals(417, request("GET", create.replace("&name=launch", "&name=orphan2")
                .replace(SYSTEM_EVENT, SYSTEM_EVENT + "-missing"), session).status);
        // Neither failed name may show in the merged list afterwards.
        String afterFailures = request("GET", ACTION + "list-templates&template-type=event", session).body;
        assertFalse(afterFailures.contains("<name>orphan</name>") || afterFailures.contains("<name>orphan2</name>"),
                afterFailures);

        // A private template goes under the owner's principal folder rather than under shared.
        response = request("GET", ACTION + "create-email-template&template-access=private&name=invite&display-name=Invite"
                + "&src-path=/content/adobeconnect/system/templates/email/en/default_email&microsite-root-path=" + SITE,
                session);
        // 5001 is the folder of the signed-in administrator, followed by a numeric id and .html.
        assertTrue(response.header("redirect-to-template").matches(".*%2Femail%2Fprivate%2F5001%2F\\d+.html"));
    }

    @Test
    void templateIsCopiedRenamedResetAndDeleted() throws Exception {
        Map<String, String> session = login();
        // The copy's folder is named after the template-id passed in the request.
        String copy = SITE + "/en/events/event/shared/30001";
        // display-name is encoded twice (%2520); the stored title Copy one shows the servlet
        // decodes it once more after the request's own decoding.
        assertEquals(200, request("GET", ACTION + "copy-template&name=copy&template-id=30001&display-name=Copy%2520one"
                + "&type=event&dest-folder=shared&principal-id=5001&microsite-root-path=" + SITE + "&src-path="
                + SYSTEM_EVENT, session).status);
        assertEquals("Copy one", properties(copy + "/jcr:content").get("jcr:title"));
        assertEquals("30001", properties(copy + "/jcr:content").get("templateId"));

        assertEquals(200, request("GET", ACTION + "update-template&template-id=30001&name=Renamed&src-path=" + copy,
                session).status);
        assertEquals("Renamed", properties(copy + "/jcr:content").get("jcr:title"));

        // Deleting event_login before the reset lets the test see that reset-template restores
        // missing pages from the source.
        host.resourceResolver().delete(host.resourceResolver().getResource(copy + "/event_login"));
        host.resourceResolver().commit();
        // reset-template is sent without a session cookie and still answers 200.
        assertEquals(200, get(ACTION + "reset-template&type=event&principal-id=5001&microsite-root-path=" + SITE
                + "&src-path=" + SYSTEM_EVENT + "&tgt-path=" + copy + "/event_landing").status);
        // Refresh so the pages written by the reset become visible.
        host.resourceResolver().refresh();
        assertNotNull(properties(copy + "/event_login"));
        // Reset keeps the copy's existing title and templateId.
        assertEquals("Renamed", properties(copy + "/jcr:content").get("jcr:title"));
        assertEquals("30001", properties(copy + "/jcr:content").get("templateId"));

        // Deleting by one of its pages removes the whole template folder and records a DELETE
        // replication.
        assertEquals(200, request("GET", ACTION + "delete-template&type=event&microsite-root-path=" + SITE
                + "&src-path=" + copy + "/event_landing", session).status);
        assertNull(properties(copy));
        assertTrue(replicated().contains("DELETE " + copy));

        // A src-path outside microsite-root-path is refused with 417, and the system template
        // stays.
        Response outside = request("GET", ACTION + "delete-template&type=event&microsite-root-path=" + SITE
                + "&src-path=" + SYSTEM_EVENT, session);
        assertEquals(417, outside.status);
        assertNotNull(properties(SYSTEM_EVENT));
    }

    @Test
    void requestParametersDoNotReplaceTheSessionsValues() throws Exception {
        Map<String, String> session = login();
        // The private folder of principal 5001 is created up front so the copy has a destination.
        ResourceUtil.getOrCreateResource(host.resourceResolver(), SITE + "/en/events/event/private/5001", "sling:Folder",
                null, true);
        // Although principal-id=5999 is passed, the copy lands under 5001, the folder of the
        // session's user.
        assertEquals(200, request("GET", ACTION + "copy-template&name=mine&template-id=30002&display-name=Mine&type=event"
                + "&dest-folder=private&principal-id=5999&microsite-root-path=" + SITE + "&src-path=" + SYSTEM_EVENT,
                session).status);
        assertNotNull(properties(SITE + "/en/events/event/private/5001/30002"));

        // Sending csrf-token=other with an otherwise valid create makes the servlet answer 417
        // with no-access.
        Response forged = request("GET", ACTION + "create-event-template&template-access=shared&name=forged"
                + "&display-name=Forged&src-path=" + SYSTEM_EVENT + "&microsite-root-path=" + SITE + "&csrf-token=other",
                session);
        assertEquals(417, forged.status);
        assertTrue(forged.body.contains("<status>no-access</status>"), forged.body);
    }

    @Test
    void eventPageRedirectsToTheAssociatedPageOrTheErrorPage() throws Exception {
        ResourceResolver resolver = host.resourceResolver();
        String pages = SITE + "/en/events/event/shared/default_event/";
        // An eventassociator child under the registration page's jcr:content ties sco 2001 to that
        // page as its registration page.
        resolver.create(resolver.getResource(pages + "event_registration/jcr:content"), "eventassociator", Map.of(
                "sling:resourceType", "connect/components/eventassociator", "sco", "2001", "registration", "true"));
        resolver.commit();

        // page-type registration redirects to the associated page with campaign-id kept; a
        // page-type with no associated page redirects to the system error page, also keeping
        // campaign-id.
        assertEquals(pages + "event_registration.html?campaign-id=c7",
                get(ACTION + "event-page&event-id=2001&page-type=registration&campaign-id=c7").header("Location"));
        assertEquals("system/error.html?error=event-page-not-found&campaign-id=c7",
                get(ACTION + "event-page&event-id=2001&page-type=login&campaign-id=c7").header("Location"));
        // Without page-type the answer lists the associated pages as XML instead of redirecting.
        assertTrue(get(ACTION + "event-page&event-id=2001").body
                .contains("<result><registration>" + pages + "event_registration</registration></result>"));
    }

    @Test
    void linkAccountChecksTheAdminAndThePublishServer() throws Exception {
        // The publish URL is left open at the end so each call can append a different one.
        String link = ACTION + "link-account&connect-url=" + server.getUrl() + "/&connect-admin-login=admin@example.com"
                + "&connect-admin-pwd=admin-pass&cq-publish-url=";
        Response response = get(link + "http://publish-one/");
        assertTrue(response.body.contains("<version-support>full-support</version-support><status code=\"ok\" />"),
                response.body);
        // The trailing slash of the publish URL is dropped when stored, and na1's serverUrl is set
        // from connect-url.
        ValueMap connectInfo = properties("/content/adobeconnect/connectinfo");
        assertEquals("1001", connectInfo.get("accountId"));
        assertEquals("admin@example.com", connectInfo.get("adminLogin"));
        assertEquals("http://publish-one", connectInfo.get("cqPublishServerUrl"));
        assertEquals(server.getUrl(), properties("/content/adobeconnect/na1/jcr:content").get("serverUrl"));

        // Linking again with another publish URL is refused with existing-config, and msg names
        // the stored one; force=true overrides it.
        Response existing = get(link + "http://publish-two");
        assertEquals(417, existing.status);
        assertTrue(existing.body.contains("<status>existing-config</status>\n<msg>http://publish-one</msg>"));
        assertEquals(200, get(link + "http://publish-two&force=true").status);
        // A host user's credentials answer no-access.
        assertTrue(get(link.replace("admin@", "host@").replace("admin-pass", "host-pass") + "http://publish-two").body
                .contains("<status>no-access</status>"));
        // Without the admin password the answer is no-data.
        assertTrue(get(link.replace("&connect-admin-pwd=admin-pass", "") + "x").body.contains("<status>no-data</status>"));
    }

    @Test
    void callApiPassesOneCallThroughAndCalendarInviteAnswersOk() throws Exception {
        // Repeated param-name and param-val pairs are sent in order, forming name and value pairs
        // for one server call.
        Response response = request("GET", ACTION + "call-api&api-name=common-info&param-name=get-primary-group-membership"
                + "&param-val=true&param-name=group-id&param-val=admins", login());
        assertTrue(response.body.contains("<primary-group-membership><admins>true</admins>"), response.body);
        // An unknown api-name answers 500.
        assertEquals(500, get(ACTION + "call-api&api-name=no-such-action").status);

        // calendar-invite answers ok when sent with no further parameters.
        assertTrue(get(ACTION + "calendar-invite").body.contains("<result><status code=\"ok\" /></result>"));
    }

    /** Logs the administrator in through login-connect; returns the session cookie. */
    private static Map<String, String> login() throws Exception {
        // Set-Cookie reads cqconnectsession=VALUE; Path=/, so VALUE lies between the first = and
        // the first ;, e.g. cqconnectsession=breezab12; Path=/ gives breezab12.
        String cookie = get(ACTION + "login-connect&login=admin@example.com&password=admin-pass&account-id=1001")
                .header("Set-Cookie");
        // The value is sent back under the BREEZESESSION name.
        return Collections.singletonMap("BREEZESESSION", cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';')));
    }

    /**
     * Returns null when nothing exists at path, which the delete assertions depend on.
     */
    private static ValueMap properties(String path) {
        // Refresh so commits made by the servlet's resolver are seen.
        host.resourceResolver().refresh();
        return host.resourceResolver().getResource(path) == null ? null
                : host.resourceResolver().getResource(path).getValueMap();
    }

    private static List<String> replicated() {
        // The cast needs the host to register a RecordingReplicator; its list is not cleared here,
        // so callers check with contains.
        return ((RecordingReplicator) host.getService(Replicator.class)).getReplicated();
    }
}
