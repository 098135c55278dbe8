/*
 * Acts as a visitor on the event pages: posts forms to the action servlet or renders pages, then
 * checks redirects in Location headers, statuses, or the event form block of the page, which the
 * host renders as name: value lines. register, login and resetPassword each build a POST whose
 * hidden fields name the action, the zone and the success page, followed by the visitor's own
 * fields. form cuts the event form block out of a response for the text checks. Setup requests a
 * registration page once so later actions find the zone's server.
 */
package com.adobe.connect.core.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connect.HostTestSupport;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.ContentHost.Response;

/**
 * What visitors do through the event pages' forms: event list, shortcuts, existing-user check,
 * registration, event login, forgot password, and the event form on the pages.
 */
class VisitorFormsTest extends HostTestSupport {

    private static final String ACTION = "/content/adobeconnect/connect-action";

    /**
     * Pages of the default event template in account 1001's site.
     */
    private static final String PAGES = "/content/adobeconnect/na1/1001/en/events/event/shared/default_event/";

    private static final String REG = PAGES + "event_registration.html";

    private static final String LOGIN = PAGES + "event_login.html";

    @BeforeAll
    static void site() throws Exception {
        // Built once; every test shares this site.
        createSite();
        // visitors come from an event page, whose request makes the zone's server known to the models
        get(REG + "?sco-id=2001");
    }

    @Test
    void eventListIsFilteredByIdsTagsAndUnpublished() throws Exception {
        // Of two requested ids only the published 2001 is listed; 2005 shows only with
        // get-unpublished=true.
        String ids = get(ACTION + "?action=event-list&zone-id=na1&event-id=2001&event-id=2005").body;
        assertTrue(ids.contains("sco-id=\"2001\"") && !ids.contains("sco-id=\"2005\""), ids);
        assertTrue(get(ACTION + "?action=event-list&zone-id=na1&event-id=2005&get-unpublished=true").body
                .contains("<name>Draft webinar</name>"));
        // tag-id-list 3002 keeps 2002 and drops 2001.
        String tagged = get(ACTION + "?action=event-list&zone-id=na1&tag-id-list=3002").body;
        assertTrue(tagged.contains("sco-id=\"2002\"") && !tagged.contains("sco-id=\"2001\""), tagged);
    }

    @Test
    void scoShortcutsReturnsTheShortcuts() throws Exception {
        // Without zone-id sco-shortcuts answers 500.
        Response response = get(ACTION + "?action=sco-shortcuts&zone-id=na1");
        assertTrue(response.body.contains("<sco tree-id=\"7001\" sco-id=\"7001\" type=\"events\">"), response.body);
        assertEquals(500, get(ACTION + "?action=sco-shortcuts").status);
    }

    @Test
    void existingUserCheckForwardsToTheFieldsOrBackToTheLogin() throws Exception {
        // Correct credentials bring back the form with the session as its first field and known
        // profile values filled in.
        String fields = form(post("sco-id=2001", "action", "event-registration-details", "zone-id", "na1",
                "login", "host@example.com", "password", "host-pass", "currentPageLink", REG + "?sco-id=2001"));
        assertTrue(fields.contains("formFields[0].eventName: session\nformFields[0].eventValue: breez"), fields);
        assertTrue(fields.contains("formFields[2].value: Hal"), fields);

        // A wrong password brings back the login error and the action to retry with.
        String wrong = form(post("sco-id=2001", "action", "event-registration-details", "zone-id", "na1",
                "login", "host@example.com", "password", "wrong", "currentPageLink", REG + "?sco-id=2001"));
        assertTrue(wrong.contains("errorLoginFormString: Login failed. Please check your login and password."));
        assertTrue(wrong.contains("loginAction: event-registration-details"), wrong);
    }

    @Test
    void registrationShowsTheResult() throws Exception {
        // A full registration shows success and an iCalendar description, where the comma is
        // escaped as \, by that format.
        String ok = form(register("2001", "login", "ivy+events@example.org", "first-name", "Nina", "last-name", "New",
                "password", "nina-pass", "8001", "Acme", "8002", "Developer", "8003", "true"));
        assertTrue(ok.contains("successRegForm: true"), ok);
        assertTrue(ok.contains("DESCRIPTION:Hello Nina\\,"), ok);

        // Registering for the on-demand event 2002 redirects straight into the server's course URL
        // with a session.
        Response ondemand = register("2002", "login", "otto@example.com", "first-name", "Otto", "last-name", "O",
                "password", "otto-pass", "8001", "Acme");
        assertTrue(ondemand.header("Location").startsWith(server.getUrl() + "/course/?session=breez"));

        // A second registration with the same login redirects to the registration page in login
        // workflow, the login encoded (+ as %2B, @ as %40) and errorCode=duplicate.
        String duplicate = register("2001", "login", "ivy+events@example.org", "password", "other").header("Location");
        assertEquals(REG + "?sco-id=2001&login=ivy%2Bevents%40example.org&login-workflow=true&errorCode=duplicate",
                duplicate);
        // Following that redirect fills the login field with the decoded login.
        assertTrue(form(get(duplicate)).contains("loginParam: ivy+events@example.org"));
    }

