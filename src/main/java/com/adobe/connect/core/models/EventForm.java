package com.adobe.connect.core.models;

import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.core.common.Constants;
import com.adobe.connect.core.info.EventField;
import com.adobe.connect.core.info.EventSocialInfo;
import com.adobe.connect.core.info.IDPSocialProfile;
import com.adobe.connect.core.info.IDPSocialProvider;
import com.adobe.connect.core.info.MultipleChoiceOption;
import com.adobe.connect.core.info.OmnitureAcountInfo;
import com.adobe.connect.core.info.PasswordRules;
import com.adobe.connect.core.models.impl.AbstractConnectComponentImpl;
import com.adobe.connect.core.models.impl.EventImpl;
import com.adobe.connect.core.models.impl.EventInfoImpl;
import com.adobe.connect.core.models.impl.EventLoginField;
import com.adobe.connect.core.models.impl.FormField;
import com.adobe.connect.core.models.impl.SocialIDPLink;
import com.adobe.connect.core.servlets.LoginAvailability;
import com.adobe.connect.core.servlets.RegistrationAvailability;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.util.ConnectUtil;
import com.adobe.connect.core.util.ContentUtils;
import com.adobe.connect.core.util.ICSWriter;
import com.adobe.connect.core.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.PostConstruct;
import javax.jcr.Node;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.models.annotations.Default;
import org.apache.sling.models.annotations.Model;
import org.apache.sling.models.annotations.injectorspecific.InjectionStrategy;
import org.apache.sling.models.annotations.injectorspecific.SlingObject;
import org.apache.sling.models.annotations.injectorspecific.ValueMapValue;
import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It is used as a Sling Model for EventForm model. It handles Sign up and sign in
 * functionality of the event. It handles single sign up from social accounts such as
 * google, Facebook etc. It handles log in functionality of the events for the
 * already signed up users.
 *
 */
@Model(adaptables = {Resource.class, SlingHttpServletRequest.class })
public class EventForm extends AbstractConnectComponentImpl {

    /** Represents the resource type. */
    @ValueMapValue(name = "sling:resourceType", injectionStrategy = InjectionStrategy.OPTIONAL)
    @Default(values = "No resourceType")
    protected String resourceType;

    private static final Logger logger = LoggerFactory.getLogger(EventForm.class);

    /**
     * Represents the Adobe Connect Information.
     */
    private Node connectInfo;

    /**
     * Represents the Event Information.
     */
    private EventInfoImpl eventInfo;

    // This is set by isShowErrorMessage or isLoginErrorMessage. Starting as "" keeps the getter
    // from ever returning null.
    private String errorMsg = "";

    /**
     * Represents the error message after Form-Submission.
     */
    private String errorFormMsg = "";

    /**
     * Registration Availability status for the current event.
     */
    private RegistrationAvailability registrationAvailability = null;

    /**
     * Session Id of the Adobe Connect session for current event which is currently signed up.
     */
    private String connectSessionId;

    // This is filled by showRegistrationInfoMessage and is empty until that runs.
    private String regInfoMsg = "";

    /**
     * Id of the Adobe Connect Events.
     */
    private String eventId;

    // This is taken from the request attribute when present, otherwise fetched for eventId. It
    // stays null when there is no event.
    private List<EventField> eventFieldList;

    /**
     * Form Field List for the current event.
     */
    private Map<String, FormField> formFields = new LinkedHashMap<String, FormField>();

    /** Represents the Hidden fields container HTML string. */
    private String hiddenRegForms = "";

    /** Represents the content of the Calendar File. */    
    private String calenderString = "";

    /** Constant representing the login workflow. */
    private static final String LOGIN_WORKFLOW = "login-workflow";

    /**
     * Denotes whether the current workflow is for registration form or not.
     */
    private boolean isRegFormWorkflow;

    /**
     * Represents the Event Login Field.
     */
    private EventLoginField eventLoginField = new EventLoginField();

    /**
     * Represents the error message after Login Form-Submission.
     */
    private String errorLoginString = "";

    /** Constant representing the forgot password workflow. */
    private static final String FORGOT_WORKFLOW = "forgot-workflow";

    /**
     * Denotes whether the current workflow is for Forgot Password Form or not.
     */
    private boolean forgotPasswordFormSuccess = false;

    /**
     * Represents the error message for Forgot User Name/Password form submission.
     */
    private String errorForgotString = "";

    /**
     * Information of the Omniture Account.
     */
    private OmnitureAcountInfo omnitureAccountInfo;

    // This is null until an event is loaded, and only filled when eventInfo is non-null.
    private Map<String, String> samlInfo = null;

    /**
     * Represents the Social Profile of the current user.
     */
    private IDPSocialProfile socialProfile;

    /**
     * Denotes whether the current workflow is for IDP
     * authentication or not.
     */
    private boolean idpAuth;

    /**
     * Denotes that editable fields are present in the
     * Event Registration Form or not.
     */
    private boolean hasEditableFields;

    /**
     * Represents Social Identification Provider (social IDP) link List.
     */
    private Map<Integer, SocialIDPLink> socialIDPLinks = new LinkedHashMap<Integer, SocialIDPLink>();

    /**
     * Represents the social IDP source of the current user.
     */
    private String idpSource;

    /**
     * Represents that the Session is Active or not.
     */
    private boolean activeSession;

    /**
     * Represents the response of the servlet.
     */
    @SlingObject
    private SlingHttpServletResponse response;

