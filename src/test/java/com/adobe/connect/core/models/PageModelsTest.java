/*
 * Renders pages of the na1 site of account 1001 through the content host and reads component
 * models from the response body. For each component the body holds a block that starts with "== "
 * and its path, then one line per getter. The value helper picks a block and a getter line from
 * it. The set helper writes component properties and commits them, so the next request renders
 * with them. Each test that calls set restores the properties in finally, because all tests of the
 * class share one site. Event data comes from the conferencing server by sco-id, and local
 * converts its ISO times to Asia/Kolkata, the zone some tests send in the time-zone cookie.
 */
package com.adobe.connect.core.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adobe.connect.HostTestSupport;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.ContentHost.Response;

/**
 * The page models as the content host renders them: each component's model, one "name: value" line per getter.
 */
class PageModelsTest extends HostTestSupport {

    private static final String SITE = "/content/adobeconnect/na1/1001/en/events";

    /**
     * The shared landing page of the default event; the sco-id parameter chooses which event it
     * shows.
     */
    private static final String LANDING = SITE + "/event/shared/default_event/event_landing";

    private static final String CATALOG = SITE + "/catalog";

    /**
     * Where the default images of the client library are served; models fall back to these when an
     * event has no image.
     */
    private static final String IMAGES = "/etc.clientlibs/adobeconnect/clientlibs/clientlib-site/resources/images/";

    @BeforeAll
    static void site() throws Exception {
        createSite();
    }

    @Test
    void pageModelGivesLanguageAndFrameHeaders() throws Exception {
        // from-origin asks for the page to be framed by that origin.
        Response allowed = get(LANDING + ".html?sco-id=2001&from-origin=https://partner.example.com");

        assertEquals("en", value(allowed, "jcr:content", "pageLang"));
        // frame-ancestors lists the zone's server and the requested origin. X-FRAME-OPTIONS
        // appears only for an origin that is allowed, as the next assertion shows for another one.
        assertEquals("frame-ancestors  " + server.getUrl() + " https://partner.example.com",
                allowed.header("Content-Security-Policy"));
        assertEquals("ALLOW-FROM https://partner.example.com", allowed.header("X-FRAME-OPTIONS"));
        assertNull(get(LANDING + ".html?sco-id=2001&from-origin=https://other.example.com").header("X-FRAME-OPTIONS"));
        // The same site language segment gives en on the landing page but en_US on the catalog.
        assertEquals("en_US", value(get(CATALOG + ".html"), "jcr:content", "pageLang"));
    }