    @Test
    void formTargetsOutsideTheSiteAreRefused() throws Exception {
        // A reg-form-success outside the site, here a datasource path, makes the post fail with
        // 500.
        assertEquals(500, register("2001", "login", "uma@example.com", "first-name", "Uma", "last-name", "U", "password",
                "uma-pass", "8001", "Acme", "8002", "Developer", "8003", "true", "reg-form-success",
                "/apps/adobeconnect/components/commons/eventlist/datasources/tags").status);
        // A currentPageLink to another host gives no redirect.
        assertNull(register("2001", "login", "uma@example.com", "password", "other", "currentPageLink",
                "http://elsewhere.example/?sco-id=2001").header("Location"));
        // A protocol-relative link is treated the same way.
        assertNull(login("2007", "login", "host@example.com", "password", "", "currentPageLink",
                "//elsewhere.example/x").header("Location"));
    }

    @Test
    void registrationErrorsShowTheFormsMessage() throws Exception {
        // An empty required field, too short a password (3 characters against 6 to 32) and a full
        // event each show their own message.
        assertTrue(form(register("2001", "login", "pia@example.com", "first-name", "Pia", "last-name", "P",
                "password", "pia-pass", "8001", "")).contains("formErrorMessage: Please fill in all required fields."));
        assertTrue(form(register("2001", "login", "pia@example.com", "first-name", "Pia", "last-name", "P",
                "password", "abc", "8001", "Acme"))
                .contains("formErrorMessage: The password must be 6 to 32 characters long."));
        assertTrue(form(register("2006", "login", "pia@example.com", "first-name", "Pia", "last-name", "P",
                "password", "pia-pass")).contains("formErrorMessage: Registration limit reached."));
    }

    @Test
    void eventLoginEntersTheEventOrShowsWhyNot() throws Exception {
        // A registered visitor entering 2001 is redirected to the launch URL with a session.
        assertTrue(login("2001", "login", "visitor@example.com", "password", "visitor-pass").header("Location")
                .startsWith(server.getUrl() + "/launch/?session=breez"));
        // Rita is registered first so she can log in to 2002 below.
        register("2002", "login", "rita@example.com", "first-name", "Rita", "last-name", "R", "password",
                "rita-pass", "8001", "Acme");
        // For the on-demand event login renders an auto-post form with the entry URL and an
        // authses value instead of redirecting.
        String autoPost = form(login("2002", "login", "rita@example.com", "password", "rita-pass"));
        assertTrue(autoPost.contains("mockEntryUrl: " + server.getUrl() + "/course/"), autoPost);
        // (?s) lets .* cross lines, so authses must appear as a whole line anywhere in the block.
        assertTrue(autoPost.matches("(?s).*\nauthses: \\w+\n.*"), autoPost);

        // An existing user with an empty password on event 2007 is sent back to the login page
        // with is-user and a message.
        assertEquals(LOGIN + "?sco-id=2007&is-user=true&login=host%40example.com"
                + "&msg=eventLoginNotAllowedForExistingUsers&login-workflow=true",
                login("2007", "login", "host@example.com", "password", "").header("Location"));
        // Each call uses a wrong password, and the message depends on the event and the login.
        assertLoginError("2001", "host@example.com", "You are not registered for this event.");
        assertLoginError("2001", "visitor@example.com", "The request could not be completed.");
        assertLoginError("2003", "visitor@example.com", "This event has ended.");
        assertLoginError("9999", "visitor@example.com", "Your registration for this event was denied.");
    }

    @Test
    void resetPasswordShowsSuccessOrTheError() throws Exception {
        // A known login shows success; an unknown one shows the generic error followed by the
        // server's no-data.
        assertTrue(form(resetPassword("visitor@example.com")).contains("forgotPasswordFormSuccess: true"));
        assertTrue(form(resetPassword("nobody@example.com"))
                .contains("errorForgotString: The request could not be completed.Unknown error: no-data"));
    }

    @Test
    void registrationFormIsBuiltFromTheEvent() throws Exception {
        // The registration page for 2001 is built from the event's fields, social login and
        // calendar data.
        String page = form(get(REG + "?sco-id=2001"));
        for (String line : new String[] {"formFields[3].type: password",
                "formFields[3].passwordHint: The password must be 6 to 32 characters long.",
                "formFields[5].selectField: true", "formFields[6].inputAttributeMap: {checked=true}",
                "formFields[7].radioGroupField: true", "formFields[8].textBlockField: true",
                "formFields[9].label: Phone", "formFields[9].required: false",
                "regButtonLabel: Register now", "actionURL: " + ACTION + "?sco-id=2001&registerform=true",
                "socialFields[0].idpAuthUrl: " + server.getUrl() + "/launch/event/registration.html?idp-auth=true"
                + "&idp-action=get-user-profile&idp-provider=google", "ORGANIZER:mailto:host@example.com",
                "omnitureReportSuiteId: example-events", "SSOEnabled: false"}) {
            // The whole block goes into the failure message so a missing line can be found.
            assertTrue(page.contains(line), line + " in\n" + page);
        }
        // Unpublished, ended and full events each show an error instead of the form.
        assertTrue(form(get(REG + "?sco-id=2005")).contains("errorMessage: This event is not published."));
        assertTrue(form(get(REG + "?sco-id=2003")).contains("errorMessage: Registration for this event is closed."));
        assertTrue(form(get(REG + "?sco-id=2006")).contains("errorMessage: Registration limit reached."));
    }