    /**
     * Initialize method for EventForm Model.
     */
    @Override
    @PostConstruct
    public void initModel() {
        // The inherited initialisation must run first, because the checks below read inherited
        // fields such as request, scoId, zoneId and connectService.
        super.initModel();
        try {

            // Nothing is loaded without a scoId. eventInfo and the other fields stay at their
            // defaults, and getters that dereference eventInfo would then throw.
            if (!this.isPublishServer()) {
                return;
            }

            // The dispatch order matters. The forgot attribute wins over the login attribute,
            // which wins over the login-workflow parameter. The attributes count only when equal
            // to the string "true". Each branch returns, so isRegFormWorkflow stays false for
            // these flows.
            if ("true".equals(request.getAttribute("forgotWorkflow"))) {
                forgotHandlerWorkflow();
                return;
            } else if ("true".equals(request.getAttribute("loginworkflow"))) {
                loginHandlerWorkflow();
                return;
            } else if (request.getParameter(LOGIN_WORKFLOW) != null) {
                initLoginWorkflow();
                return;
            }

            isRegFormWorkflow = true;

            // After a registration form post (getActionURL adds registerform=true), the session id
            // comes from the BREEZESESSION request attribute rather than the cookie.
            if (request.getParameter("registerform") != null) {
                connectSessionId = (String) request.getAttribute("BREEZESESSION");
            } else {
                connectSessionId = ConnectUtil.getConnectSessionFromCookie(request);
            }

            if (connectSessionId == null) {
                connectSessionId = (String) request.getAttribute("connect-session-id");
            }

            // The session is only kept while a connect login is present
            String connectLogin = (String) request.getAttribute("connect-login");
            if (connectLogin == null) {
                connectSessionId = null;
            }

            apiProvider = connectService.getAPIProvider(connectSessionId, zoneId);

            if (scoId == null) {
                return;
            }

            connectInfo = currentNode.getSession().getNode(Constants.CONNECTINFO_NODE_PATH);
            omnitureAccountInfo = apiProvider.getOmnitureAccountInfo(accountId);
            eventInfo = apiProvider.getEvent(scoId);
            // eventId stays null when the API returns no event. Field loading below is then
            // skipped.
            eventId = (eventInfo != null) ? eventInfo.getScoId() : null;

            samlInfo = null;
            if (eventInfo != null) {
                samlInfo = ConnectUtil.getSAMLIDPInformation(connectService.getConnectServerUrl(), null,
                        eventInfo.getAccountId());
            }

            socialProfile = ConnectUtil.getIDPAuthData(request);
            idpAuth = (socialProfile != null);
            request.setAttribute("idpAuth", idpAuth);
            // A field list already placed on the request is used as is, which saves a second API
            // call. The unchecked cast assumes that attribute holds a List<EventField>.
            Object obj = request.getAttribute("event-field-list");
            if (obj != null) {
                eventFieldList = (List<EventField>) obj;
            } else {
                if (eventId != null) {
                    eventFieldList = apiProvider.getEventFields(eventId, false, idpAuth);
                }
            }

            // hasEditableFields becomes true at the first field that is not login, first-name,
            // last-name or session and not a tracking-id interaction. For example, [login,
            // first-name, company] turns it true at company. An empty or null list leaves it
            // false.
            hasEditableFields = false;
            if (eventFieldList != null && !eventFieldList.isEmpty()) {
                EventField eventField = null;
                for (int i = 0; i < eventFieldList.size(); i++) {
                    eventField = eventFieldList.get(i);
                    if (!"login".equals(eventField.getName()) && !"first-name".equals(eventField.getName())
                            && !"last-name".equals(eventField.getName()) && !"session".equals(eventField.getName())
                            && !"tracking-id".equals(eventField.getInteractionType())) {
                        hasEditableFields = true;
                        break;
                    }
                }
            }

            if (idpAuth) {
                connectLogin = socialProfile.getAttribute("email");
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed. The model then renders with whatever fields
            // were set before the exception.
            logger.error("Error initializing EventForm Model. " + e);
        }
    }

    /**
     * Checks whether it is Author or Publish Server.
     * @return boolean {@link Boolean} True - If it is Publish Server else False.
     */
    public boolean isPublishServer() {
        // Publish is inferred only from scoId having been resolved. A null scoId is treated as
        // author.
        if (scoId == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks whether the server is Author instance.
     *
     * @return boolean: {@link Boolean} True - If it is Author Server else False.
     */
    public boolean showDummyData() {
        return !isPublishServer();
    }

    /**
     * Determins the fontSelector property value. If fontSelector is
     * set to inherit, then CSS does not matter, hence returns true.
     * @return Boolean: {@link Boolean}
     */
    public Boolean getIsDisabled() {
        // This returns true while fontSelector is missing or "inherit". The CSS getters then
        // return "".
        return properties.get("fontSelector", "inherit").equals("inherit");
    }

    /**
     * Returns the Body Background CSS properties.
     * @return String: {@link String}
     */
    public String getBodyBackGroundCSS() {
        if (null != getIsDisabled() && !getIsDisabled()) {
            StringBuffer styleBuffer = new StringBuffer("");
            styleBuffer.append("background: ").append(getBackgroundColor()).append(";");
            return styleBuffer.toString();
        }
        return "";
    }

    /**
     * Returns Label Style CSS properties.
     * @return String: {@link String}
     */
    public String getLabelStyleCSS() {
        if (null != getIsDisabled() && !getIsDisabled()) {
            StringBuffer styleBuffer = new StringBuffer("");
            // Values are concatenated raw, with size and unit joined directly. For example,
            // "color: #333;font-family : Arial;font-size : 12px;font-style : italic;".
            styleBuffer.append("color: ").append(getLblFontColor() + ";").append("font-family : ")
                    .append(getLblFontFamily() + ";").append("font-size : ")
                    .append(getLblFontSize() + getLblFontUnit() + ";").append("font-style : ")
                    .append(getLblFontStyle() + ";");
            return styleBuffer.toString();
        }
        return "";
    }

    /**
     * Returns Error Label Style CSS properties.
     * @return String: {@link String}
     */
    public String getErrorStyleCSS() {
        if (null != getIsDisabled() && !getIsDisabled()) {
            StringBuffer styleBuffer = new StringBuffer("");
            // Missing properties give empty values, such as "color: ;".
            styleBuffer.append("color: ").append(properties.get("errFontColor", "") + ";")
                    .append("font-family : ").append(properties.get("errFontFamily", "") + ";")
                    .append("font-size : ")
                    .append(properties.get("errFontSize", "") + properties.get("errFontUnit", "")
                            + ";").append("font-style : ").append(properties.get("errFontStyle", "") + ";");
            return styleBuffer.toString();
        }
        return "";
    }

    /**
     * Gets font color of the label.
     * @return Label font color: {@link String}
     */
    public String getLblFontColor() {
        return properties.get("lblFontColor", "");
    }

    /**
     * Gets font family of the label.
     * @return Label font family: {@link String}
     */
    public String getLblFontFamily() {
        return properties.get("lblFontFamily", "");
    }

    /**
     * Gets font size of the label.
     * @return Label font size: {@link String}
     */
    public String getLblFontSize() {
        return properties.get("lblFontSize", "");
    }

    /**
     * Gets font unit of the label.
     * @return Label font unit: {@link String}
     */
    public String getLblFontUnit() {
        return properties.get("lblFontUnit", "");
    }

    /**
     * Gets font style of the label.
     * @return Label font style: {@link String}
     */
    public String getLblFontStyle() {
        return properties.get("lblFontStyle", "");
    }

    /**
     * Gets font weight of the label.
     * @return Label font weight :{@link String}
     */
    public String getLblFontWeight() {
        return properties.get("lblFontWeight", "");
    }

    /**
     * Gets background color of the body.
     * @return Body background color: {@link String}
     */
    public String getBackgroundColor() {
        // The body background colour is read from the bodyFontColor property.
        return properties.get("bodyFontColor", "");
    }

    /**
     * Checks whether the sign up was successful.
     * @return True - If the sign up succeeded: {@link Boolean}
     */
    public boolean isSuccessRegForm() {
        // Only the presence of the regSuccess attribute matters, whatever its value.
        String regSuccess = (String) request.getAttribute("regSuccess");
        if (regSuccess != null) {
            return true;
        }
        return false;
    }

    /**
     * Call back function for building calender invite file.
     * @return boolean: {@link Boolean} Always True.
     */
    public boolean buildCalender() {
        // This returns true even when building fails. Failures are only logged.
        buildingCalender();
        return true;
    }

    /**
     * Creates the Calendar Invite file.
     */
    public void buildingCalender() {
        try {
            String eventId = (eventInfo != null) ? eventInfo.getScoId() : null;
            String[] eventIds = new String[1];
            eventIds[0] = eventId;
            StringBuilder ownerEmail = new StringBuilder("");

            List<EventImpl> eventList = apiProvider.getEventList(eventIds, accountId, null, null, null, null, null,
                    null, null, false, null, null, -1, -1, false, false);

            // This replaces the inherited properties with the current resource's values.
            // getCalenderLabel reads from them afterwards.
            properties = currentResource.getValueMap();

            String rawMessage = properties.get("text",
                    "Hello {first-name},\n We are pleased to confirm your registration "
                            + "for {event-name}. We look forward to your participation.\n"
                            + "Event:{event-time}\nTime Zone:{time-zone}\n"
                            + "To access the event, please go to the following link at the time of the event and "
                            + "login with your username and password (if required) with which you have registered "
                            + "for this event:\n"
                            + "{event-login-url}\n"
                            + "Thank you,\n{event-creator-name}\n------------------------\n"
                            + "If you've never used Adobe Connect, get a quick overview: "
                            + "<a href=\"http://www.adobe.com/products/adobeconnect.html\">"
                            + "http://www.adobe.com/products/adobeconnect.html\n"
                            + "Adobe, the Adobe logo, Acrobat and Adobe Connect are either registered trademarks or "
                            + "trademarks of Adobe Systems Incorporated in the United States and/or other countries.");

            String resolvedMsg = "";
            // Text without "{" has no placeholders. The API call and tag stripping are skipped,
            // and any markup in it is kept as is.
            if (rawMessage.indexOf("{") == -1) {

                resolvedMsg = rawMessage;

            } else {
                
                // This reassigns the model field, not a local. Any later call on this model, such
                // as getErrorAfterFormSubmit or the disabling of name fields, sees the value taken
                // here. This value is not cleared when connect-login is absent.
                connectSessionId = (String) request.getAttribute("BREEZESESSION");
                if (connectSessionId == null) {
                    connectSessionId = (String) request.getAttribute("connect-session-id");
                }

                // ownerEmail starts empty and is read by the ICS writer below. This call is the
                // only place shown that can fill it, so a message with no placeholders leaves the
                // owner email empty.
                resolvedMsg = apiProvider.getEventResolvedMsg(eventId, rawMessage, connectSessionId, ownerEmail);

                // The order matters. Closing tags become line breaks first, then every remaining
                // tag is dropped, then &nbsp; becomes a space. The non-greedy .*? matches each tag
                // on its own, so "<p>Hi</p><p>Bye</p>" becomes "Hi\nBye\n". Removing tags first
                // would lose the line breaks.
                resolvedMsg = resolvedMsg.replaceAll("\\</.*?>", "\n");
                resolvedMsg = resolvedMsg.replaceAll("\\<.*?>", "");
                resolvedMsg = resolvedMsg.replaceAll("&nbsp;", " ");

            }

            TimeZone timeZone = ConnectUtil.getTimeZone(request);

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ICSWriter icsWriter = new ICSWriter();

            buf = icsWriter.write(eventList, timeZone, ownerEmail.toString(), resolvedMsg);

            // The result is appended, not assigned. Calling buildCalender twice on one model
            // yields two concatenated calendars in calenderString.
            calenderString += buf.toString();

        } catch (Exception e) {
            logger.error("Error initializing EventCalender Model. " + e);
        }
    }


    /**
     * Gets the Calender String/Invite Message.
     * @return Calender Message/String: {@link String}
     */
    public String getCalenderString() {
        return calenderString;
    }

    /**
     * Gets the Calender File Label.
     * @return Label for Calender File: {@link String}
     */
    public String getCalenderLabel() {
        return properties.get("label", "Download Calendar Invite");
    }

    /**
     * Show Error Message through JSP.
     * @return : {@link Boolean} True - It displays the Error message else False.
     */
    public boolean isShowErrorMessage() {

        // A successful registration shows no error and skips every eventInfo lookup below.
        if (isSuccessRegForm()) {
            return false;
        }
        // From here on eventInfo must be non-null. A null name is read as an unpublished event.
        if (eventInfo.getName() == null) {
            errorMsg = i18n.get("eventNotPublished");
            return true;
        } else if (eventInfo.isRegistrationLimitEnabled()
                && (eventInfo.getNumberRegisteredUsers() >= eventInfo.getRegistrationLimit())) {
            errorMsg = properties.get("regLimitLblField",
            "Registration limit reached. Unable to register new users.").toString();
            return true;
        } else {
            // This is the only place registrationAvailability is set, and only when the name and
            // limit checks pass. getRegButtonLabel reads it, so its label depends on
            // isShowErrorMessage having run first. Otherwise the field stays null.
            registrationAvailability = ConnectUtil.eventRegistrationAvailability(eventInfo);
            if (RegistrationAvailability.TOO_LATE.equals(registrationAvailability)) {
                errorMsg = i18n.get("tooLateRegistration");
                return true;
            } else if (RegistrationAvailability.NOT_STARTED.equals(registrationAvailability)) {
                // The begin date is localized with the event's language, not the visitor's.
                Calendar beginDateCal = ConnectUtil.parseDate(eventInfo.getBeginDate());
                errorMsg = i18n.get("tooEarlyRegistration")
                        + ConnectUtil.getLocalizedCalendarString(beginDateCal, ConnectUtil.getLocale(eventInfo
                                .getLang()));
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the Error Message After Application Form Submission.
     * @return True - If an error message after form submission is set: {@link Boolean}
     */
    public boolean getErrorAfterFormSubmit() {
        // The redirect logic runs only when event-register-api equals "true", ignoring case.
        String eventRegisterAPI = (String) request.getAttribute("event-register-api");
        if (eventRegisterAPI != null && eventRegisterAPI.equalsIgnoreCase("true")) {

            try {
                RegistrationAvailability currentRegistrationAvailibity = ConnectUtil
                        .eventRegistrationAvailability(eventInfo);
                if (RegistrationAvailability.CAN_JOIN.equals(currentRegistrationAvailibity)) {
                    // A logged-in user is sent straight to the event URL once joining is possible,
                    // before the response code is looked at.
                    if (null != connectSessionId) {
                        String entryUrl = eventInfo.getDomainName() + eventInfo.getUrlPath();
                        // sendRedirect commits the response. Returning false keeps the template
                        // from rendering an error message as well.
                        response.sendRedirect(entryUrl);
                        return false;
                    }
                    String code = (String) request.getAttribute("code");
                    String alreadyRegisteredLogin = (String) request.getAttribute("reasonfield");

                    if ("ok".equals(code)
                            || "already-registered-login".equals(alreadyRegisteredLogin)) {

                        // idpSource is assigned only in initLoginWorkflow, so on the plain
                        // registration path reached through initModel this branch is skipped.
                        if (idpSource != null) {
                            String idpLoginUrl = eventInfo.getDomainName() + eventInfo.getUrlPath()
                                    + "event/login.html?idp-auth=true&" + "idp-action=login-user&idp-provider="
                                    + idpSource + "&idp-source=" + idpSource + "&event-id=" + eventInfo.getScoId();
                            response.sendRedirect(idpLoginUrl);
                            return false;
                        } else {
                            if ("ok".equals(code)) {
                                // Send the registered user to the event entry URL
                                String breezeSession = (String) request.getAttribute("BREEZESESSION");
                                String entryUrl = eventInfo.getDomainName() + eventInfo.getUrlPath()
                                        + "?session=" + breezeSession;
                                response.sendRedirect(entryUrl);
                                return false;
                            } else if ("already-registered-login".equals(alreadyRegisteredLogin)) {
                                // Send an already registered user to the event login page
                                String loginURI = getCurrentPageLink() + "&login-workflow=true&ondemand=true";
                                response.sendRedirect(loginURI);
                                return false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failed redirect is only logged. The method then carries on to work out an
                // error message from the same request attributes.
                logger.error("Error in redirecting the link # " + e.getMessage());
            }
        }

        if (isSuccessRegForm()) {
            return false;
        }

        String responseCode = (String) request.getAttribute("code");
        String responseSubcode = (String) request.getAttribute("subcode");

        String min = (String) request.getAttribute("min");
        String max = (String) request.getAttribute("max");


        // No message is set unless both code and subcode attributes are present.
        if (responseCode != null && responseSubcode != null) {
            // The && operators bind tighter than ||, so this reads as (no-access and cancelled) or
            // event status "cancelled". The event status alone is enough to show the cancelled
            // message, whatever code the server sent.
            if ("no-access".equals(responseCode)
                    && "cancelled".equals(responseSubcode)
                    || "cancelled".equals(eventInfo.getEventStatus())) {
                errorFormMsg = i18n.get("errMsgEventCancelled");
                return true;
            } else if (eventInfo.isRegistrationLimitEnabled()
                    && (eventInfo.getNumberRegisteredUsers() >= eventInfo.getRegistrationLimit())
                    || "no-access".equals(responseCode)
                    && "limit-reached".equals(responseSubcode)) {
                errorFormMsg = properties.get("regLimitLblField",
                        "Registration limit reached. Unable to register new users.").toString();
                return true;
            } else {
                if (responseCode != null) {
                    if ("no-data".equals(responseCode)) {
                        errorFormMsg = i18n.get("eventRegistrationNodata");
                        return true;
                    } else if (!"invalid".equals(responseCode)) {
                        if ("no-access".equals(responseCode)) {
                            errorFormMsg = i18n.get("eventRegistrationNoAccess");
                            if ("no-login".equals(responseSubcode)) {
                                errorFormMsg += i18n.get("eventRegistrationUnpublished");
                                return true;
                            } else if ("sco-expired".equals(responseSubcode)) {
                                errorFormMsg += i18n.get("eventRegistrationEnded");
                                return true;
                            } else {
                                errorFormMsg += MessageFormat.format(i18n.get("unknownErrorCode"), responseSubcode);
                                return true;
                            }
                        } else {
                            if ("duplicate".equals(responseSubcode)) {
                                errorFormMsg = i18n.get("eventRegistrationDuplicate");
                                return true;
                            } else if ("missing".equals(responseSubcode)) {

                                errorFormMsg = i18n.get("eventRegistrationMissing");

                                return true;
                            } else if ("range".equals(responseSubcode)) {
                                // min and max are request attributes taken as strings. If either
                                // is absent, MessageFormat renders it as the text "null".
                                errorFormMsg = MessageFormat.format(i18n.get("eventRegistrationPasswordLength"), min,
                                        max);

                                return true;
                            } else if ("password-requires-special-characters"
                                    .equals(responseSubcode)) {
                                errorFormMsg = i18n.get("eventRegistrationPasswordChar");

                                return true;
                            } else if ("password-requires-special-chars"
                                    .equals(responseSubcode)) {
                                errorFormMsg = MessageFormat.format(i18n.get("eventRegistrationPasswordSpecialChar"),
                                        min);
                                return true;

                            } else if ("password-requires-capital-letter".equals(responseSubcode)) {
                                errorFormMsg = i18n.get("eventRegistrationPasswordCapitalLetter");

                                return true;
                            } else if ("password-requires-digit".equals(responseSubcode)) {
                                errorFormMsg = i18n.get("eventRegistrationPasswordNumber");
                                return true;
                            } else if ("password-not-in-email".equals(responseSubcode)) {
                                errorFormMsg = i18n.get("eventRegistrationPasswordNotInEmail");
                                return true;
                            } else {
                                errorFormMsg = MessageFormat.format(i18n.get("unknownErrorCode"), responseSubcode);
                                return true;
                            }
                        }
                    } else {
                        String hint = "";
                        String reasonField = (String) request.getAttribute("reasonfield");
                        if ("not-allowed".equals(responseSubcode)
                                && "already-registered".equals(reasonField)) {
                            errorFormMsg = i18n.get("errMsgAlreadyRegistered");
                            return true;
                        } else if ("missing".equals(responseSubcode)) {
                            errorFormMsg = i18n.get("eventRegistrationMissing");
                            return true;
                        } else if ("range".equals(responseSubcode)) {
                            hint += MessageFormat.format(i18n.get("eventRegistrationPasswordLength"), min, max);
                            errorFormMsg = hint;

                            return true;
                        } else if ("password-requires-special-characters".equals(responseSubcode)) {

                            hint = i18n.get("eventRegistrationPasswordChar");
                            errorFormMsg = hint;

                            return true;
                        }else if ("password-requires-special-chars".equals(responseSubcode)) {
                            errorFormMsg = MessageFormat.format(i18n.get("eventRegistrationPasswordSpecialChar"), min);
                            return true;

                        } else if ("password-requires-capital-letter".equals(responseSubcode)) {
                            hint = i18n.get("eventRegistrationPasswordCapitalLetter");
                            errorFormMsg = hint;

                            return true;
                        } else if ("password-requires-digit".equals(responseSubcode)) {
                            hint = i18n.get("eventRegistrationPasswordNumber");
                            errorFormMsg = hint;
                            return true;
                        } else if ("format".equals(responseSubcode)) {
                            // The reasonfield attribute names the field whose format was rejected,
                            // and it is inserted into the message.
                            errorFormMsg = MessageFormat.format(i18n.get("invalidInput"),
                                    request.getAttribute("reasonfield"));
                            return true;
                        } else if ("no-access".equals(responseSubcode)) {
                            errorFormMsg = MessageFormat.format(i18n.get("errMsgChangePasswordRequestPending"),
                                    request.getAttribute("changePasswordReqUrl"));
                            return true;
                        } else if ("password-not-in-email".equals(responseSubcode)) {
                            errorFormMsg = i18n.get("eventRegistrationPasswordNotInEmail");
                            return true;
                        } else if (responseSubcode == null) {
                            errorFormMsg = i18n.get("eventRegistrationLoginFailure");
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Gets Error message for form submit.
     * @return Form submit error message : {@link String}
     */
    public String getFormErrorMessage() {
        return errorFormMsg;
    }

    /**
     * Gets form error message.
     * @return Error Message
     */
    public String getErrorMessage() {
        return errorMsg;
    }

    /**
     * Show the informational message on sign-up form.
     * @return Information regarding event and UI of the Sign up form: {@link Boolean}
     * @throws Exception : {@link Exception}
     */
    public boolean showRegistrationInfoMessage() throws Exception {

        if (isSuccessRegForm()) {
            return false;
        }

        // A logged-in user sees a "logged in as" message with a logout link back to this page. The
        // method returns before any social message.
        if (connectSessionId != null) {
            String redirectToResource = this.currentPage.getPath() + ".html?sco-id=" + eventId;

            String connectLogin = (String) request.getAttribute("connect-login");
            String logOutLink = ConnectUtil.getLogoutLink(this.request, this.request, redirectToResource,
                    connectService.getConnectServerUrl(), i18n);
            regInfoMsg = MessageFormat.format(i18n.get("loggedInAsUser"), connectLogin, logOutLink);
            return true;
        } else {

            // Without a session, the "click here" login message is shown unless the event has
            // password bypass with a guest policy. Only then are the social messages below
            // reached.
            boolean hideClickHereMessage = eventInfo.isPasswordBypass()
                    && "guest".equals(eventInfo.getEventGuestPolicy());
            if (hideClickHereMessage || connectSessionId != null) {
            } else {
                regInfoMsg = i18n.get("newEventRegistrationLoginLink");
                return true;
            }
        }

        if (idpAuth) {
            if (hasEditableFields) {
                regInfoMsg = i18n.get("eventCompleteYourRegistrationMessage");
            } else {
                // The link offers other options by removing idp-data from the current request URL.
                regInfoMsg = MessageFormat.format(i18n.get("otherRegistrationOptionsLabel"), ConnectUtil
                        .removeQueryParameter(request, "idp-data", socialProfile.getIdpData()));
            }
        }
        return true;
    }

    /**
     * Gets the informational message for sign up form.
     * @return Event information message: {@link String}
     */
    public String getRegMessage() {
        return regInfoMsg;
    }

    /** Gets Form Action URL.
     * @return Form Action URL: {@link String}
     */
    public String getActionURL() {
        return "/content/adobeconnect/connect-action?sco-id=" + eventId + "&registerform=true";
    }

    /**
     * Gets Login Form Action URL.
     * @return Login Form Action URL: {@link String}
     */
    public String getLoginActionURL() {
        return "/content/adobeconnect/connect-action?sco-id=" + eventId;
    }

    /**
     * Gets Hidden Field for Login Form.
     * @param eventField : {@link EventField}
     * @return Hidden Field for Login Form: {@link String}
     */
    public String getHiddenLoginField(EventField eventField) {
        // The hidden login is emitted only for the "session" field. The posted parameter wins over
        // the connect-login attribute. With neither present, String.valueOf yields the text
        // "null", which is then escaped.
        if ("session".equals(eventField.getName())) {
            String loginValue = (request.getParameter("login") != null) ? request.getParameter("login")
                    : (String) request.getAttribute("connect-login");
            return "<input name='login' type='hidden' value=\"" + ConnectUtil.escapeHtml(String.valueOf(loginValue))
                    + "\"/>";
        }
        return "";
    }

    /**
     * Gets Hidden Field for Password.
     * @param eventField : {{@link EventField}
     * @return Hidden Field for Password: {@link String}
     */
    public String getHiddenPasswordField(EventField eventField) {
        // The password is re-emitted only when it was posted, and it is HTML-escaped for the
        // attribute value.
        if ("session".equals(eventField.getName()) && request.getParameter("password") != null) {
            String passwordValue = request.getParameter("password");
            return "<input name='password' type='hidden' value=\"" + ConnectUtil.escapeHtml(passwordValue) + "\"/>";
        }
        return "";
    }

    /** Gets registration form. */
    public void getRegForm() {

        // getFormFields calls this each time. formFields is keyed by interaction id, so repeated
        // calls overwrite entries. hiddenRegForms is appended to instead, so a second call repeats
        // every hidden login and password input.
        if (eventFieldList != null && !eventFieldList.isEmpty()) {
            EventField eventField = null;
            for (int i = 0; i < eventFieldList.size(); i++) {
                eventField = eventFieldList.get(i);
                request.setAttribute("eventField", eventField);
                // A required field that the social profile already supplies is rendered from the
                // profile. The idpAuth check runs first, so socialProfile is non-null when it is
                // dereferenced.
                boolean isHidden = ("true".equals(eventField.getIsRequired())) && idpAuth
                        && socialProfile.containsAttribute(eventField.getName());
                if (isHidden) {
                    getHTMLFormField("socialprofile.jsp", eventField);
                } else {
                    getHTMLFormField(eventField.getHtml(), eventField);
                }
                hiddenRegForms += getHiddenLoginField(eventField);
                hiddenRegForms += getHiddenPasswordField(eventField);
            }
        }
    }

    /**
     * Gets Hidden Registration forms.
     * @return : {@link String}
     */
    public String getHiddenRegForms() {
        return hiddenRegForms;
    }

    private void getHTMLFormField(String formField, EventField eventField) {

        // The html name chooses the builder. Unknown names add no field, and a null name makes the
        // string switch throw NullPointerException.
        switch (formField) {

        case ("textfield.jsp"):
            getTextFieldHTML(eventField);
            break;

        case ("textblockfield.jsp"):
            getTextBlockFieldHTML(eventField);
            break;

        case ("checkboxfield.jsp"):
            getCheckBoxFieldHTML(eventField);
            break;

        case ("yesnofield.jsp"):
            getRadioGroupHTML(eventField);
            break;

        case ("trackingfield.jsp"):
            getTrackFieldHTML(eventField);
            break;

        case ("hiddenfield.jsp"):
            getHiddenFieldHTML(eventField);
            break;

        case ("multiplechoicefield.jsp"):
            getSelectField(eventField);
            break;

        case ("socialprofile.jsp"):
            getSocialField(eventField);
            break;
        default:
            break;
        }
    }

    private void getSelectField(EventField eventField) {
        FormField formField = new FormField(eventField, "multiplechoicefield");

        String labelValue = ConnectUtil.escapeHtml(eventField.getDescription());

        if (("true").equals(eventField.getIsRequired())) {
            labelValue += "*";
        }
        formField.setLabel(labelValue);

        String value = null;
        value = request.getParameter(eventField.getInteractionId());

        if (value == null) {
            value = (eventField.getValue() != null) ? eventField.getValue() : "";
        }

        // Options are stored under keys 1 to n in the order given by the event field.
        int counter = 1;
        for (MultipleChoiceOption option : eventField.getChoiceOptions()) {

            option.setTitle(ConnectUtil.escapeHtml(option.getDescription()));

            option.setValue(ConnectUtil.escapeHtml(option.getDescription()));

            // Preselection compares the escaped description with the raw submitted value. For
            // example, a description "A & B" matches only the value "A &amp; B", which is what
            // this option's escaped value posts back.
            if (ConnectUtil.escapeHtml(option.getDescription()).equals(value)) {
                option.setInputAttributeMap("selected", "true");
            }

            // The description is cut to at most 31 characters before escaping, so no entity is
            // split. A 40-character description keeps characters 0 to 30.
            option.setDesc(ConnectUtil.escapeHtml(option.getDescription().substring(0, (option.getDescription()
                    .length() < 31) ? option.getDescription().length() : 31)));

            formField.setSelectOptionsFields(counter, option);

            counter++;
        }

        // Keys are interaction ids. A later field with the same id replaces the earlier one, and
        // LinkedHashMap keeps the first position.
        formFields.put(formField.getInteractionID(), formField);
    }

    private void getHiddenFieldHTML(EventField eventField) {
        FormField formField = new FormField(eventField, "hiddenfield");
        formFields.put(formField.getInteractionID(), formField);
    }

    private void getTrackFieldHTML(EventField eventField) {
        FormField formField = new FormField(eventField, "trackingfield");
        formFields.put(formField.getInteractionID(), formField);
    }

    private void getRadioGroupHTML(EventField eventField) {
        FormField formField = new FormField(eventField, "yesnofield");

        String labelValue = ConnectUtil.escapeHtml(eventField.getDescription());

        if (("true").equals(eventField.getIsRequired())) {
            labelValue += "*";
        }

        formField.setLabel(labelValue);

        String value = null;
        value = request.getParameter(eventField.getInteractionId());

        if (value == null) {
            value = (eventField.getValue() != null) ? eventField.getValue() : "";
        }

        // "true" sets checked and "false" sets the negated checked attribute. Any other value,
        // including "", sets neither.
        if (value.equals("true")) {
            formField.setInputAttributeMap("checked", "true");
        }
        if (value.equals("false")) {
            formField.setNegateInputAttributeMap("checked", "true");
        }

        formFields.put(formField.getInteractionID(), formField);

    }

    private void getCheckBoxFieldHTML(EventField eventField) {
        FormField formField = new FormField(eventField, "checkboxfield");

        String value = null;
        value = request.getParameter(eventField.getInteractionId());

        if (value == null) {
            value = (eventField.getValue() != null) ? eventField.getValue() : "";
        }

        boolean isChecked = false;
        // An empty value (no parameter and no stored value) falls back to the field default, which
        // must then be non-null. Any non-empty value other than "true" leaves the box unchecked
        // even when the default is true.
        if (value.equals("")) {
            if (eventField.getDefaultValue().equals("true")) {
                isChecked = true;
            }
        } else if (value.equals("true")) {
            isChecked = true;
        }

        if (isChecked) {
            formField.setInputAttributeMap("checked", "true");
        }

        String labelValue = ConnectUtil.escapeHtml(eventField.getDescription());

        if (("true").equals(eventField.getIsRequired())) {
            labelValue += "*";
        }

        formField.setLabel(labelValue);

        formFields.put(formField.getInteractionID(), formField);
    }

    private void getTextBlockFieldHTML(EventField eventField) {
        FormField formField = new FormField(eventField, "textblockfield");
        String labelValue = ConnectUtil.escapeHtml(eventField.getDescription());
        formField.setLabel(labelValue);
        formFields.put(formField.getInteractionID(), formField);
    }

    private void getSocialField(EventField eventField) {
        FormField formField = new FormField(eventField, "socialprofile");
        formField.setSocialProfileName(socialProfile.getAttribute(eventField.getName()));

        formFields.put(formField.getInteractionID(), formField);
    }

    private void getTextFieldHTML(EventField eventField) {

        FormField formField = new FormField(eventField, "textfield");
        String value = request.getParameter(eventField.getInteractionId());

        if (value == null) {
            value = (eventField.getValue() != null) ? eventField.getValue() : "";
        }

        PasswordRules passwordRules = null;

        // Password rules are fetched only for the field named "password". A
        // ConnectServiceException is swallowed, which leaves passwordRules null, so no hint is
        // shown.
        if ("password".equals(eventField.getName())) {
            try {
                passwordRules = apiProvider.getPasswordRules(accountId);
            } catch (ConnectServiceException e) {
            }
        }

        String id = eventField.getInteractionId();
        String onfocusStr = "";
        String isRequired = eventField.getIsRequired();
        String validationType = "'" + eventField.getInputDataType()
                + "'";

        String type = "text";

        String labelValue = ConnectUtil.escapeHtml(eventField.getDescription());

        // Both the password masking and the asterisk are inside this check. A field whose required
        // flag is null or empty is rendered as a plain text input, keeping its value.
        if (eventField.getIsRequired() != null && !(eventField.getIsRequired()).equals("")) {

            if ("password-interaction".equals(eventField.getInputDataType())) {
                type = "password";
                // The value is cleared so a submitted password is never written back into the
                // page.
                value = "";
                onfocusStr = "onfocus=\"this.select()\"";

            }

            if ((eventField.getIsRequired()).equals("true")) {
                labelValue = labelValue + "*";
            }
        }

        formField.setValue(ConnectUtil.escapeHtml(value));

        formField.setLabel(labelValue);

        boolean isDisabled = false;
        boolean isReadonly = false;

        // While a Connect session exists, the name and login fields are disabled. Ids are compared
        // ignoring case.
        if ((eventField.getInteractionId().equalsIgnoreCase("first-name")
                || eventField.getInteractionId().equalsIgnoreCase("last-name") || eventField
                    .getInteractionId().equalsIgnoreCase("login"))
                && null != connectSessionId) {
            isDisabled = true;
        }

        String passwordHint = "";

        formField.setTitle(ConnectUtil.escapeHtml(eventField.getDescription()));

        formField.setType(type);

        formField.setReadonly(isReadonly);

        if (isReadonly) {
            formField.setInputAttributeMap("readonly", "readonly");
        }

        formField.setDisabled(isDisabled);

        if (isDisabled) {
            formField.setInputAttributeMap("disabled", "disabled");
        }

        formField.setRequired(("true".equals(isRequired) ? true : false));

        if ("true".equals(isRequired)) {
            formField.setInputAttributeMap("aria-required", "true");
            formField.setInputAttributeMap("required", "true");
        }

        boolean isHintDiv = false;

        if (passwordRules != null) {
            isHintDiv = true;
            String requirement = null;

            // The hint is HTML joined with <br>. For example, with rules min 8, max 32, a special
            // character and a digit, the result is the length line, then "<br>" and the
            // special-character line, then "<br>" and the digit line.
            passwordHint += MessageFormat.format(i18n.get("eventRegistrationPasswordLength"),
                    passwordRules.getMinLength(), passwordRules.getMaxLength());

            requirement = passwordRules.getSpecialChar();
            if (requirement != null) {
                passwordHint += "<br>" + MessageFormat.format(i18n.get("eventRegistrationPasswordSpecialChar"),
                        requirement);
            }
            requirement = passwordRules.getRequiresSpecialCharacters();
            if ("yes".equals(requirement)) {
                passwordHint += "<br>" + i18n.get("eventRegistrationPasswordChar");
            }

            requirement = passwordRules.getRequiresCapitalLetter();
            if ("yes".equals(requirement)) {
                passwordHint += "<br>" + i18n.get("eventRegistrationPasswordCapitalLetter");
            }

            requirement = passwordRules.getRequiresDigit();
            if ("yes".equals(requirement)) {
                passwordHint += "<br>" + i18n.get("eventRegistrationPasswordNumber");
            }
        }

        if (isHintDiv) {
            formField.setHintDiv(true);
        }

        formField.setPasswordHint(passwordHint);

        formFields.put(formField.getInteractionID(), formField);
    }

    /**
     * Gets all form fields for the Sign up form.
     * @return All Form Fields for Sign Up form: {@link List}
     */
    public List<FormField> getFormFields() {
        // The form is rebuilt on every call. The caller gets a copy in insertion order.
        getRegForm();
        return new ArrayList<FormField>(formFields.values());
    }

    /**
     * Gets submit button label.
     * @return Button Label for Sign Up form: {@link String}
     */
    public String getRegButtonLabel() {
        // The SUBMIT state, or a missing event, gives the generic submit label. A null
        // availability (isShowErrorMessage not run) falls through to view or register.
        if (!RegistrationAvailability.SUBMIT.equals(registrationAvailability) && eventId != null) {
            if (eventInfo.getEventCategory().equals(EventImpl.EventCategory.ONDEMAND)) {
                return i18n.get("viewBtnLbl");
            } else if (RegistrationAvailability.CAN_JOIN.equals(registrationAvailability)) {
                return i18n.get("joinBtnLbl");
            } else {
                return i18n.get("registerNow");
            }
        }
        return i18n.get("submitButtonLabel");
    }

    /**
     * Gets Event ID of the Adobe Connect Event.
     * @return Event Id: {@link String}
     */
    public String getEventId() {
        return eventId;
    }

    /**
     * Gets the language of the event.
     * @return Language Preference: {@link String}
     */
    public String getLanguagePreference() {
        return eventInfo.getLang();
    }

    /**
     * Gets the zone ID.
     * @return Zone ID: {@link String}
     */
    public String getZoneID() {
        return zoneId;
    }

    /**
     * Gets the current URI from which request has been fired.
     * @return Current URI: {@link String}
     */
    public String getRequestURI() {
        // Success targets from parameters are honoured only as local paths. Otherwise the current
        // URI is used with "/jcr:content" appended and the query kept.
        String regFormSuccess = request.getParameter("reg-form-success");
        if (regFormSuccess != null && isLocalPath(regFormSuccess)) {
            return regFormSuccess;
        }
        String loginFormSuccess = request.getParameter("login-form-success");
        if (loginFormSuccess != null && isLocalPath(loginFormSuccess)) {
            return loginFormSuccess;
        }
        String params = request.getQueryString();
        String uri = request.getRequestURI() + "/jcr:content";
        if (params == null) {
            return uri;
        } else {
            return uri + "?" + params;
        }
    }

    /**
     * Gets custom Success Message to be displayed after a successful registration.
     * @return Custom Success Message: {@link String}
     */
    public String getSuccessReg() {
        return properties.get("customMessageField", "Thank you for your registration request."
                + " Your information has been submitted to the event host. "
                + "Please check your inbox for more details about this event.");
    }

    /**
     * Denotes whether the current workflow is for Registration Form or not.
     * @return {@link Boolean}
     */
    public boolean isRegFormWorkflow() {
        return isRegFormWorkflow;
    }

    private void initLoginWorkflow() {
        try {

            connectSessionId = ConnectUtil.getConnectSessionFromCookie(request);

            if (connectSessionId == null) {
                connectSessionId = (String) request.getAttribute("connect-session-id");
            }

            // The session is only kept while a connect login is present
            String connectLogin = (String) request.getAttribute("connect-login");
            if (connectLogin == null) {
                connectSessionId = null;
            }

            apiProvider = connectService.getAPIProvider(connectSessionId, zoneId);

            // This local shadows the inherited scoId, and the event is loaded from the sco-id
            // request parameter.
            String scoId = request.getParameter("sco-id");
            if (scoId == null) {
                return;
            }

            connectInfo = session.getNode(Constants.CONNECTINFO_NODE_PATH);
            eventInfo = apiProvider.getEvent(scoId);

            if (eventInfo != null) {
                samlInfo = ConnectUtil.getSAMLIDPInformation(connectService.getConnectServerUrl(), null,
                        eventInfo.getAccountId());

            }

            connectLogin = null;
            if (connectSessionId != null) {
                connectLogin = (String) request.getAttribute("connect-login");
            }

            // A session counts as active only when both the session id and the connect-login
            // attribute are present.
            activeSession = (connectLogin != null) && (connectSessionId != null);

            String loginParam = request.getParameter("login");
            String isUserParam = request.getParameter("is-user");
            boolean isUser = (("true").equals(isUserParam));
            // Automated login needs password bypass on the event and a non-empty login parameter.
            // It is then cancelled in two cases: with no active session when is-user=true (the
            // user must give a password), and with an active session whose login differs from the
            // parameter.
            boolean isAutomatedLogin = (eventInfo != null) && eventInfo.isPasswordBypass() && (loginParam != null)
                    && (!loginParam.isEmpty());

            if (isAutomatedLogin && (!activeSession) && isUser) {
                isAutomatedLogin = false;
            }

            if (isAutomatedLogin && activeSession && (!loginParam.equals(connectLogin))) {
                isAutomatedLogin = false;
            }

            idpSource = null;
            socialProfile = null;

            // Social login data is read only when not logging in automatically. Otherwise
            // idpSource and socialProfile stay null for the rest of the request.
            if (!isAutomatedLogin) {
                idpSource = request.getParameter("idp-source");
                socialProfile = ConnectUtil.getIDPAuthData(request);
            }

            eventId = (eventInfo != null) ? eventInfo.getScoId() : null;

            eventLoginField.setActiveSession(activeSession);

        } catch (Exception e) {
            logger.error("Error in init Event Login workflow." + e);
        }
    }

    /**
     * Gets login Error Message.
     * @return login error message: {@link Boolean}
     */
    public boolean isLoginErrorMessage() {

        // eventInfo must be set. Its status must be non-null, because equals is called on it.
        if (eventInfo.getName() == null) {
            errorMsg = i18n.get("eventNotPublished");
            return true;
        } else if (eventInfo.getEventStatus().equals("cancelled")) {
            errorMsg = i18n.get("errMsgEventCancelled");
            return true;
        } else {

            LoginAvailability loginAvailability = ConnectUtil.eventLoginAvailability(eventInfo);
            Calendar beginDateCal = ConnectUtil.parseDate(eventInfo.getBeginDate());
            String beginDate = ConnectUtil.getLocalizedCalendarString(beginDateCal, new Locale(eventInfo.getLang()));
            String idpAuth = request.getParameter("idp-auth");

            if (LoginAvailability.TOO_LATE == loginAvailability) {
                errorMsg = i18n.get("tooLateRegistration");
                return true;
            } else if (idpAuth != null && idpAuth.equals("true") && connectSessionId != null) {
                errorMsg = "";
                return true;
            } else if (LoginAvailability.NOT_STARTED == loginAvailability) {
                errorMsg = i18n.get("tooEarlyLogin") + " " + beginDate;
                return true;
            } else if (eventInfo.isEnded()) {
                errorMsg = i18n.get("errMsgEventEnded");
                return true;
            }
        }

        String code = (String) request.getAttribute("code");
        // The mock success code also returns true, with errorMsg left unchanged.
        if (code != null && code.equals("successLoginMockForm")) {
            return true;
        }

        return false;
    }

    /**
     * Is login redirection for IDP auth.
     * @return true or false
     */
    public boolean isIDPAuthLoginRedirect() {
        String idpAuth = request.getParameter("idp-auth");
        if (idpAuth != null && idpAuth.equals("true") && connectSessionId != null) {
            return true;
        }
        return false;

    }

    /**
     * Redirect url for login redirection for IDP auth.
     * @return redirect Url
     */
    public String idpAuthUrlRedirect() {
        return eventInfo.getDomainName() + eventInfo.getUrlPath();
    }

    /**
     * Checks whether user session is active or not.
     * @return False : if session is not active, else True
     */
    public boolean isActiveSession() {
        // Building the logout or registration link is a side effect of this check.
        getLogoutLink();
        return eventLoginField.isActiveSession();
    }

    /**
     * Builds the localized logout link or registration page link.
     */
    public void getLogoutLink() {

        try {

            // The template path is the parent of the current page. For example,
            // "/content/site/events/page" gives "/content/site/events".
            String templatePath = currentPage.getPath().substring(0, currentPage.getPath().lastIndexOf("/"));

            String connectLogin = null;
            if (connectSessionId != null) {
                connectLogin = (String) request.getAttribute("connect-login");
            }

            if (connectLogin != null) {

                // A logged-in user gets a logout link back to the landing page in login workflow,
                // with idp-source kept. An anonymous user gets a link to the landing page with
                // preview forced to "false".
                String logPageUrl = ContentUtils.buildEventPagePath("landing", eventInfo, templatePath, session,
                        request.getParameter("campaign-id"), request.getParameter("preview"), currentPage);

                logPageUrl = TextUtils.appendToUrl(logPageUrl, LOGIN_WORKFLOW, "true");
                if (idpSource != null) {
                    logPageUrl = logPageUrl + "&idp-source=" + idpSource;
                }
                String logoutLink = ConnectUtil.getLogoutLink(request, request, logPageUrl, serverUrl, i18n);
                String localizedLogoutLink = MessageFormat.format(i18n.get("loggedInAsUserLoginPage"), connectLogin,
                        logoutLink);
                eventLoginField.setLocalizedLogoutLink(localizedLogoutLink);
            } else {

                String regPageUrl = ContentUtils.buildEventPagePath("landing", eventInfo, templatePath, session,
                        request.getParameter("campaign-id"), "false", currentPage);
                String localizedRegPageUrl = MessageFormat.format(i18n.get("eventLoginHeader"), regPageUrl);
                eventLoginField.setLocalizedRegPageUrl(localizedRegPageUrl);
            }

        } catch (Exception e) {
            logger.error("Error in getting logout link", e);
        }
    }

    /**
     * Gets the logout link message with link.
     * @return {@link String}
     */
    public String getLoginLogoutLink() {
        return eventLoginField.getLocalizedLogoutLink();
    }

    /**
     * Gets join Session label.
     * @return Join Session label: {@link String}
     */
    public String getJoinSessionLabel() {

        if (eventInfo.getEventCategory().equals(EventImpl.EventCategory.ONDEMAND)) {
            return i18n.get("viewBtnLbl");
        } else {

            return i18n.get("joinEventBtnLbl");
        }

    }

    /**
     * Gets submit connect link.
     * @return Submit Connect Link: {@link String}
     */
    public String getSubmitConnectLink() {
        return eventInfo.getDomainName() + eventInfo.getUrlPath();
    }

    /**
     * Checks whether Email field is present for Login or not.
     * @return True: {@link Boolean} if password bypass is on or the login is an email
     */
    public boolean isEmailFieldForLogin() {
        return eventInfo.isPasswordBypass() || eventInfo.getLoginIsEmail();
    }

    /**
     * Gets the existing login.
     * @return login: {@link String}
     */
    public String getLoginParam() {
        return request.getParameter("login");
    }

    /** Checks whether the password field is shown in the Login Form.
     * @return boolean {@link Boolean}
     */
    public boolean showPasswordFieldForLoginForm() {
        // The password field shows unless password bypass is on. Even then it shows for
        // is-user=true or an existing user.
        return (! eventInfo.isPasswordBypass()
                || isUserFieldEnabled() || this.showPasswordFieldForExistingUsers());
    }

    /**
     * Gets the Password from the parameter.
     * @return password: {@link String}
     */
    public String getPasswordParam() {
        return (request.getParameter("password") != null) ? request.getParameter("password") : "";
    }

    /** Checks whether User field is present or not in Login Form.
     * @return boolean {@link Boolean} False: If User field is not present.
     */
    public boolean isUserFieldEnabled() {

        String isUserParam = request.getParameter("is-user");
        boolean isUser = (("true").equals(isUserParam));
        return isUser;

    }

    private boolean showPasswordFieldForExistingUsers() {
        if (request.getParameter("errorCode") != null || request.getAttribute("existingUser") != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the login request URI.
     * @return login request URI: {@link String}
     */
    public String getLoginRequestURI() {
        String params = request.getQueryString();
        String uri = request.getRequestURI() + "/jcr:content";

        if (params == null) {
            return uri;
        } else {
            return uri + "?" + params;
        }
    }

    /**
     * Gets the Login Button Label.
     * @return Login Button Label: {@link String}
     */
    public String getLoginButtonLabel() {
        return i18n.get("loginBtnLabel");
    }

    /**
     * Gets login link message.
     * @return login link message: {@link String}
     */
    public String getLoginLinkMessage() {
        return i18n.get("eventLoginLink");
    }

    /**
     * Gets the forgot password link.
     * @return forgot password link: {@link String}
     */
    public String getForgotPasswordLink() {
        return i18n.get("newEventForgotPassword");
    }

    /**
     * Gets Return to Login Button Label.
     * @return Return to Login Button Label: {@link String}
     */
    public String getReturnToLogin() {
        return i18n.get("newReturnToLogin");
    }

    /**
     * Handling Login Workflow.
     */
    public void loginHandlerWorkflow() {


        initLoginWorkflow();

        String code = (String) request.getAttribute("code");
        String subCode = (String) request.getAttribute("subcode");
        // The responseLogin attribute must be present, and code must be non-null, since a string
        // switch on null throws.
        APIResult apiResult = (APIResult) request.getAttribute("responseLogin");
        Element responseElement = apiResult.getResponse();
        Element subResponseElement = responseElement.getChild("status");
        isRegFormWorkflow = false;

        switch (code) {
        case "ok":
            break;
        case "no-data":
            errorLoginString = i18n.get("eventLoginNodata");
            break;
        case "invalid":
            errorLoginString = i18n.get("eventLoginInvalid");
            // The subcode on the status/invalid element takes priority over the subcode request
            // attribute.
            String subCodeInner = subResponseElement.getChild("invalid").getAttributeValue("subcode");
            if (subCodeInner == null) {
                subCodeInner = subCode;
            }

            if (subCodeInner.equals("missing")) {
                String field = subResponseElement.getChild("invalid").getAttributeValue("field");
                errorLoginString = errorLoginString + MessageFormat.format(i18n.get("eventLoginMissing"), field);
            } else if (subCodeInner.equals("not-allowed")) {
                // The "field" attribute carries the reason here. Reasons other than not-registered
                // or denied keep the generic invalid-login message.
                String reason = subResponseElement.getChild("invalid").getAttributeValue("field");
                if (reason.equals("not-registered")) {
                    errorLoginString = i18n.get("errMsgNotRegistered");
                } else if (reason.equals("denied")) {
                    errorLoginString = i18n.get("errMsgRegistrationDenied");
                }

            } else if (subCodeInner.equals("user-suspended")) {
                String suspendValue = subResponseElement.getChild("param").getAttributeValue("value");
                errorLoginString = i18n.get("eventLoginNodata") + " " + suspendValue;

            } else {
                errorLoginString = MessageFormat.format(i18n.get("eventLoginNodata"), subCode);
            }
            break;
        case "successLoginMockForm":
            break;
        case "no-access":
            if (subCode.equals("denied")) {
                errorLoginString = i18n.get("errMsgRegistrationDenied");
            } else if (subCode.equals("sco-expired")) {
                errorLoginString = i18n.get("errMsgEventEnded");
            } else {
                errorLoginString = MessageFormat.format(i18n.get("unknownErrorSubcode"), subCode);
            }
            break;
        default:
            errorLoginString = MessageFormat.format(i18n.get("unknownErrorCode"), subCode);
        }

    }

    /**
     * Gets the login Error message.
     * @return Error login message: {@link String}
     */
    public String getErrorLoginFormString() {

        // Messages derived from the request apply only when loginHandlerWorkflow set no error. The
        // msg parameter is escaped and then used as an i18n key, not shown directly.
        if (errorLoginString.equals("")) {
            if (request.getParameter("msg") != null) {
                return i18n.get(ConnectUtil.escapeHtml(request.getParameter("msg")));
            }
            if (request.getParameter("ondemand") != null) {
                return i18n.get("errMsgAlreadyRegistered");
            }
            if (this.getLoginParam() != null && request.getParameter("errorCode") != null) {
                return MessageFormat.format(i18n.get("eventRegistrationLoginHeaderErrorMessage"),
                        this.getLoginParam());
            }
            if (this.getLoginParam() != null && request.getAttribute("existingUser") != null) {

                if (request.getAttribute("error-code") != null) {

                    String responseCode = (String) request.getAttribute("error-code");
                    String responseSubCode = (String) request.getAttribute("error-subcode");

                    if ("invalid".equals(responseCode)
                            && "no-access".equals(responseSubCode)) {

                        try {
                            String destination = (String) request.getAttribute("destination");
                            // The internal path is cleaned before being encoded into next. For
                            // example, "/content/x/page/jcr:content?sco-id=1&login-workflow=true"
                            // becomes "/content/x/page?sco-id=1".
                            destination = destination.replace("/jcr:content", "");
                            destination = destination.replace("&login-workflow=true", "");
                            // next is an absolute URL built from the request's scheme, host and
                            // port, then URL-encoded as UTF-8 so it fits in one query value.
                            String next = URLEncoder.encode(request.getScheme() + "://" + request.getServerName() + ":"
                                    + request.getServerPort() + destination, "UTF-8");

                            String lang = request.getParameter("set-lang");
                            String changePasswordReqUrl = serverUrl + "/system/login?"
                                    + "set-lang=" + lang + "&"
                                    + "next=" + next;

                            return MessageFormat.format(i18n.get("errMsgChangePasswordRequestPending"),
                                    changePasswordReqUrl);
                        } catch (Exception e) {
                            logger.error("Error in converting redirect url :" + e.getMessage());
                        }
                    }
                }

                // This is the fallback for an existing user when the error pair is not
                // invalid/no-access, or when building the change-password link failed.
                return i18n.get("eventRegistrationLoginFailure");

            }
        }

        return errorLoginString;

    }

    /**
     * Gets the current Page Link.
     * @return : Current Page Link: {@link String}
     */
    public String getCurrentPageLink() {
        String currentPageLinkParam = request.getParameter("currentPageLink");
        // A caller-supplied link is honoured only when it is a local path.
        if (currentPageLinkParam != null && isLocalPath(currentPageLinkParam)) {
            return currentPageLinkParam;
        }

        String params = request.getQueryString();
        String uri = request.getRequestURI();
        if (params == null) {
            return uri;
        } else {
            // With a query string, the link is rebuilt from sco-id and campaign-id only, and other
            // parameters are dropped. For example, "/page.html?sco-id=5&x=1&campaign-id=c" becomes
            // "/page.html?sco-id=5&campaign-id=c".
            String currentPageLink = uri + "?sco-id=" + eventInfo.getScoId();
            if (request.getParameter("campaign-id") != null) {
                currentPageLink = currentPageLink + "&campaign-id=" + request.getParameter("campaign-id");
            }
            return currentPageLink;
        }
    }

    private static boolean isLocalPath(String link) {
        // This accepts only same-host absolute paths. "/events/page" passes, while "//example.com"
        // and "/\example.com" are rejected, because browsers treat those prefixes as a host rather
        // than a path. The argument must be non-null, and callers check for null first.
        return link.startsWith("/") && !link.startsWith("//") && !link.startsWith("/\\");
    }

    /**
     * Indicates whether the Forgot password workflow is active.
     *
     * @return true if the current request is in forgot
     *         workflow. Else, it returns false.
     */
    public boolean isForgetWorkflow() {
        // Any value of the parameter or attribute counts here. initModel, by contrast, requires
        // the attribute to equal "true".
        return request.getParameter(FORGOT_WORKFLOW) != null
                || request.getAttribute("forgotWorkflow") != null;
    }

    /**
     * Indicates the action event path for reset-password Button.
     * @return Reset password action: {@link String}
     */
    public String getForgetAction() {
        return "reset-password";
    }

    /**
     * Handles the Forgot password workflow.
     */
    public void forgotHandlerWorkflow() {

        initLoginWorkflow();

        String code = (String) request.getAttribute("code");
        String subCode = (String) request.getAttribute("subcode");
        APIResult apiResult = (APIResult) request.getAttribute("responseForgot");
        Element responseElement = apiResult.getResponse();
        Element subResponseElement = responseElement.getChild("status");

        // Only "ok" marks success. code must be non-null for the switch.
        switch (code) {
        case "ok":
            forgotPasswordFormSuccess = true;
            break;
        case "invalid":
            errorForgotString = i18n.get("eventLoginNodata");
            String subCodeInner = subResponseElement.getChild("invalid").getAttributeValue("subcode");
            if (subCodeInner.equals("missing")) {
                String field = subResponseElement.getChild("invalid").getAttributeValue("field");
                errorForgotString = errorForgotString + MessageFormat.format(i18n.get("eventLoginMissing"), field);
            } else if (subCodeInner.equals("range")) {
                errorForgotString = errorForgotString + i18n.get("eventRegistrationPasswordRange");
            } else {
                errorForgotString = errorForgotString + MessageFormat.format(i18n.get("unknownErrorSubcode"),
                        subCodeInner);
            }
            break;
        default:
            errorForgotString = MessageFormat.format(i18n.get("unknownErrorCode"), subCode);
            break;
        }

    }

    /**
     * Gets the Reset Password Form Success Message.
     * @return : {@link Boolean}
     */
    public boolean isForgotPasswordFormSuccess() {
        return forgotPasswordFormSuccess;
    }

    /**
     * Gets the Forgot User Name/Password Error message.
     * @return Error message: {@link String}
     */
    public String getErrorForgotString() {
        return errorForgotString;
    }

    /**
     * Returns the login String.
     * @return String login: {@link String}
     */
    public String getResetLoginField() {
        String login = request.getParameter("login");
        if (login == null) {
            return "";
        }
        return login;
    }

    /**
     * Gets the Contact support link.
     * @return {@link String}
     */
    public String getContactSupportLinkTag() {

        String contactSupportLblField = properties.get("contactSupportLblField", "Contact Support");
        return MessageFormat.format(i18n.get("contactSupport"), contactSupportLblField);

    }

    /**
     * Get Contact Support Link Url from the component property contactSupportLinkField.
     * @return URL: {@link String}
     */
    public String getContactSupportLink() {

        return properties.get("contactSupportLinkField", Constants.ADOBE_SUPPORT_LINK);

    }

    /** Indicates whether Omniture Tracking is on or off.
     * @return boolean {@link Boolean}
     */
    public boolean isOmnitureEnable() {
        // The Omniture getters below dereference omnitureAccountInfo without a check, so they
        // belong after this returns true.
        if (omnitureAccountInfo != null && omnitureAccountInfo.getIsInUse()
                && omnitureAccountInfo.getReportSuiteId() != null && eventInfo != null && eventInfo.getName() != null) {
            return true;
        }
        return false;
    }

    /**
     * Gets omniture report suite ID.
     * @return omniture report suite ID: {@link String}
     */
    public String getOmnitureReportSuiteId() {
        return ConnectUtil.escapeJavaScript(omnitureAccountInfo.getReportSuiteId());
    }

    /**
     * Gets omniture visitor name space.
     * @return omniture visitor name space: {@link String}
     */
    public String getOmnitureVisitorNamespace() {
        return ConnectUtil.escapeJavaScript(omnitureAccountInfo.getVisitorNamespace());
    }

    /**
     * Gets omniture tracking server.
     * @return omniture tracking server: {@link String}
     */
    public String getOmnitureTrackingServer() {
        return ConnectUtil.escapeJavaScript(omnitureAccountInfo.getTrackingServer());
    }

    /**
     * Gets Sc tracking sco name signature.
     * @return sc tracking sco name signature: {@link String}
     */
    public String getScoNameSignature() {
        return ConnectUtil.escapeJavaScript(eventInfo.getSCTrackingScoNameSignature());
    }

    /** Returns the Campaign ID.
     * @return campaignId {@link String}
     */
    public String getCampaignId() {
        // This never returns null. A missing campaign gives "".
        if (request.getParameter("campaign-id") != null) {
            return request.getParameter("campaign-id");
        }
        String campaign = "";
        if (this.eventId != null) {
            campaign = request.getParameter("campaign-id");
        }
        return (campaign != null) ? campaign : "";
    }

    /**
     * Checks whether SSO is enabled or not.
     * @return True: {@link Boolean} if an Okta domain is configured, else False
     */
    public boolean isSSOEnabled() {
        // SSO counts as enabled only when the SAML map has an oktaDomain entry. getOktaDomainName
        // and getIDPUrl need a non-null samlInfo.
        if (samlInfo != null) {
            return samlInfo.get("oktaDomain") != null;
        } else {
            return false;
        }
    }

    /**
     * Gets the Okta domain name.
     *
     * @return Domain Name: {@link String}
     */
    public String getOktaDomainName() {
        return samlInfo.get("oktaDomain");
    }

    /**
     * Gets the IDP URL.
     *
     * @return IDP URL: {@link String}
     */
    public String getIDPUrl() {
        return samlInfo.get("idpURL");
    }

    /** Returns if it is Social workflow.
     * @return Social workflow: {@link Boolean}
     */
    public boolean isSocialWorkflow() {
        return idpAuth;
    }

    /** Checks whether user has Social Profile or not.
     * @return false: if does not have profile
     */
    public boolean hasSocialProfile() {
        return socialProfile.containsAttribute("picture");
    }

    /** Gets Social Profile Value.
     * @return profile value: {{@link String}
     */
    public String getSocialProfile() {
        return socialProfile.getAttribute("picture");
    }

    /**
     * Gets social link.
     * @return social link: {@link String}
     */
    public String getSocialLink() {
        String social = socialProfile.getAttribute("idp-source").toLowerCase();
        String socialLink = "https://" + social + ".com";
        return socialLink;
    }

    /** Gets Social Name.
     * @return Social Name: {@link String}
     */
    public String getSocialName() {
        String name = socialProfile.getAttribute("first-name") + " " + socialProfile.getAttribute("last-name");
        return name;
    }

    /**
     * Gets social registration Message.
     * @return social registration message: {@link String}
     */
    public String getSocialRegMessage() {
        String social = socialProfile.getAttribute("idp-source").toLowerCase();
        String socialLink = "https://" + social + ".com";
        // The display name capitalizes the first letter. For example, "google" becomes "Google".
        String socialFriendly = social.substring(0, 1).toUpperCase() + social.substring(1);
        return MessageFormat.format(i18n.get("incorrectIDPUser"), getSocialLink(), socialFriendly, ConnectUtil
                .removeQueryParameter(request, "idp-data", socialProfile.getIdpData()));
    }

    /**
     * Gets IDP source.
     * @return idp source: {@link String}
     */
    public String getIDPSource() {
        return socialProfile.getAttribute("idp-source");
    }

    /**
     * Checks whether a social token is available or not.
     * @return false: if the social token is not available
     */
    public boolean isSocialToken() {
        return (idpAuth && socialProfile.containsAttribute("token"));
    }

    /** Gets Social Token Value.
     * @return Social Token {@link String}
     */
    public String getSocialTokenValue() {
        return socialProfile.getAttribute("token");
    }

    /** Shows the details of the users. User Interface before Login.
     * @return boolean: {@link Boolean}
     */
    public boolean showSocialUI() {
        // The login-workflow parameter switches the target page from registration.html to
        // login.html.
        String param = "registration";
        if (request.getParameter(LOGIN_WORKFLOW) != null) {
            param = "login";
        }
        if (eventInfo != null) {
            // In login, any IDP source, social profile or active session hides the social buttons.
            if (param.equals("login") && (idpSource != null || socialProfile != null || activeSession)) {
                return false;
            }
            try {
                String idpAuthUrl = eventInfo.getDomainName() + eventInfo.getUrlPath() + "event/" + param
                        + ".html?idp-auth=true&idp-action=get-user-profile";
                EventSocialInfo eventSocialInfo = apiProvider.getEventSocialInfo(accountId, eventInfo.getScoId());
                List<IDPSocialProvider> socialProviderList = eventSocialInfo.getSocialProviders();
                // Social buttons need the event flag plus at least one provider. They stay hidden
                // while already IDP-authenticated or logged in.
                boolean isSocialEnabled = ((eventSocialInfo.isEventSocialEnabled()) && (socialProviderList.size() > 0));
                if (!isSocialEnabled || this.idpAuth || connectSessionId != null) {
                    return false;
                } else {
                    int counter = 1;
                    for (IDPSocialProvider socialProvider : socialProviderList) {
                        SocialIDPLink socialIDPLink = new SocialIDPLink(idpAuthUrl, socialProvider);
                        // Links are keyed 1 to n in provider order. Repeated calls overwrite the
                        // same keys.
                        socialIDPLinks.put(counter, socialIDPLink);
                        counter++;
                    }
                    return true;
                }
            } catch (Exception e) {
                // Any failure while fetching social settings simply hides the social UI.
                return false;
            }
        }
        return false;
    }

    /** Gets Social Fields.
     * @return List of social fields : {@link List}
     */
    public List<SocialIDPLink> getSocialFields() {
        return new ArrayList<SocialIDPLink>(socialIDPLinks.values());
    }


    /** Checks whether a social profile is present.
     * @return boolean {@link Boolean}
     */
    public boolean socialWorkflow1() {
        return socialProfile != null;
    }

    /** Gets the IDP login URL.
     * @return idpLoginUrl {@link String}
     */
    public String getIdpLoginUrl() {
        String idpLoginUrl = eventInfo.getDomainName() + eventInfo.getUrlPath()
                + "event/login.html?idp-auth=true&idp-action=login-user&idp-provider="
                + socialProfile.getAttribute("idp-source") + "&event-id=" + eventInfo.getScoId();
        if (idpSource != null && !idpSource.isEmpty()) {
            idpLoginUrl += "&idp-source=" + idpSource;
        }
        return idpLoginUrl;
    }

    /** Checks whether an IDP error is present.
     * @return boolean {@link Boolean}
     */
    public boolean isIdpError() {
        // idp-error is escaped and used as an i18n key. This is true when that key resolves to a
        // non-empty string.
        String idpError = (request.getParameter("idp-error") != null) ? i18n.get(ConnectUtil.escapeHtml(request
                .getParameter("idp-error"))) : "";
        return !idpError.equals("");
    }

    /** Gets the localized IDP error.
     * @return idpError {@link String}
     */
    public String getIDPError() {
        return (request.getParameter("idp-error") != null) ? i18n.get(ConnectUtil.escapeHtml(request
                .getParameter("idp-error"))) : "";
    }

    /**
     * Gets social1 Button Label.
     * @return :{@link String}
     */
    public String getSocial1ButtonLabel() {

        if (eventInfo.getEventCategory().equals(EventImpl.EventCategory.ONDEMAND)) {
            return i18n.get("viewBtnLbl");
        } else {
            return i18n.get("joinEventBtnLbl");
        }

    }

    /**
     * Gets social1 IDP Link.
     * @return :{@link String}
     */
    public String getSocial1IDPLink() {
        String idpLoginUrl = eventInfo.getDomainName() + eventInfo.getUrlPath()
                + "event/login.html?idp-auth=true&idp-action=login-user&idp-provider="
                + socialProfile.getAttribute("idp-source") + "&event-id=" + eventInfo.getScoId();
        if (idpSource != null && !idpSource.isEmpty()) {
            idpLoginUrl += "&idp-source=" + idpSource;
        }
        return idpLoginUrl;
    }


    /**
     * Gets social Workflow 2.
     * @return :{@link Boolean}
     */
    public boolean getSocialWorkflow2() {
        return idpSource != null;
    }


    /**
     * Gets social2 Class Name.
     * @return :{@link String}
     */
    public String social2ClassName() {
        // The source is trimmed and lowercased into a CSS class. For example, " Google " gives
        // "event_sso_link event_sso_link_google".
        String idpSourceCSSFriendly = idpSource.trim().toLowerCase();
        return "event_sso_link event_sso_link_" + idpSourceCSSFriendly;
    }


    /**
     * Gets social2 ID P url.
     * @return :{@link String}
     */
    public String social2idpUrl() {
        String idpAuthUrl = eventInfo.getDomainName() + eventInfo.getUrlPath()
                + "event/login.html?idp-auth=true&idp-action=get-user-profile&idp-provider="
                + idpSource + "&idp-source=" + idpSource;
        return idpAuthUrl;
    }

    /**
     * Gets social2 Footer.
     * @return :{@link String}
     */
    public String social2Footer() {
        return MessageFormat.format(i18n.get("eventIDPLoginFooter"),
                ConnectUtil.removeQueryParameter(request, "idp-source", idpSource));
    }

    /**
     * Gets Login Error Message key.
     * @return :{@link String}
     */
    public String getLoginErrorMsg() {
        if (request.getParameter("msg") != null) {
            return i18n.get(ConnectUtil.escapeHtml(request.getParameter("msg")));
        }
        return "";
    }

    /**
     * Gets Authses Value.
     * @return :{@link String}
     */
    public String getAuthses() {
        String value = (String) request.getAttribute("authsesValue");
        if (value != null) {
            return value;
        }
        return "";
    }

    /**
     * Gets Mock Session Value.
     * @return :{@link String}
     */
    public String getMockSession() {
        String value = (String) request.getAttribute("sessionValue");
        if (value != null) {
            return value;
        }
        return "";
    }

    /**
     * Gets Mock Entry URL value.
     * @return :{@link String}
     */
    public String getMockEntryUrl() {
        String value = (String) request.getAttribute("entryURLValue");
        if (value != null) {
            return value;
        }
        return "";
    }

    /**
     * Gets Login Action URL.
     * @return :{@link String}
     */
    public String getLoginAction() {
        // A login parameter together with errorCode or existingUser routes the form to the
        // registration details action.
        if (this.getLoginParam() != null
                && (request.getParameter("errorCode") != null || request.getAttribute("existingUser") != null)) {
            return "event-registration-details";
        } else {
            return "event-login";
        }
    }

}
