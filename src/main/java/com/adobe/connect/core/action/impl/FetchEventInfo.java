/*
 * Returns the details of one event, identified by a sco-id, either from a cache shared by all
 * instances or from the server's XML API. execute builds a cache key from the server URL, session
 * id and sco-id, and checks the cache. On a miss it opens an API session, posts an event-info
 * request and passes the reply element to parseCommandResult. parseCommandResult reads each field
 * with XPath expressions compiled in the constructor and builds an EventInfoImpl. Only results
 * that carry a name are cached; a nameless result may get a status taken from the reply's status
 * codes and is returned without being cached.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.info.cache.EventCache;
import com.adobe.connect.core.info.cache.EventCacheImpl;
import com.adobe.connect.core.info.cache.EventNotFoundException;
import com.adobe.connect.core.models.impl.EventImpl;
import com.adobe.connect.core.models.impl.EventInfoImpl;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.APIUtil;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance compiles its own XPath set, while the event cache is static, so every instance and
 * thread reads and fills the same cache entries.
 */
public class FetchEventInfo implements Action {
    /**
     * Used only to report a reply that parsed to an event with no name.
     */
    protected static final Logger log = LoggerFactory.getLogger(FetchEventInfo.class);

    /**
     * The entry count for the cache; it is the second constructor argument, after the expiry
     * limit.
     */
    private static final int CACHE_SIZE = 100;
    private static final long EXPIRE_LIMIT = 5000L;
    /**
     * One cache shared by every instance of this action and every thread that runs it. Entries are
     * keyed by server URL, session and sco-id, so an answer only goes to callers who would get the
     * same one; they hold up to 100 events and expire after the 5000 limit, so a change made on
     * the server can be hidden for that long.
     */
    private static EventCache eventCache = new EventCacheImpl(EXPIRE_LIMIT, CACHE_SIZE);

    /**
     * Every path is relative to the reply element given to parseCommandResult. All of them except
     * PREFS_XPATH look inside that element's event-info child.
     */
    private final XPath BRIEF_INFO_XPATH;
    private final XPath DESC_XPATH;
    private final XPath DOMAIN_NAME_XPATH;
    private final XPath ACCOUNT_ID_XPATH;
    private final XPath DT_BEGIN_XPATH;
    private final XPath DT_END_XPATH;
    private final XPath DT_MODIFIED_XPATH;
    private final XPath EVENT_BANNER_LARGE_XPATH;
    private final XPath EVENT_BANNER_LARGE_ALT_TEXT_XPATH;
    private final XPath EVENT_BANNER_SMALL_XPATH;
    private final XPath EVENT_BANNER_SMALL_ALT_TEXT_XPATH;
    private final XPath EVENT_LOGO_XPATH;
    private final XPath EVENT_LOGO_ALT_TEXT_XPATH;
    private final XPath LOGIN_URL_XPATH;
    private final XPath NAME_XPATH;
    private final XPath PREFS_XPATH;
    private final XPath REG_LOGIN_URL_XPATH;
    private final XPath SCO_ID_XPATH;
    private final XPath SPEAKER_IMAGE_XPATH;
    private final XPath SPEAKER_IMAGE_ALT_TEXT_XPATH;
    private final XPath SPEAKER_NAME_XPATH;
    private final XPath SPEAKER_BRIEF_OVERVIEW_XPATH;
    private final XPath SPEAKER_DETAILED_OVERVIEW_XPATH;
    private final XPath URL_XPATH;
    private final XPath PASSWORD_BYPASS_EVENT_XPATH;
    private final XPath IS_SOCIAL_ENABLED_XPATH;
    private final XPath EVENT_CATEGORY_XPATH;
    private final XPath REQUIRE_APPROVAL_XPATH;
    private final XPath REGISTRATION_TYPE_XPATH;
    private final XPath IS_REGISTRATION_LIMIT_ENABLED_XPATH;
    private final XPath REGISTRATION_LIMIT_XPATH;
    private final XPath NUMBER_REGISTERED_USERS_XPATH;
    private final XPath EVENT_STATUS_XPATH;
    private final XPath EVENT_TRACKING_OPT_OUT_XPATH;
    /**
     * The last four fields lack the _XPATH suffix but are compiled and used the same way as the
     * others.
     */
    private final XPath EVENT_TYPE;
    private final XPath LOGIN_IS_EMAIL;
    private final XPath SC_TRACKING_SCO_NAME_SIGNATURE;
    private final XPath EVENT_GUEST_POLICY;


