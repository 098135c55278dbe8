package com.adobe.connect.core.util;

import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.core.common.Constants;
import com.adobe.connect.core.info.IDPSocialProfile;
import com.adobe.connect.core.models.CQTemplate;
import com.adobe.connect.core.models.impl.EventInfoImpl;
import com.adobe.connect.core.servlets.LoginAvailability;
import com.adobe.connect.core.servlets.RegistrationAvailability;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.day.cq.i18n.I18n;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import net.fortuna.ical4j.util.ResourceLoader;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the actions, the servlets and the models: reply parsing, calls to the
 * conferencing server for sessions and account settings, event dates and times, and HTML/CSS text.
 */
public class ConnectUtil {

    private static final Logger logger = LoggerFactory.getLogger(ConnectUtil.class);

    /** Cookie and request attribute holding the viewer's time zone id. */
    private static final String TIME_ZONE = "time-zone";

    /** Cookie carrying the conferencing server's CSRF token. */
    private static final String CSRF_COOKIE = "BreezeCCookie";

    /** Action parameters that only the servlet uses; they are not sent to the conferencing server. */
    private static final List<String> INTERNAL_ACTION_PARAMS = Arrays.asList("action", "connect-session-id",
            "connect-server-url");

    /**
     * These are the patterns used when none is given. hh is a 12-hour clock, so the a marker is
     * needed to tell AM from PM.
     */
    private static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy";
    private static final String DEFAULT_TIME_FORMAT = "hh:mm a";

    /** Java time zone ids for which the calendar library ships a VTIMEZONE definition, sorted. */
    private static List<String> ical4jTimeZones;

    /**
     * Returns the text of the element the XPath selects, or null when nothing matches or the context
     * is null.
     *
     * @param xpath the XPath, relative to the context
     * @param context the context element
     * @return the element text, or null
     * @throws JDOMException when the XPath cannot be evaluated
     */
    public static String parseField(XPath xpath, Element context) throws JDOMException {
        // The XPath must select an element; an attribute or text match fails the cast below. With
        // several matches, the first in document order is used.
        Object node = (context == null) ? null : xpath.selectSingleNode(context);
        // getValue joins the text of all descendants, not just the element's direct text.
        return (node == null) ? null : ((Element) node).getValue();
    }

    /**
     * Returns the value of the attribute the XPath selects, or null when nothing matches or the
     * context is null.
     *
     * @param xpath the XPath, relative to the context
     * @param context the context element
     * @return the attribute value, or null
     * @throws JDOMException when the XPath cannot be evaluated
     */
    public static String parseAttribute(XPath xpath, Element context) throws JDOMException {
        Object node = (context == null) ? null : xpath.selectSingleNode(context);
        // The XPath must select an attribute, e.g. "@id"; an element match fails the cast.
        return (node == null) ? null : ((Attribute) node).getValue();
    }

    /**
     * Turns an action parameter map into XML API parameters: String arrays are kept, Strings become
     * one-element arrays, other values and the servlet's own keys are left out.
     *
     * @param actionParams the action parameters
     * @return the XML API parameters
     */
    public static Map<String, String[]> actionToCommandParams(Map<String, Object> actionParams) {
        // This is a HashMap, so parameter order is not kept.
        Map<String, String[]> commandParams = new HashMap<String, String[]>();
        for (Map.Entry<String, Object> entry : actionParams.entrySet()) {
            if (INTERNAL_ACTION_PARAMS.contains(entry.getKey())) {
                continue;
            }
            // Arrays are passed on without copying. Values that are neither String nor String[],
            // including null, are dropped silently.
            if (entry.getValue() instanceof String[]) {
                commandParams.put(entry.getKey(), (String[]) entry.getValue());
            } else if (entry.getValue() instanceof String) {
                commandParams.put(entry.getKey(), new String[] { (String) entry.getValue() });
            }
        }
        return commandParams;
    }