    @Test
    void pageModelRedirectsCancelledUnknownAndUnpublishedEvents() throws Exception {
        String error = "/content/adobeconnect/system/error.html?error=";
        // an event admin sees the unpublished event; the visitors after them do not
        String cookie = get("/content/adobeconnect/connect-action?zone-id=na1&action=login-connect"
                + "&login=host@example.com&password=host-pass&account-id=1001").header("Set-Cookie");
        // The session is cut out of the Set-Cookie header, between the first = and the first ;.
        // For example, "BREEZESESSION=abc; Path=/" gives abc.
        Response admin = request("GET", LANDING + ".html?sco-id=2005",
                Map.of("BREEZESESSION", cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'))));
        assertEquals("Draft webinar", value(admin, "eventinfo", "name"));
        // Each pair is a sco-id and the error code of the redirect: a cancelled event, an id the
        // server does not know, and the draft shown above, now requested without a session.
        for (String[] event : new String[][] {{"2004", "cancelled"}, {"9999", "access-denied"},
                {"2005", "not-published"}}) {
            Response response = get(LANDING + ".html?sco-id=" + event[0]);

            assertEquals(302, response.status);
            // The error code is followed by accountId and zoneId, which match the page path.
            assertEquals(error + event[1] + "&accountId=1001&zoneId=na1", response.header("Location"));
        }
    }

    @Test
    void errorPageLinksTheCatalogOfAKnownAccount() throws Exception {
        String error = "/content/adobeconnect/system/error.html?error=cancelled&zoneId=na1&accountId=";

        // The error page model echoes the error parameter.
        assertEquals("cancelled", value(get(error + "1001"), "jcr:content", "error"));
        assertEquals(CATALOG + ".html", value(get(error + "1001"), "jcr:content", "eventCatalogPageLink"));
        // Account 1002 has no site, and .. is not taken as an account. In both cases the link
        // getter prints the string null.
        assertEquals("null", value(get(error + "1002"), "jcr:content", "eventCatalogPageLink"));
        assertEquals("null", value(get(error + ".."), "jcr:content", "eventCatalogPageLink"));
    }

    @Test
    void eventInfoGivesTheEventOfTheScoId() throws Exception {
        Response launch = get(LANDING + ".html?sco-id=2001");

        assertEquals("Product launch", value(launch, "eventinfo", "name"));
        assertEquals("live", value(launch, "eventinfo", "eventCategory"));
        assertEquals("100", value(launch, "eventinfo", "registrationLimit"));
        assertEquals("1", value(launch, "eventinfo", "numberRegisteredUsers"));
    }

    @Test
    void eventListPagesTheUpcomingEventsAndFiltersByTag() throws Exception {
        // The eventlist component of the catalog page, changed through set below.
        String list = CATALOG + "/jcr:content/eventlist";
        Response all = get(CATALOG + ".html");

        assertEquals("Training course", value(all, "eventlist", "eventList[0].eventName"));
        assertEquals("Product launch", value(all, "eventlist", "eventList[1].eventName"));
        String landing = value(all, "eventlist", "eventList[1].landingPage");
        assertEquals(LANDING + ".html?sco-id=2001", landing);
        // Following the landing link that the list builds opens the same event.
        assertEquals("Product launch", value(get(landing), "eventinfo", "name"));
        // The duration text ends with a space after the hours.
        assertEquals("2h ", value(all, "eventlist", "eventList[1].duration"));
        assertEquals(server.getUrl() + "/images/event-logo.png", value(all, "eventlist", "eventList[1].eventLogo"));
        // With the page size of 10 that finally restores, both events fit on one page.
        assertEquals("1", value(all, "eventlist", "pageCount"));
        assertEquals("Featured", value(all, "eventlist", "tagList[2].tagName"));
        // Tag 3001 is the Product tag; only the event carrying it remains.
        Response product = get(CATALOG + ".html?currentSearchTag=3001");
        assertEquals("Product", value(product, "eventlist", "currentSearchTag"));
        assertEquals("Product launch", value(product, "eventlist", "eventList[0].eventName"));
        // value gives null when no getter line exists, here because there is no second event.
        assertNull(value(product, "eventlist", "eventList[1].eventName"));
        try {
            set(list, "pageSize", 1);
            assertEquals("2", value(get(CATALOG + ".html"), "eventlist", "pageCount"));
            // paramPageNumber=1 shows the second event, so page numbers count from 0.
            Response second = get(CATALOG + ".html?paramPageNumber=1");
            assertEquals("Product launch", value(second, "eventlist", "eventList[0].eventName"));
            assertNull(value(second, "eventlist", "eventList[1].eventName"));
            // no page size: one page of all events; no showAllTags: the selected tags
            set(list, "pageSize", null, "showAllTags", null, "selectedTags", new String[] {"3002"});
            Response unpaged = get(CATALOG + ".html");
            assertEquals("1", value(unpaged, "eventlist", "pageCount"));
            assertEquals("Product launch", value(unpaged, "eventlist", "eventList[1].eventName"));
            assertEquals("Training", value(unpaged, "eventlist", "tagList[0].tagName"));
            assertNull(value(unpaged, "eventlist", "tagList[1].tagName"));
        } finally {
            set(list, "pageSize", 10, "showAllTags", true, "selectedTags", null);
        }
    }

    @Test
    void eventCarouselShowsUpcomingFeaturedEvents() throws Exception {
        // The time-zone cookie sets the viewer's zone for the times shown.
        Response page = request("GET", CATALOG + ".html", Collections.singletonMap("time-zone", "Asia/Kolkata"));

        assertEquals("Training course", value(page, "eventcarousel", "crouselData[0].title"));
        assertEquals("Product launch", value(page, "eventcarousel", "crouselData[1].title"));
        assertEquals(server.getUrl() + "/images/event-banner-large.png",
                value(page, "eventcarousel", "crouselData[1].image"));
        assertEquals(LANDING + ".html?sco-id=2001", value(page, "eventcarousel", "crouselData[1].link"));
        // The part of timeZoneTime before " - " must equal the begin date shown in Asia/Kolkata
        // with this pattern.
        assertEquals(local(value(page, "eventcarousel", "crouselData[1].beginDate"), "d MMM yyyy hh:mm a"),
                value(page, "eventcarousel", "crouselData[1].timeZoneTime").split(" - ")[0]);
        // Only two featured upcoming events exist, so a third slide is empty.
        assertNull(value(page, "eventcarousel", "crouselData[2].title"));
    }

    @Test
    void editModeShowsDummyEventsAndSlidesOnAuthor() throws Exception {
        // runMode applies to every later request on the shared host, so finally puts publish back.
        host.runMode("author");
        try {
            Response edit = get(CATALOG + ".html?wcmmode=edit");

            assertEquals("EDIT", value(edit, "eventlist", "WCMMode"));
            // In edit mode the list holds exactly ten placeholder events, indices 0 to 9.
            assertEquals("Event name", value(edit, "eventlist", "eventList[9].eventName"));
            assertNull(value(edit, "eventlist", "eventList[10].eventName"));
            // The carousel shows four default slides, indices 0 to 3.
            assertEquals(IMAGES + "CarouselDefault1.png", value(edit, "eventcarousel", "crouselData[3].image"));
            assertNull(value(edit, "eventcarousel", "crouselData[4].image"));
        } finally {
            host.runMode("publish");
        }
    }

    @Test
    void eventImageGivesEachImageOfTheEventOrTheDefault() throws Exception {
        Response page = get(LANDING + ".html?sco-id=2001");

        assertEquals(server.getUrl() + "/images/event-banner-large.png", value(page, "eventbannerlarge", "imageUrl"));
        assertEquals("Event banner", value(page, "eventbannerlarge", "alt"));
        // The large banner fills its box, while the small banner gets a fixed 600px width.
        assertEquals("width: 100%;height: 100%;margin-left: auto; margin-right: auto;",
                value(page, "eventbannerlarge", "imageCSS"));
        assertEquals("width: 600px;margin-left: auto; margin-right: auto;", value(page, "eventbannersmall", "imageCSS"));
        assertEquals(server.getUrl() + "/images/speaker.png", value(page, "speakerimage", "imageUrl"));
        assertEquals("Speaker", value(page, "speakerimage", "title"));
        assertEquals("event_logo_img", value(page, "eventlogo", "imgId"));
        assertEquals(server.getUrl() + "/_a1001/webappBanner/custom/images/logos/banner_logo.png",
                value(page, "accountlogo", "imageUrl"));
        // On an email page the large banner gets the fixed 600px width as well.
        assertEquals("width: 600px;margin-left: auto; margin-right: auto;",
                value(get(SITE + "/email/shared/default_email.html?sco-id=2001"), "eventbannerlarge", "imageCSS"));
        // Without a sco-id there is no event, so default images and an empty alt text are used.
        Response noEvent = get(LANDING + ".html");
        assertEquals(IMAGES + "EventBannerLarge.png", value(noEvent, "eventbannerlarge", "imageUrl"));
        assertEquals(IMAGES + "SpeakerImageDefault.png", value(noEvent, "speakerimage", "imageUrl"));
        assertEquals("", value(noEvent, "speakerimage", "alt"));
        // a zone whose conferencing server does not answer: the event lookup fails, the defaults are shown
        get("/content/adobeconnect/connect-action?action=cluster-zone-create&zone-id=na2&server-url=http://localhost:1");
        get("/content/adobeconnect/connect-action?action=create-or-update-microsite&zone-id=na2&account-id=1001"
                + "&tgt-parent-path=/content/adobeconnect/na2");
        Response failed = get(LANDING.replace("/na1/", "/na2/") + ".html?sco-id=9999");
        // The failed lookup leaves every image component on its default image.
        assertEquals(IMAGES + "SpeakerImageDefault.png", value(failed, "speakerimage", "imageUrl"));
        assertEquals(IMAGES + "EventBannerLarge.png", value(failed, "eventbannerlarge", "imageUrl"));
        assertEquals(IMAGES + "EventBannerSmall.png", value(failed, "eventbannersmall", "imageUrl"));
        assertEquals(IMAGES + "EventLogo1.png", value(failed, "eventlogo", "imageUrl"));
    }

    @Test
    void dateTimeGivesTheEventTimeInTheViewersZone() throws Exception {
        Response page = request("GET", LANDING + ".html?sco-id=2001", Collections.singletonMap("time-zone", "Asia/Kolkata"));

        // The shown start time is the begin date moved into the viewer's zone, in the dd/MM/yyyy
        // hh:mm a pattern.
        assertEquals(local(value(page, "eventinfo", "beginDate"), "dd/MM/yyyy hh:mm a"),
                value(page, "datetime", "eventStartTime"));
        assertEquals("2 hours", value(page, "datetime", "eventDuration"));
        // Zone options are indexed getters. A line such as "x[3].id: Asia/Kolkata" gives the
        // prefix x[3], whose selected getter must read true.
        String zone = page.body.lines().filter(line -> line.endsWith(".id: Asia/Kolkata")).findFirst().get();
        assertEquals("true", value(page, "datetime", zone.substring(0, zone.indexOf(".id")) + ".selected"));
    }

    @Test
    void linkButtonGivesCatalogExternalAndFormLinks() throws Exception {
        String button = LANDING + "/jcr:content/linkbutton";

        // By default the button links to the account's catalog page.
        assertEquals(CATALOG + ".html", value(get(LANDING + ".html?sco-id=2001"), "linkbutton", "link"));
        assertEquals("Button", value(get(LANDING + ".html?sco-id=2001"), "linkbutton", "label"));
        try {
            set(button, "link", "external", "relLink", "www.example.com", "label", "More");
            assertEquals("https://www.example.com", value(get(LANDING + ".html"), "linkbutton", "link"));
            assertEquals("More", value(get(LANDING + ".html"), "linkbutton", "label"));
            set(button, "link", "registerform");
            // registerform links to the form anchor on the same page.
            assertEquals("#eventFormID", value(get(LANDING + ".html"), "linkbutton", "link"));
        } finally {
            set(button, "link", "catalog", "relLink", null, "label", null);
        }
    }

    @Test
    void fontPropertiesGiveTheFontCssUnlessCustomFontsAreOff() throws Exception {
        String text = LANDING + "/jcr:content/text";
        try {
            set(text, "fontSize", "12", "fontUnit", "px", "fontColor", "ff0000", "fontWeight", "bold", "padding", "4");
            // Each property adds one declaration in this order: the unit after the size, # before
            // the color, and px after the padding.
            assertEquals("font-size: 12px;color: #ff0000;font-weight: bold;padding: 4px;",
                    value(get(LANDING + ".html"), "text", "fontCSS"));
            set(text, "fontSelector", "default");
            // fontSelector default turns custom fonts off. The CSS is empty and isDisabled is
            // true, even though the font properties are still set.
            assertEquals("", value(get(LANDING + ".html"), "text", "fontCSS"));
            assertEquals("true", value(get(LANDING + ".html"), "text", "isDisabled"));
        } finally {
            set(text, "fontSize", null, "fontUnit", null, "fontColor", null, "fontWeight", null, "padding", null,
                    "fontSelector", null);
        }
    }

    /** The value of a getter in the block of the component (the node name, or jcr:content for the page). */
    private static String value(Response response, String component, String name) {
        String block = null;
        // The body is split at each line that starts with "== ". The last block whose header
        // contains "/<component> (" wins.
        for (String part : response.body.split("(?m)^== ")) {
            if (part.contains("/" + component + " (")) {
                block = part;
            }
        }
        // A getter line is name, colon, space, value, so the value starts at name length plus 2.
        // The result is null when no line matches.
        return block.lines().filter(line -> line.startsWith(name + ": ")).map(line -> line.substring(name.length() + 2))
                .findFirst().orElse(null);
    }

    /** Sets (or with null removes) the properties of a resource of the site, as an author would. */
    private static void set(String path, Object... namesAndValues) throws Exception {
        ResourceResolver resolver = host.resourceResolver();
        // refresh brings the shared resolver up to date with what earlier requests wrote, before
        // it changes anything.
        resolver.refresh();
        Map<String, Object> properties = resolver.getResource(path).adaptTo(ModifiableValueMap.class);
        // Arguments come in name and value pairs, and a null value removes the property. For
        // example, set(p, "a", 1, "b", null) puts a and removes b.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] == null) {
                properties.remove(namesAndValues[i]);
            } else {
                properties.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        // The commit makes the change visible to the next rendered request.
        resolver.commit();
    }

    /** An ISO date-time in the viewer's zone of these tests. */
    private static String local(String iso, String pattern) {
        // Locale.ENGLISH keeps month names and AM/PM markers in English whatever the default
        // locale, and atZoneSameInstant keeps the instant while changing the zone.
        return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH)
                .format(OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.of("Asia/Kolkata")));
    }
}