    /**
     * Compiles all 38 expressions up front, so parsing a reply needs no compiling. Because the
     * fields are final, a compile failure cannot leave a partly built instance; it leaves the
     * constructor as a ConnectServiceException.
     */
    public FetchEventInfo() throws ConnectServiceException {
        try {
            SCO_ID_XPATH = XPath.newInstance("./event-info/sco-id");
            DT_BEGIN_XPATH = XPath.newInstance("./event-info/date-begin");
            DT_END_XPATH = XPath.newInstance("./event-info/date-end");
            DT_MODIFIED_XPATH = XPath.newInstance("./event-info/date-modified");
            LOGIN_URL_XPATH = XPath.newInstance("./event-info/login-url");
            NAME_XPATH = XPath.newInstance("./event-info/name");
            REG_LOGIN_URL_XPATH = XPath.newInstance("./event-info/registration-login-url");
            URL_XPATH = XPath.newInstance("./event-info/url-path");
            // Preferences sits beside event-info rather than inside it, and only its lang and
            // time-zone-id attributes are read later.
            PREFS_XPATH = XPath.newInstance("./preferences");
            DESC_XPATH = XPath.newInstance("./event-info/description");
            // Selects an event-info element nested inside the outer event-info, so the outer
            // element's own text is never taken as the brief info.
            BRIEF_INFO_XPATH = XPath.newInstance("./event-info/event-info");
            DOMAIN_NAME_XPATH = XPath.newInstance("./event-info/domain-name");
            ACCOUNT_ID_XPATH = XPath.newInstance("./event-info/account-id");
            EVENT_BANNER_LARGE_XPATH = XPath.newInstance("./event-info/event-banner-large");
            EVENT_BANNER_LARGE_ALT_TEXT_XPATH = XPath.newInstance("./event-info/event-banner-large-alt-text");
            EVENT_BANNER_SMALL_XPATH = XPath.newInstance("./event-info/event-banner-small");
            EVENT_BANNER_SMALL_ALT_TEXT_XPATH = XPath.newInstance("./event-info/event-banner-small-alt-text");
            EVENT_LOGO_XPATH = XPath.newInstance("./event-info/event-logo");
            EVENT_LOGO_ALT_TEXT_XPATH = XPath.newInstance("./event-info/event-logo-alt-text");
            SPEAKER_IMAGE_XPATH = XPath.newInstance("./event-info/speaker-image");
            SPEAKER_IMAGE_ALT_TEXT_XPATH = XPath.newInstance("./event-info/speaker-image-alt-text");
            SPEAKER_NAME_XPATH = XPath.newInstance("./event-info/speaker-name");
            SPEAKER_BRIEF_OVERVIEW_XPATH = XPath.newInstance("./event-info/speaker-brief-overview");
            SPEAKER_DETAILED_OVERVIEW_XPATH = XPath.newInstance("./event-info/speaker-detailed-overview");
            PASSWORD_BYPASS_EVENT_XPATH = XPath.newInstance("./event-info/password-bypass");
            IS_SOCIAL_ENABLED_XPATH = XPath.newInstance("./event-info/is-social-enabled");
            EVENT_CATEGORY_XPATH = XPath.newInstance("./event-info/event-category");
            REQUIRE_APPROVAL_XPATH = XPath.newInstance("./event-info/require-approval");
            REGISTRATION_TYPE_XPATH = XPath.newInstance("./event-info/registration-type");
            IS_REGISTRATION_LIMIT_ENABLED_XPATH = XPath.newInstance("./event-info/is-registration-limit-enabled");
            REGISTRATION_LIMIT_XPATH = XPath.newInstance("./event-info/registration-limit");
            NUMBER_REGISTERED_USERS_XPATH = XPath.newInstance("./event-info/number-registered-users");
            EVENT_STATUS_XPATH = XPath.newInstance("./event-info/event-status");
            EVENT_TRACKING_OPT_OUT_XPATH = XPath.newInstance("./event-info/opt-out-login");
            EVENT_TYPE = XPath.newInstance("./event-info/type");
            LOGIN_IS_EMAIL = XPath.newInstance("./event-info/login-is-email");
            SC_TRACKING_SCO_NAME_SIGNATURE = XPath.newInstance("./event-info/sc-tracking-sco-name-signature");
            EVENT_GUEST_POLICY = XPath.newInstance("./event-info/event-guest-policy");
        } catch (JDOMException ex) {
            // The JDOMException stays attached as the cause, and callers see an INTERNAL_ERROR
            // failure code.
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR, "Exception while instantiating event", ex);
        }
    }


    @Override
    public Map<String, Object> execute(Map<String, Object> params)
            throws ConnectServiceException, APIException {

        // Null means nothing has been found yet. A cache miss that throws and a lookup that
        // returns null both lead to the server request below.
        EventInfoImpl eventInfo = null;

        // The sco-id is used both in the cache key and as the request parameter. It is read as a
        // String, so a value of any other type in params fails here with a ClassCastException.
        String scoId = (String) params.get("sco-id");
        String cacheKey = params.get("connect-server-url") + " " + params.get("connect-session-id") + " " + scoId;

        try {
            // Try to locate the object in the cache
            eventInfo = eventCache.getEvent(cacheKey);
        } catch (EventNotFoundException ex) {
            // not cached; fetched from the server below
        }

        // We did not find the object in the cache, hit Connect server now
        if (eventInfo == null) {
            // The request takes each parameter as an array of strings, so even the single sco-id
            // is wrapped in a one-element array.
            Map<String, String[]> commandParams = new HashMap<String, String[]>();

            // These are the same two values that went into the cache key, now read as Strings to
            // open the session.
            String connectServerUrl = (String) params.get("connect-server-url");
            String connectSessionId = (String) params.get("connect-session-id");

            APISession connectAPISession = null;

            // With a session id, the request runs in that existing session. Without one, only the
            // server URL is given.
            if (connectSessionId != null) {
                connectAPISession = APIUtil.createAPISession(connectSessionId, connectServerUrl);
            } else {
                connectAPISession = APIUtil.createAPISession(connectServerUrl);
            }

            // This is the same value as scoId above, placed in the request under the same name.
            commandParams.put("sco-id", new String[] {(String) params.get("sco-id")});

            APIRequest command = new APIRequest(APIName.EVENT_INFO, (String)null, commandParams);
            // The reply is used whatever its status; the status codes are checked only after
            // parsing.
            APIResult result = connectAPISession.apiPost(command);

            // scoId is passed from the request rather than read from the reply. A reply without
            // event-info elements still parses, giving an event whose text fields are all null.
            eventInfo = parseCommandResult(scoId, result.getResponse());

            // Cache only a valid event; otherwise the event info is empty
            if (eventInfo.getName() != null) {
                // Later calls with the same server, session and sco-id get this object from the
                // cache until it expires, without a server round trip.
                eventCache.addEvent(cacheKey, eventInfo);
            } else {
                // A nameless result is never cached, so every later call for the same key asks the
                // server again.
                FetchEventInfo.log.error("got a null eventInfo from connect");
                // The status is decided by the reply's code pair. Code "no-access" with subcode
                // "cancelled" gives "cancelled", and "no-access" with "denied" gives
                // "access-denied". Any other pair keeps whatever status was parsed, which is null
                // when the reply had none. Calling equals on the literal keeps null codes from
                // throwing.
                if ("no-access".equals(result.getStatusCode()) && "cancelled".equals(result.getStatusSubCode())) {
                    eventInfo.setEventStatus("cancelled");
                } else if ("no-access".equals(result.getStatusCode()) && "denied".equals(result.getStatusSubCode())) {
                    eventInfo.setEventStatus("access-denied");
                }
            }
        }



        // Callers read the result under the single key "event-info", whether it came from the
        // cache or the server.
        Map<String, Object> responseMap = new HashMap<String, Object>();

        responseMap.put("event-info", eventInfo);

        return responseMap;
    }


    /**
     * Reads every field independently from eventElement. An absent element leaves its default:
     * null for text and enum fields, false for flags, and 0 for the two counts. JDOM's getValue
     * returns the element's full text content, including the text of any child elements, and it is
     * not trimmed.
     */
    private EventInfoImpl parseCommandResult(String scoId, Element eventElement)
            throws ConnectServiceException {

        try {

            // lang and timeZone come from the preferences attributes, not from event-info
            // children.
            String beginDate = null, endDate = null, modifiedDate = null, loginURL = null, name = null,
                    regLoginURL = null, urlPath = null, lang = null, timeZone = null;
            String description = null, briefEventInfo = null;
            EventInfoImpl.EventType eventType = null;

            String domainName = null;
            String accountId = null;
            String eventBannerLarge = null;
            String eventBannerLargeAltText = null;
            String eventBannerSmall = null;
            String eventBannerSmallAltText = null;
            String eventLogo = null;
            String eventLogoAltText = null;
            String speakerImage = null;
            String speakerImageAltText = null;
            String speakerName = null;
            String speakerBriefOverview = null;
            String speakerDetailedOverview = null;
            boolean isPasswordBypass = false;
            boolean isSocialEnabled = false;
            EventImpl.EventCategory eventCategory = null;
            // Declared as a boxed Boolean but starts at false and is only ever assigned the result
            // of a comparison, so it is never null here.
            Boolean requireApproval = false;
            EventInfoImpl.RegistrationType registrationType = null;
            boolean isRegistrationLimitEnabled = false;
            int registrationLimit = 0;
            int numberRegisteredUsers = 0;
            String eventStatus = null;
            boolean loginIsEmail = false;
            String scTrackingScoNameSignature = null;
            String eventGuestPolicy = null;


            // selectSingleNode returns the first match, so any later duplicate elements are
            // ignored. The cast holds because every path ends in an element name.
            Element dtBeginElement = (Element) DT_BEGIN_XPATH.selectSingleNode(eventElement);

            if (dtBeginElement != null) {
                beginDate = dtBeginElement.getValue();
            }

            Element dtEndElement = (Element) DT_END_XPATH.selectSingleNode(eventElement);

            if (dtEndElement != null) {
                endDate = dtEndElement.getValue();
            }

            Element dtModifiedElement = (Element) DT_MODIFIED_XPATH.selectSingleNode(eventElement);

            if (dtModifiedElement != null) {
                modifiedDate = dtModifiedElement.getValue();
            }

            Element loginURLElement = (Element) LOGIN_URL_XPATH.selectSingleNode(eventElement);

            if (loginURLElement != null) {
                loginURL = loginURLElement.getValue();
            }

            Element nameElement = (Element) NAME_XPATH.selectSingleNode(eventElement);

            if (nameElement != null) {
                name = nameElement.getValue();
            }

            Element regLoginURLElement = (Element) REG_LOGIN_URL_XPATH.selectSingleNode(eventElement);
            
            if (regLoginURLElement != null) {
                regLoginURL = regLoginURLElement.getValue();
            }
            
            Element urlPathElement = (Element) URL_XPATH.selectSingleNode(eventElement);

            if (urlPathElement != null) {
                urlPath = urlPathElement.getValue();
            }

            Element prefsElement = (Element) PREFS_XPATH.selectSingleNode(eventElement);

            // getAttributeValue returns null for an attribute that is absent, so a preferences
            // element without lang or time-zone-id leaves that field null.
            if (prefsElement != null) {
                lang = prefsElement.getAttributeValue("lang");

                timeZone = prefsElement.getAttributeValue("time-zone-id");
            }

            Element descElement = (Element) DESC_XPATH.selectSingleNode(eventElement);

            if (descElement != null) {
                description = descElement.getValue();
            }

            Element briefEventInfoElement = (Element) BRIEF_INFO_XPATH.selectSingleNode(eventElement);

            if (briefEventInfoElement != null) {
                briefEventInfo = briefEventInfoElement.getValue();
            }

            Element domainNameElement = (Element) DOMAIN_NAME_XPATH.selectSingleNode(eventElement);

            if (domainNameElement != null) {
                domainName = domainNameElement.getValue();
            }

            Element accountIdElement = (Element) ACCOUNT_ID_XPATH.selectSingleNode(eventElement);

            if (accountIdElement != null) {
                accountId = accountIdElement.getValue();
            }

            Element eventBannerLargeElement = (Element) EVENT_BANNER_LARGE_XPATH.selectSingleNode(eventElement);

            if (eventBannerLargeElement != null) {
                eventBannerLarge = eventBannerLargeElement.getValue();
            }

            Element eventBannerLargeAltTextElement = (Element) EVENT_BANNER_LARGE_ALT_TEXT_XPATH.selectSingleNode(eventElement);

            if (eventBannerLargeAltTextElement != null) {
                eventBannerLargeAltText = eventBannerLargeAltTextElement.getValue();
            }

            Element eventBannerSmallElement = (Element) EVENT_BANNER_SMALL_XPATH.selectSingleNode(eventElement);

            if (eventBannerSmallElement != null) {
                eventBannerSmall = eventBannerSmallElement.getValue();
            }

            Element eventBannerSmallAltTextElement = (Element) EVENT_BANNER_SMALL_ALT_TEXT_XPATH.selectSingleNode(eventElement);

            if (eventBannerSmallAltTextElement != null) {
                eventBannerSmallAltText = eventBannerSmallAltTextElement.getValue();
            }

            Element eventLogoElement = (Element) EVENT_LOGO_XPATH.selectSingleNode(eventElement);

            if (eventLogoElement != null) {
                eventLogo = eventLogoElement.getValue();
            }

            Element eventLogoAltTextElement = (Element) EVENT_LOGO_ALT_TEXT_XPATH.selectSingleNode(eventElement);

            if (eventLogoAltTextElement != null) {
                eventLogoAltText = eventLogoAltTextElement.getValue();
            }

            Element speakerImageElement = (Element) SPEAKER_IMAGE_XPATH.selectSingleNode(eventElement);

            if (speakerImageElement != null) {
                speakerImage = speakerImageElement.getValue();
            }

            Element speakerImageAltTextElement = (Element) SPEAKER_IMAGE_ALT_TEXT_XPATH.selectSingleNode(eventElement);

            if (speakerImageAltTextElement != null) {
                speakerImageAltText = speakerImageAltTextElement.getValue();
            }

            Element speakerNameElement = (Element) SPEAKER_NAME_XPATH.selectSingleNode(eventElement);

            if (speakerNameElement != null) {
                speakerName = speakerNameElement.getValue();
            }

            Element speakerBriefOverviewElement = (Element) SPEAKER_BRIEF_OVERVIEW_XPATH.selectSingleNode(eventElement);

            if (speakerBriefOverviewElement != null) {
                speakerBriefOverview = speakerBriefOverviewElement.getValue();
            }

            Element speakerDetailedOverviewElement = (Element) SPEAKER_DETAILED_OVERVIEW_XPATH.selectSingleNode(eventElement);

            if (speakerDetailedOverviewElement != null) {
                speakerDetailedOverview = speakerDetailedOverviewElement.getValue();
            }

            Element passwordBypassElement = (Element) PASSWORD_BYPASS_EVENT_XPATH.selectSingleNode(eventElement);

            if (passwordBypassElement != null) {
                // Only the exact text "true" gives true. For example, "True", "1" or " true" all
                // give false, because the value is compared as is, without trimming or ignoring
                // case.
                isPasswordBypass = passwordBypassElement.getValue().equals("true") ? true : false;
            }

            Element isSocialEnabledElement = (Element) IS_SOCIAL_ENABLED_XPATH.selectSingleNode(eventElement);

            if (isSocialEnabledElement != null) {
                isSocialEnabled = isSocialEnabledElement.getValue().equals("true") ? true : false;
            }

            Element eventCategoryElement = (Element) EVENT_CATEGORY_XPATH.selectSingleNode(eventElement);

            if (eventCategoryElement != null) {
                // The element text goes through the enum's own valueOfCustom; when the element is
                // absent, the category stays null.
                eventCategory = EventImpl.EventCategory.valueOfCustom(eventCategoryElement.getValue());
            }

            Element requireApprovalElement = (Element) REQUIRE_APPROVAL_XPATH.selectSingleNode(eventElement);

            if (requireApprovalElement != null) {
                requireApproval = requireApprovalElement.getValue().equals("true") ? true : false;
            }

            Element registrationTypeElement = (Element) REGISTRATION_TYPE_XPATH.selectSingleNode(eventElement);

            if (registrationTypeElement != null) {
                registrationType = EventInfoImpl.RegistrationType.valueOfCustom(registrationTypeElement.getValue());
            }

            Element isRegistrationLimitEnabledElement = (Element) IS_REGISTRATION_LIMIT_ENABLED_XPATH.selectSingleNode(eventElement);

            if (isRegistrationLimitEnabledElement != null) {
                isRegistrationLimitEnabled = isRegistrationLimitEnabledElement.getValue().equals("true") ? true : false;
            }

            Element registrationLimitElement = (Element) REGISTRATION_LIMIT_XPATH.selectSingleNode(eventElement);

            if (registrationLimitElement != null) {
                // Integer.parseInt throws NumberFormatException for empty, padded or non-numeric
                // text, such as "" or "10 ". That exception is not a JDOMException, so the catch
                // below does not wrap it, and it leaves execute unchanged.
                registrationLimit = Integer.parseInt(registrationLimitElement.getValue());
            }

            Element numberRegisteredUsersElement = (Element) NUMBER_REGISTERED_USERS_XPATH.selectSingleNode(eventElement);

            if (numberRegisteredUsersElement != null) {
                // Parsed under the same rules as the registration limit, so one bad number fails
                // the whole call and nothing is cached.
                numberRegisteredUsers = Integer.parseInt(numberRegisteredUsersElement.getValue());
            }

            Element eventStatusElement = (Element) EVENT_STATUS_XPATH.selectSingleNode(eventElement);

            if (eventStatusElement != null) {
                eventStatus = eventStatusElement.getValue();
            }

            Element eventTypeElement = (Element) EVENT_TYPE.selectSingleNode(eventElement);

            if (eventTypeElement != null) {
                // The event type is mapped through its enum's valueOfCustom and stays null when
                // the reply has no type element.
                eventType = EventInfoImpl.EventType.valueOfCustom(eventTypeElement.getValue());
            }

            Element loginIsEmailElement = (Element) LOGIN_IS_EMAIL.selectSingleNode(eventElement);

            if (loginIsEmailElement != null) {
                // Same exact-"true" rule as the other flags.
                loginIsEmail = loginIsEmailElement.getValue().equals("true") ? true : false;
            }

            Element scTrackingScoNameSignatureElement = (Element) SC_TRACKING_SCO_NAME_SIGNATURE.selectSingleNode(eventElement);

            if (scTrackingScoNameSignatureElement != null) {
                scTrackingScoNameSignature = scTrackingScoNameSignatureElement.getValue();
            }

            Element eventGuestPolicyElement = (Element) EVENT_GUEST_POLICY.selectSingleNode(eventElement);
            // Taken as raw text, with no mapping to an enum.
            if (eventGuestPolicyElement != null) {
                eventGuestPolicy = eventGuestPolicyElement.getValue();
            }

            // The 40 arguments are positional, and many of them are Strings, so a swapped pair
            // would still compile and silently misplace data. The 8th and 20th arguments are
            // passed as null, and scoId comes from the caller rather than from the reply.
            return new EventInfoImpl(scoId, name, description, urlPath, beginDate, endDate,
                    modifiedDate, null, eventLogo, eventLogoAltText, briefEventInfo, lang, timeZone, domainName, accountId, eventBannerLarge, eventBannerLargeAltText,
                    eventBannerSmall, eventBannerSmallAltText, null, loginURL, regLoginURL, speakerImage, speakerImageAltText, speakerName, speakerBriefOverview, speakerDetailedOverview, 
                    eventCategory, requireApproval, registrationType, isPasswordBypass, isSocialEnabled, isRegistrationLimitEnabled, 
                    registrationLimit, numberRegisteredUsers, eventStatus, eventType, loginIsEmail, scTrackingScoNameSignature, eventGuestPolicy);
        } catch (JDOMException e) {
            // An XPath evaluation failure is wrapped with the same failure code and message as a
            // compile failure in the constructor.
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR, "Exception while instantiating event", e);
        }
    }
}