    /**
     * Builds an XML element from an action result: a key starting with "@" becomes an attribute, a
     * nested map a child element built the same way, and any other value a child element holding
     * its text. Null values are left out.
     *
     * @param result the action result
     * @param rootName the name of the element to build
     * @return the element
     */
    @SuppressWarnings("unchecked")
    public static Element constructXMLResponse(Map<String, Object> result, String rootName) {
        Element element = new Element(rootName);
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            Object value = entry.getValue();
            // A null value produces neither an attribute nor an empty child.
            if (value == null) {
                continue;
            }
            // For example, {"@id": 5, "name": "x"} with root "r" gives an r element with attribute
            // id="5" and a child name holding "x".
            if (entry.getKey().startsWith("@")) {
                element.setAttribute(entry.getKey().substring(1), String.valueOf(value));
            } else if (value instanceof Map) {
                // Child order follows the map's iteration order. Nested maps must have String
                // keys, or getKey() fails with ClassCastException.
                element.addContent(constructXMLResponse((Map<String, Object>) value, entry.getKey()));
            } else {
                element.addContent(new Element(entry.getKey()).setText(String.valueOf(value)));
            }
        }
        return element;
    }

    /**
     * Reads the templates of a cq-template-update reply
     * (<code>cq-template-list/cq-template[@template-id]/name</code>).
     *
     * @param result the reply
     * @return the templates by name
     */
    public static Map<String, CQTemplate> getTemplateList(APIResult result) {
        Map<String, CQTemplate> templates = new HashMap<String, CQTemplate>();
        Element templateList = result.getResponse().getChild("cq-template-list");
        if (templateList != null) {
            for (Object child : templateList.getChildren("cq-template")) {
                Element template = (Element) child;
                // A template without a name element is stored under a null key. When a name
                // repeats, the last template is kept.
                String name = template.getChildText("name");
                templates.put(name, new CQTemplate(template.getAttributeValue("template-id"), name));
            }
        }
        return templates;
    }

    /**
     * Finds the caller's session on the conferencing server (request attribute, then the session
     * cookies, then the "connect-session" parameter) and checks it with common-info.
     *
     * @param request the request
     * @param connectServerUrl the conferencing server's base URL
     * @return the session id when it belongs to a logged-in user, otherwise null
     */
    public static String validateAndGetConnectSessionId(SlingHttpServletRequest request, String connectServerUrl) {
        // The lookup order matters: an id already set on the request wins over cookies, and the
        // query parameter is the last resort.
        String sessionId = (String) request.getAttribute(Constants.CONNECT_SESSION_ID);
        if (sessionId == null) {
            // No cluster prefix is required at this step.
            sessionId = getConnectSessionFromCookie(request);
        }
        // This cookie value is used as is, with no Base64 decoding.
        if (sessionId == null && request.getCookie(Constants.CQ_CONNECT_SESSION) != null) {
            sessionId = request.getCookie(Constants.CQ_CONNECT_SESSION).getValue();
        }
        if (sessionId == null) {
            sessionId = request.getParameter(Constants.CONNECT_SESSION_COOKIE_PARAMETER);
        }
        // An empty id from any source counts as none and costs no server call.
        if (sessionId == null || sessionId.isEmpty()) {
            return null;
        }
        try {
            // Each check costs one common-info call. An ok status alone is not enough; the reply
            // must also hold common/user.
            APIResult result = APIUtil.executeApi(connectServerUrl, sessionId, APIName.COMMON_INFO, null, null);
            Element common = result.getResponse().getChild("common");
            if ("ok".equals(result.getStatusCode()) && common != null && common.getChild("user") != null) {
                return sessionId;
            }
            logger.debug("The session is not logged in on the conferencing server");
        } catch (ConnectServiceException e) {
            logger.warn("Unable to validate the session: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the conferencing server session from the cookies: BREEZESESSION, else the Base64
     * (URL-safe) encoded CQBREEZESESSION that the content host sets.
     *
     * @param request the request
     * @return the session id, or null
     */
    public static String getConnectSessionFromCookie(HttpServletRequest request) {
        return getConnectSessionFromCookie(request, null);
    }

    /**
     * Same as {@link #getConnectSessionFromCookie(HttpServletRequest)}, but a BREEZESESSION value is
     * taken only when it starts with the cluster's cookie prefix.
     *
     * @param request the request
     * @param cookiePrefix the cluster's cookie prefix; null accepts any value
     * @return the session id, or null
     */
    public static String getConnectSessionFromCookie(HttpServletRequest request, String cookiePrefix) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            // The name is matched case-insensitively here, but the second pass below matches
            // exactly.
            if (Constants.COOKIE_CONNECT_SESSION.equalsIgnoreCase(cookie.getName())) {
                logger.debug("Found the session cookie");
                // A prefix mismatch does not stop the search. A later BREEZESESSION cookie may
                // still match, and after that the CQBREEZESESSION pass runs.
                if (cookiePrefix == null || cookie.getValue().startsWith(cookiePrefix)) {
                    return cookie.getValue();
                }
                logger.info("The session cookie does not belong to this cluster, expected prefix: " + cookiePrefix);
            }
        }
        // This is a second pass, so a matching BREEZESESSION wins over CQBREEZESESSION whatever
        // the cookie order.
        for (Cookie cookie : cookies) {
            if (Constants.COOKIE_CQ_CONNECT_SESSION.equals(cookie.getName()) && cookie.getValue().length() > 0) {
                // The cluster prefix is not checked for this cookie. decodeBase64 accepts both the
                // standard and URL-safe alphabets.
                return new String(Base64.decodeBase64(cookie.getValue()), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * Asks the conferencing server (common-info) for the session's CSRF token.
     *
     * @param connectServerUrl the conferencing server's base URL
     * @param connectSessionId the session id; null gives null
     * @param csrfCookie the browser's BreezeCCookie value, or ""
     * @return "csrf-token" and, when the server sets a new BreezeCCookie, "csrf-cookie"; null when
     *         there is no session or the call fails
     */
    public static Map<String, Object> getLoggedInConnectUserInfo(String connectServerUrl, String connectSessionId,
            String csrfCookie) {
        if (connectSessionId == null) {
            return null;
        }
        Map<String, String[]> params = new HashMap<String, String[]>();
        // A null or empty cookie is left out of the request.
        if (csrfCookie != null && !csrfCookie.isEmpty()) {
            params.put("csrf-cookie", new String[] { csrfCookie });
        }
        try {
            APIResult result = APIUtil.executeApi(connectServerUrl, connectSessionId, APIName.COMMON_INFO, null,
                    params);
            // A reply without a token gives an empty map. Null means no session or a failed call;
            // the reply status is not checked.
            Map<String, Object> userInfo = new HashMap<String, Object>();
            Element common = result.getResponse().getChild("common");
            Element csrf = (common == null) ? null : common.getChild("OWASP_CSRFTOKEN");
            if (csrf != null && csrf.getChild("token") != null) {
                userInfo.put("csrf-token", csrf.getChildText("token"));
            }
            // The new cookie is read from the Set-Cookie headers of this reply.
            String newCsrfCookie = ContentUtils.getCookie(result.getHeader("Set-Cookie"), CSRF_COOKIE);
            if (newCsrfCookie != null) {
                userInfo.put("csrf-cookie", newCsrfCookie);
            }
            return userInfo;
        } catch (ConnectServiceException e) {
            logger.warn("Unable to read the CSRF token: " + e.getMessage());
            return null;
        }
    }

    /**
     * Logs in to the conferencing server (login with "login", "password" and "account-id").
     *
     * @param connectServerUrl the conferencing server's base URL
     * @param cmdParams the login parameters
     * @return the new session id (the BREEZESESSION cookie of the reply)
     * @throws ConnectServiceException LOGIN_ERROR when the login is refused, API_ERROR when the call
     *         fails
     */
    public static String loginToConnect(String connectServerUrl, Map<String, String[]> cmdParams)
            throws ConnectServiceException {
        APIResult result = APIUtil.executeApi(connectServerUrl, null, APIName.LOGIN, null, cmdParams);
        // Both conditions must hold, so an ok reply without a session cookie is also a login
        // failure.
        String sessionId = ContentUtils.getCookie(result);
        if (!"ok".equals(result.getStatusCode()) || sessionId == null) {
            // When the reply has no status, the message reads "Login failed: null".
            throw new ConnectServiceException(FailureCode.LOGIN_ERROR, "Login failed: " + result.getStatusCode());
        }
        return sessionId;
    }

    /**
     * Returns the request URI and query without the "connect-session" parameter of the given value.
     *
     * @param request the request
     * @param connectSessionValue the session parameter's value
     * @return the URI with the remaining query
     */
    public static String getResourceWithoutSessionParameter(HttpServletRequest request, String connectSessionValue) {
        return removeQueryParameter(request, Constants.CONNECT_SESSION_COOKIE_PARAMETER, connectSessionValue);
    }

    /**
     * Returns the conferencing server's version (anonymous common-info, <code>common/version</code>).
     *
     * @param connectServerUrl the conferencing server's base URL
     * @return the version, e.g. "12.1.5", or null
     * @throws ConnectServiceException API_ERROR when the call fails
     */
    public static String getConnectServerVersion(String connectServerUrl) throws ConnectServiceException {
        Element common = APIUtil.executeApi(connectServerUrl, null, APIName.COMMON_INFO, null, null).getResponse()
                .getChild("common");
        // A missing common element, or common without version, both give null.
        return (common == null) ? null : common.getChildText("version");
    }

    /**
     * Asks the conferencing server which of the given groups the session's user belongs to
     * (common-info with get-primary-group-membership).
     *
     * @param connectServerUrl the conferencing server's base URL
     * @param connectSessionId the session id
     * @param groupIds the group ids
     * @return membership by group id, for the groups the server reports
     * @throws ConnectServiceException API_ERROR when the call fails
     */
    public static Map<String, Boolean> getPrimaryGroupmemberships(String connectServerUrl, String connectSessionId,
            String[] groupIds) throws ConnectServiceException {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("get-primary-group-membership", new String[] { "true" });
        // group-id is sent once per id. A null array is dropped by APIRequest, so the call then
        // names no groups.
        params.put("group-id", groupIds);
        Element membership = APIUtil.executeApi(connectServerUrl, connectSessionId, APIName.COMMON_INFO, null, params)
                .getResponse().getChild("primary-group-membership");
        Map<String, Boolean> memberships = new HashMap<String, Boolean>();
        if (membership != null) {
            for (Object child : membership.getChildren()) {
                Element group = (Element) child;
                // Entries are keyed by the child element's name. Any text other than "true" counts
                // as not a member.
                memberships.put(group.getName(), "true".equals(group.getTextTrim()));
            }
        }
        return memberships;
    }

    /**
     * Returns the content host publish URL registered for the session user's account on the
     * conferencing server (remote-cq-info).
     *
     * @param connectServerUrl the conferencing server's base URL
     * @param connectSessionId the session id
     * @return the URL, or null when none is registered
     * @throws ConnectServiceException API_ERROR when the call fails
     */
    public static String getRemoteCQPublishServer(String connectServerUrl, String connectSessionId)
            throws ConnectServiceException {
        Element info = APIUtil.executeApi(connectServerUrl, connectSessionId, APIName.REMOTE_CQ_INFO, null, null)
                .getResponse().getChild("remote-cq-info");
        String url = (info == null) ? null : info.getChildTextTrim("remote-cq-publish-server");
        // A blank URL is treated as not registered.
        return (url == null || url.isEmpty()) ? null : url;
    }

    /**
     * Returns the account's SSO (SAML) settings (sso-setting-info).
     *
     * @param connectServerUrl the conferencing server's base URL
     * @param connectSessionId the session id, or null for an anonymous call
     * @param accountId the account id
     * @return "oktaDomain" and "idpURL", or null when SSO is off or the call fails
     */
    public static Map<String, String> getSAMLIDPInformation(String connectServerUrl, String connectSessionId,
            String accountId) {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("account-id", new String[] { accountId });
        try {
            Element ssoSetting = APIUtil.executeApi(connectServerUrl, connectSessionId, APIName.SSO_SETTING_INFO, null,
                    params).getResponse().getChild("sso-setting");
            // Only the exact attribute text "true" counts as enabled.
            if (ssoSetting == null || !"true".equals(ssoSetting.getAttributeValue("enabled"))) {
                return null;
            }
            Map<String, String> samlInfo = new HashMap<String, String>();
            // A missing child gives a null value in the map, not a missing key.
            samlInfo.put("oktaDomain", ssoSetting.getChildTextTrim("okta-domain"));
            samlInfo.put("idpURL", ssoSetting.getChildTextTrim("idp-url"));
            return samlInfo;
        } catch (ConnectServiceException e) {
            logger.warn("Unable to read the SSO settings: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the social sign-in profile passed in the "idp-data" parameter.
     *
     * @param request the request
     * @return the profile, or null when the parameter is absent, blank or unreadable
     */
    public static IDPSocialProfile getIDPAuthData(SlingHttpServletRequest request) {
        String idpData = request.getParameter(Constants.IDP_USER_PROFILE_QUERY_KEY);
        if (idpData == null || idpData.trim().isEmpty()) {
            return null;
        }
        try {
            return new IDPSocialProfile(idpData);
        } catch (Exception e) {
            logger.warn("Unable to read the idp-data profile: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the logout link: it ends the session on the conferencing server, which then returns
     * to the given resource of the content host.
     *
     * @param request the request
     * @param slingRequest the same request
     * @param redirectToResource the path to come back to
     * @param connectServerUrl the conferencing server's base URL
     * @param i18n the translations ("logout" is the link text)
     * @return the link markup
     */
    public static String getLogoutLink(HttpServletRequest request, SlingHttpServletRequest slingRequest,
            String redirectToResource, String connectServerUrl, I18n i18n) {
        String next = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                + redirectToResource;
        // next is URL-encoded so its own slashes and query stay inside the one parameter.
        String href = connectServerUrl + "/system/logout?next=" + URLEncoder.encode(next, StandardCharsets.UTF_8);
        // The whole href is escaped after URL encoding, so any & in it becomes &amp; in the
        // markup.
        return "<a href=\"" + escapeHtml(href) + "\">" + escapeHtml(i18n.get("logout")) + "</a>";
    }

    /**
     * Returns the request URI and query without the given parameter. A pair is removed when its
     * value is the given value, raw or URL-encoded; a null value removes every pair of that name.
     *
     * @param request the request
     * @param name the parameter name
     * @param value the parameter value
     * @return the URI with the remaining query
     */
    public static String removeQueryParameter(HttpServletRequest request, String name, String value) {
        StringBuilder query = new StringBuilder();
        if (request.getQueryString() != null) {
            // Pairs are split on & only. A name given several times is checked pair by pair.
            for (String pair : request.getQueryString().split("&")) {
                int eq = pair.indexOf('=');
                String pairName = (eq < 0) ? pair : pair.substring(0, eq);
                String pairValue = (eq < 0) ? "" : pair.substring(eq + 1);
                // The query string arrives still encoded, so the value is compared both raw and
                // URL-encoded; value "a b" also matches "a+b".
                if (pairName.equals(name) && (value == null || pairValue.equals(value)
                        || pairValue.equals(URLEncoder.encode(value, StandardCharsets.UTF_8)))) {
                    continue;
                }
                // Kept pairs are copied exactly as received, still encoded.
                query.append(query.length() == 0 ? "?" : "&").append(pair);
            }
        }
        // When nothing is left, the bare URI is returned with no "?".
        return request.getRequestURI() + query;
    }

    /**
     * Decides whether a visitor can register now. After the end it is too late. Before the begin,
     * an event that only allows registration at its time has not started; while it runs, one that
     * only allows registration in advance is too late. Otherwise registration is open: SUBMIT when
     * the host must approve it, else REGISTER before the begin and CAN_JOIN while it runs.
     *
     * @param event the event
     * @return the registration state
     */
    public static RegistrationAvailability eventRegistrationAvailability(EventInfoImpl event) {
        Calendar now = Calendar.getInstance();
        // The check is strictly after the end, so at the exact end instant the checks below still
        // run.
        if (now.after(parseDate(event.getEndDate()))) {
            return RegistrationAvailability.TOO_LATE;
        }
        // The exact begin instant already counts as started.
        boolean started = !now.before(parseDate(event.getBeginDate()));
        EventInfoImpl.RegistrationType type = event.getRegistrationType();
        if (!started && type == EventInfoImpl.RegistrationType.INTIME) {
            return RegistrationAvailability.NOT_STARTED;
        }
        if (started && type == EventInfoImpl.RegistrationType.ADVANCE) {
            return RegistrationAvailability.TOO_LATE;
        }
        // Approval is checked only after both timing checks, so a closed window is never reported
        // as SUBMIT.
        if (event.isApprovalRequired()) {
            return RegistrationAvailability.SUBMIT;
        }
        return started ? RegistrationAvailability.CAN_JOIN : RegistrationAvailability.REGISTER;
    }

    /**
     * Decides whether an attendee can log in now: not before the begin, not after the end.
     *
     * @param event the event
     * @return the login state
     */
    public static LoginAvailability eventLoginAvailability(EventInfoImpl event) {
        Calendar now = Calendar.getInstance();
        // Both the begin and the end instant themselves allow login.
        if (now.after(parseDate(event.getEndDate()))) {
            return LoginAvailability.TOO_LATE;
        }
        if (now.before(parseDate(event.getBeginDate()))) {
            return LoginAvailability.NOT_STARTED;
        }
        return LoginAvailability.CAN_LOGIN;
    }

    /**
     * Parses an ISO-8601 date-time, e.g. "2024-01-01T10:00:00.000+05:30". Without an offset
     * (e.g. "2024-01-01T10:00:00.123") the time is taken in the default time zone.
     *
     * @param isoDate the date-time
     * @return the calendar, in the offset's zone when there is one
     */
    public static Calendar parseDate(String isoDate) {
        // A zoned result is tried first. ISO_DATE_TIME also accepts a zone id in brackets, e.g.
        // "2024-01-01T10:00:00+01:00[Europe/Paris]". Text that fits neither form throws
        // DateTimeParseException.
        TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(isoDate, ZonedDateTime::from,
                LocalDateTime::from);
        ZonedDateTime dateTime = (parsed instanceof ZonedDateTime) ? (ZonedDateTime) parsed
                : ((LocalDateTime) parsed).atZone(ZoneId.systemDefault());
        // The calendar keeps the parsed zone, so formatting it in its own zone shows the wall time
        // as written.
        return GregorianCalendar.from(dateTime);
    }

    /**
     * Turns a language code of the conferencing server ("en", "en_US", "en-us", "zh-cn") into a
     * locale; null gives English.
     *
     * @param lang the language code
     * @return the locale
     */
    public static Locale getLocale(String lang) {
        // forLanguageTag needs '-' separators; "en_US" is not a well-formed tag. With the replace,
        // "zh-cn" gives language zh and country CN.
        return (lang == null) ? Locale.ENGLISH : Locale.forLanguageTag(lang.replace('_', '-'));
    }

    /**
     * Formats a date and time for display (long date, short time) in the calendar's time zone.
     *
     * @param calendar the date and time
     * @param locale the locale
     * @return the text
     */
    public static String getLocalizedCalendarString(Calendar calendar, Locale locale) {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale);
        // Without this, the text would show the JVM default zone's time instead of the calendar's.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * Formats an event's time range in the viewer's time zone: "&lt;begin date&gt; &lt;begin time&gt; -
     * [&lt;end date&gt; ]&lt;end time&gt;", the end date only when it differs from the begin date.
     *
     * @param begin the ISO begin date-time
     * @param end the ISO end date-time
     * @param dateFormat the date pattern, null for "dd/MM/yyyy"
     * @param timeFormat the time pattern, null for "hh:mm a"
     * @param lang the language code of the texts
     * @param request the request (for the viewer's time zone)
     * @return the text, e.g. "29/04/2024 08:15 PM - 10:45 PM"
     */
    public static String getLocalizedEventTime(String begin, String end, String dateFormat, String timeFormat,
            String lang, SlingHttpServletRequest request) {
        // Both formats use the viewer's zone, so the day comparison below is made in that zone.
        TimeZone timeZone = getTimeZone(request);
        SimpleDateFormat date = createFormat(dateFormat, DEFAULT_DATE_FORMAT, lang, timeZone);
        SimpleDateFormat time = createFormat(timeFormat, DEFAULT_TIME_FORMAT, lang, timeZone);
        Date beginDate = parseDate(begin).getTime();
        Date endDate = parseDate(end).getTime();
        String beginDay = date.format(beginDate);
        String endDay = date.format(endDate);
        // A range crossing midnight shows both dates, e.g. "29/04/2024 11:00 PM - 30/04/2024 01:00
        // AM". With a date pattern without the day, two different days can compare equal.
        return beginDay + " " + time.format(beginDate) + " - " + (beginDay.equals(endDay) ? "" : endDay + " ")
                + time.format(endDate);
    }

    /**
     * Formats an event's begin in the viewer's time zone.
     *
     * @param begin the ISO begin date-time
     * @param dateTimeFormat the pattern, null for "dd/MM/yyyy hh:mm a"
     * @param lang the language code of the texts
     * @param request the request (for the viewer's time zone)
     * @return the text
     */
    public static String getLocalizedEventStartTime(String begin, String dateTimeFormat, String lang,
            SlingHttpServletRequest request) {
        // The default joins both defaults, e.g. "29/04/2024 08:15 PM".
        return createFormat(dateTimeFormat, DEFAULT_DATE_FORMAT + " " + DEFAULT_TIME_FORMAT, lang,
                getTimeZone(request)).format(parseDate(begin).getTime());
    }

    /**
     * Returns an event's length in days, hours and minutes with translated units, e.g.
     * "2 hours 30 minutes". The units are the keys "day", "days", "hour", "hours", "minute" and
     * "minutes"; zero parts are left out.
     *
     * @param begin the ISO begin date-time
     * @param end the ISO end date-time
     * @param lang the language code of the texts
     * @param i18n the translations
     * @param request the request
     * @return the duration text
     */
    public static String getEventDuration(String begin, String end, String lang, I18n i18n,
            SlingHttpServletRequest request) {
        // Only whole minutes count; seconds are cut off. For example, 1590 minutes gives 1 day
        // (1590/1440), 2 hours (1590/60%24) and 30 minutes (1590%60). Equal times give an empty
        // text, and an end before the begin gives negative parts.
        long minutes = Duration.between(parseDate(begin).toInstant(), parseDate(end).toInstant()).toMinutes();
        StringBuilder duration = new StringBuilder();
        appendDurationPart(duration, minutes / (24 * 60), "day", "days", i18n);
        appendDurationPart(duration, minutes / 60 % 24, "hour", "hours", i18n);
        appendDurationPart(duration, minutes % 60, "minute", "minutes", i18n);
        return duration.toString();
    }

    /**
     * Returns the viewer's time zone: the request attribute "time-zone", else the "time-zone"
     * cookie when it names a known zone, else the default zone. The result is kept in the request
     * attribute.
     *
     * @param request the request
     * @return the time zone
     */
    public static TimeZone getTimeZone(HttpServletRequest request) {
        TimeZone timeZone = (TimeZone) request.getAttribute(TIME_ZONE);
        // The result is cached in the request, so cookies are scanned at most once per request.
        if (timeZone != null) {
            return timeZone;
        }
        timeZone = TimeZone.getDefault();
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (TIME_ZONE.equals(cookie.getName())) {
                    // The cookie value is URL-encoded, e.g. "America%2FNew_York" for
                    // "America/New_York".
                    String value = URLDecoder.decode(cookie.getValue(), StandardCharsets.UTF_8);
                    // Unknown ids keep the default, since TimeZone.getTimeZone would silently
                    // return GMT for them.
                    if (Arrays.asList(TimeZone.getAvailableIDs()).contains(value)) {
                        timeZone = TimeZone.getTimeZone(value);
                    }
                    // Only the first time-zone cookie counts, even when its value is unknown.
                    break;
                }
            }
        }
        // The default zone is cached too, so later calls skip the cookie scan.
        request.setAttribute(TIME_ZONE, timeZone);
        return timeZone;
    }

    /**
     * Returns the time zones the viewer can choose: the Java zone ids for which the calendar
     * library (ical4j) has a VTIMEZONE definition, so that {@link ICSWriter} can write them. Sorted.
     *
     * @return the zone ids
     */
    public static synchronized LinkedList<String> getValidIcal4jTimeZones() {
        // The list is built once, on the first call, under the class lock. The scan looks up one
        // resource per zone id.
        if (ical4jTimeZones == null) {
            ical4jTimeZones = Collections.unmodifiableList(Arrays.stream(TimeZone.getAvailableIDs())
                    .filter(id -> ResourceLoader.getResource(ICSWriter.ZONEINFO + id + ".ics") != null).sorted()
                    .collect(Collectors.toList()));
        }
        // Each caller gets a fresh, mutable copy; the cached list itself cannot be changed.
        return new LinkedList<String>(ical4jTimeZones);
    }

    /**
     * Sets the time of day to midnight.
     *
     * @param calendar the calendar, changed in place
     * @return the same calendar
     */
    public static Calendar resetTime(Calendar calendar) {
        // HOUR_OF_DAY is used, not HOUR, so afternoon times also go to 00:00 instead of 12:00. The
        // calendar's own zone decides which midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Formats a date as an ISO-8601 date-time for the XML API, in the default time zone.
     *
     * @param date the date
     * @param locale the locale of the calendar used (the digits are always ASCII)
     * @return the text, e.g. "2024-01-01T10:00:00.000+05:30"
     */
    public static String formatDateTime(Date date, Locale locale) {
        // The calendar uses the JVM default zone, so the written offset follows daylight saving at
        // that date.
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);
        return DatatypeConverter.printDateTime(calendar);
    }

    /**
     * Escapes HTML; null stays null.
     *
     * @param text the text
     * @return the escaped text
     */
    public static String escapeHtml(String text) {
        return StringEscapeUtils.escapeHtml(text);
    }

    /**
     * Escapes a JavaScript string literal's content; null stays null.
     *
     * @param text the text
     * @return the escaped text
     */
    public static String escapeJavaScript(String text) {
        return StringEscapeUtils.escapeJavaScript(text);
    }

    /**
     * Builds inline CSS declarations from font settings. Null or empty settings add nothing; colors
     * are stored without "#", the padding in pixels without a unit. The order is font-size, color,
     * font-family, text-decoration, font-style, font-weight, background-color, text-align, padding.
     *
     * @return the declarations, e.g. "font-size: 12px;color: #ff0000;"
     */
    public static String getFontPropertiesCSS(String color, String size, String unit, String style, String weight,
            String family, String textDecoration, String backgroundColor, String alignment, String padding) {
        StringBuilder css = new StringBuilder();
        // The unit is added only when a size is given: size "12" with unit "px" gives "font-size:
        // 12px;".
        appendDeclaration(css, "font-size: ", size, (unit == null) ? "" : unit);
        // Colors must come without "#"; a value that has one gives "##".
        appendDeclaration(css, "color: #", color, "");
        appendDeclaration(css, "font-family: ", family, "");
        appendDeclaration(css, "text-decoration: ", textDecoration, "");
        appendDeclaration(css, "font-style: ", style, "");
        appendDeclaration(css, "font-weight: ", weight, "");
        appendDeclaration(css, "background-color: #", backgroundColor, "");
        appendDeclaration(css, "text-align: ", alignment, "");
        // Padding "5" gives "padding: 5px;".
        appendDeclaration(css, "padding: ", padding, "px");
        return css.toString();
    }

    /**
     * Returns the background gradient shared by event list items and event information.
     *
     * @return the CSS declaration
     */
    public static String getGradientStyleCSS() {
        return "background-image: linear-gradient(to bottom, rgba(0, 0, 0, 0) 0%, rgba(0, 0, 0, 0.6) 100%);";
    }

    private static SimpleDateFormat createFormat(String pattern, String defaultPattern, String lang,
            TimeZone timeZone) {
        // A new format is made on each call; SimpleDateFormat holds the zone and is not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat((pattern == null) ? defaultPattern : pattern, getLocale(lang));
        format.setTimeZone(timeZone);
        return format;
    }

    private static void appendDurationPart(StringBuilder duration, long amount, String unit, String units,
            I18n i18n) {
        if (amount != 0) {
            // An amount of 1 picks the singular key and any other amount the plural. Parts are
            // joined by single spaces.
            duration.append(duration.length() == 0 ? "" : " ").append(amount).append(' ')
                    .append(i18n.get(amount == 1 ? unit : units));
        }
    }

    private static void appendDeclaration(StringBuilder css, String property, String value, String suffix) {
        // Null and empty values add nothing; whitespace-only values are written as they are.
        if (value != null && !value.isEmpty()) {
            css.append(property).append(value).append(suffix).append(";");
        }
    }
}