    @Test
    void loginFormShowsTheActiveSession() throws Exception {
        // The greedy .* keeps only what follows the last session= in the Location.
        String session = login("2001", "login", "visitor@example.com", "password", "visitor-pass").header("Location")
                .replaceAll(".*session=", "");
        String page = form(request("GET", LOGIN + "?sco-id=2001&login-workflow=true",
                Map.of("BREEZESESSION", session)));
        assertTrue(page.contains("activeSession: true"), page);
        assertTrue(page.contains("loginLogoutLink: Logged in as visitor@example.com."), page);
        // The logout link carries the return page URL-encoded.
        assertTrue(page.contains("event_landing.html%3Fsco-id%3D2001%26login-workflow%3Dtrue"), page);

        // Without a cookie the login page asks for the email and, since 2001 has not started,
        // shows that message.
        String anonymous = form(get(LOGIN + "?sco-id=2001&login-workflow=true"));
        assertTrue(anonymous.contains("emailFieldForLogin: true") && anonymous.contains("activeSession: false"));
        assertTrue(anonymous.contains("errorMessage: The event has not started yet."), anonymous);
        assertFalse(anonymous.contains("loginLogoutLink: Logged in"));
    }

    private static void assertLoginError(String scoId, String login, String message) throws Exception {
        // Always posts the password wrong.
        String page = form(login(scoId, "login", login, "password", "wrong"));
        assertTrue(page.contains("errorLoginFormString: " + message), page);
    }

    /** The registration form's post. */
    private static Response register(String scoId, String... fields) throws Exception {
        // Hidden fields go first and the visitor's after; since post keeps the later value for a
        // repeated name, a visitor field can override a hidden one, as the refused-target test
        // does.
        return post("sco-id=" + scoId + "&registerform=true", with(fields, "action", "event-register", "zone-id",
                "na1", "reg-form-success", REG + "/jcr:content?sco-id=" + scoId, "currentPageLink",
                REG + "?sco-id=" + scoId));
    }

    /** The login form's post. */
    private static Response login(String scoId, String... fields) throws Exception {
        // The success page adds login-workflow=true so the form comes back in login mode.
        return post("sco-id=" + scoId, with(fields, "action", "event-login", "zone-id", "na1", "login-form-success",
                LOGIN + "/jcr:content?sco-id=" + scoId + "&login-workflow=true", "currentPageLink",
                LOGIN + "?sco-id=" + scoId));
    }

    /** The forgot-password form's post. */
    private static Response resetPassword(String login) throws Exception {
        // Also sends account-id 1001, and the success page adds forgot-workflow=true.
        return post("sco-id=2001", "action", "reset-password", "zone-id", "na1", "login", login, "account-id", "1001",
                "forgot-form-success", LOGIN + "/jcr:content?sco-id=2001&login-workflow=true&forgot-workflow=true");
    }

    /**
     * Concatenates hidden then fields; e.g. fields {login, a} and hidden {action, x} give {action,
     * x, login, a}.
     */
    private static String[] with(String[] fields, String... hidden) {
        String[] all = new String[fields.length + hidden.length];
        System.arraycopy(hidden, 0, all, 0, hidden.length);
        System.arraycopy(fields, 0, all, hidden.length, fields.length);
        return all;
    }

    private static Response post(String query, String... pairs) throws Exception {
        // A LinkedHashMap keeps posting order; a repeated name keeps its first position but takes
        // the last value.
        Map<String, String[]> params = new LinkedHashMap<>();
        // pairs must have even length; an odd count throws ArrayIndexOutOfBoundsException on the
        // last name.
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], new String[] {pairs[i + 1]});
        }
        // The query string goes in the URL and the pairs as form parameters.
        return host.handle("POST", ACTION + "?" + query, params, null);
    }

    /** The event form's block of a rendered page. */
    private static String form(Response page) {
        // A page without the marker makes substring throw, so that check fails instead of passing
        // on other text.
        String body = page.body.substring(page.body.indexOf("/eventform ("));
        // The block ends before the next line starting with ==, or runs to the end of the body.
        return body.contains("\n== ") ? body.substring(0, body.indexOf("\n== ")) : body;
    }
}
