/*
 * Fetches an event's registration details and turns them into a sorted list of form fields. The
 * constructor compiles every XPath once. execute copies sco-id, login, password, preview and
 * idp-auth into an event-registration-details request, posts it, and returns the status codes with
 * the raw APIResult. On "ok", parseFields builds a hidden session field when the response has a
 * session element, one field per event field with its choice options attached by interaction ID,
 * and one field per user field, then sorts them all together. On "invalid", execute instead
 * reports the subcode, a suspension value or no-access details.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.info.EventField;
import com.adobe.connect.core.info.MultipleChoiceOption;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.APIUtil;
import com.adobe.connect.core.util.ConnectUtil;
import com.adobe.connect.core.util.ContentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Action class for fetching event registration fields
 *
 */
public class FetchEventFields implements Action {

    private final XPath ASSET_ID_XPATH;
    private final XPath ASSET_RESP_XPATH;
    private final XPath DESC_XPATH;
    private final XPath DISP_SEQ_XPATH;
    private final XPath EVENT_FIELDS_XPATH;
    private final XPath INTERACT_ID_XPATH;
    private final XPath INTERACT_TYPE_XPATH;
    private final XPath INPUT_DATA_TYPE_XPATH;
    private final XPath INTERACT_VALUE_XPATH;
    private final XPath NAME_XPATH;
    private final XPath REQUIRED_XPATH;
    private final XPath DEFAULT_VALUE_XPATH;
    /**
     * SESSION_ID_XPATH compiles the same "./session" expression as SESSION_XPATH, but it is
     * applied to the session element found by SESSION_XPATH rather than to the root.
     */
    private final XPath SESSION_ID_XPATH;
    private final XPath SESSION_XPATH;
    private final XPath SRC_INTERACT_ID_XPATH;
    private final XPath USER_FIELDS_INTYPE_XPATH;
    private final XPath USER_FIELDS_INPUT_TYPE_XPATH;
    private final XPath USER_FIELDS_ISREQ_XPATH;
    private final XPath USER_FIELDS_NAME_XPATH;
    private final XPath USER_FIELDS_SEQ_XPATH;
    private final XPath USER_FIELDS_XPATH;
    private final XPath USER_FIELDS_VALUE_XPATH;

    public FetchEventFields() throws ConnectServiceException {

        try {
            // All paths are compiled together, so one bad expression fails construction with an
            // INTERNAL_ERROR.
            EVENT_FIELDS_XPATH = XPath.newInstance("./event-fields/field");
            ASSET_ID_XPATH = XPath.newInstance("@asset-id");
            DESC_XPATH = XPath.newInstance("./description");
            DISP_SEQ_XPATH = XPath.newInstance("@display-seq");
            INTERACT_ID_XPATH = XPath.newInstance("@interaction-id");
            INTERACT_TYPE_XPATH = XPath.newInstance("@interaction-type");
            INPUT_DATA_TYPE_XPATH = XPath.newInstance("@input-data-type");
            REQUIRED_XPATH = XPath.newInstance("@is-required");
            DEFAULT_VALUE_XPATH = XPath.newInstance("./default-value");
            // NAME_XPATH and USER_FIELDS_NAME_XPATH are the same expression, as are
            // INTERACT_VALUE_XPATH and USER_FIELDS_VALUE_XPATH, both "./response".
            NAME_XPATH = XPath.newInstance("./name");
            SRC_INTERACT_ID_XPATH = XPath.newInstance("@source-interaction-id");
            ASSET_RESP_XPATH = XPath.newInstance("./asset-responses/response");
            INTERACT_VALUE_XPATH = XPath.newInstance("./response");
            USER_FIELDS_XPATH = XPath.newInstance("./user-fields/field");
            USER_FIELDS_SEQ_XPATH = XPath.newInstance("./display-seq");
            USER_FIELDS_NAME_XPATH = XPath.newInstance("./name");
            USER_FIELDS_INTYPE_XPATH = XPath.newInstance("./interaction-type");
            USER_FIELDS_INPUT_TYPE_XPATH = XPath.newInstance("./input-data-type");
            USER_FIELDS_ISREQ_XPATH = XPath.newInstance("./is-required");
            SESSION_XPATH = XPath.newInstance("./session");
            SESSION_ID_XPATH = XPath.newInstance("./session");
            USER_FIELDS_VALUE_XPATH = XPath.newInstance("./response");
        } catch (JDOMException e) {
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR, "Exception while instantiating event registration field", e);
        }

    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> execute(Map<String, Object> params) 
    		throws ConnectServiceException, APIException {

        Map<String, String[]> commandParams = new HashMap<String, String[]>();
        
        // The session ID, if present, binds the API session; otherwise only the server URL is
        // used.
        String connectServerUrl = (String) params.get("connect-server-url");
        String connectSessionId = (String) params.get("connect-session-id");

        APISession connectAPISession = null;
        if (connectSessionId != null) {
        	connectAPISession = APIUtil.createAPISession(connectSessionId, connectServerUrl);
        } else {
        	connectAPISession = APIUtil.createAPISession(connectServerUrl);
        }

        /**
         * Retrieve basic params for the command other than filters, custom response fields
         */
        Object scoIdObject = params.get("sco-id");

        // The sco-id may arrive either as a single String or as a String array
        if (scoIdObject instanceof String) {
            // When sco-id is absent, the else branch runs and stores null under sco-id.
            commandParams.put("sco-id", new String[]{(String) params.get("sco-id")});
        } else {
            commandParams.put("sco-id", (String[]) params.get("sco-id"));
        }

        // Only the first login value is sent, and the key is left out entirely when the parameter
        // is absent.
        String login = ((String[]) params.get("login")) != null ? ((String[]) params.get("login"))[0] : null;

        if (login != null) {
            commandParams.put("login", new String[]{login});
        }

        // The password follows the same rule: first value only, omitted when absent.
        String password = ((String[]) params.get("password")) != null ? ((String[]) params.get("password"))[0] : null;

        if (password != null) {
            commandParams.put("password", new String[]{password});
        }

        // preview and idp-auth arrive as Boolean objects and are sent as the strings "true" or
        // "false" only when present.
        Boolean preview = (Boolean) params.get("preview");

        if (preview != null) {
            commandParams.put("preview", new String[]{preview.toString()});
        }

        Boolean idpAuth = (Boolean) params.get("idp-auth");

        if (idpAuth != null) {
            commandParams.put("idp-auth", new String[]{idpAuth.toString()});
        }

        APIRequest command = new APIRequest(APIName.EVENT_REGISTRATION_DETAILS, null, commandParams);
        // The command is posted without a separate user session ID.
        APIResult result = connectAPISession.apiPost(command);
        /**
         * Parse the APIResult into a response map
         */
        Map<String, Object> responseMap = new HashMap<String, Object>();

        responseMap.put("code", result.getStatusCode());
        responseMap.put("subcode", result.getStatusSubCode());
        // The whole APIResult is returned under "responseLogin", alongside the parsed values.
        responseMap.put("responseLogin", result);

        String statusCode = result.getStatusCode();
        
        // The status is matched case-sensitively here. Any status other than "ok" or "invalid"
        // returns only code, subcode and responseLogin.
        if ("ok".equals(statusCode)) {

            responseMap.put("event-registration-details", parseFields(result));

        } else if ("invalid".equals(statusCode)) {

            Element response = result.getResponse();
            Element statusElement = response.getChild("status");

            // The subcode attribute from the status element replaces the one copied from the
            // result above.
            statusCode = statusElement.getAttributeValue("code");
            String subcode = statusElement.getAttributeValue("subcode");
            responseMap.put("subcode", subcode);

            // For user-suspended, the first content node of the status element is cast to an
            // Element, and its value attribute is returned as suspend-value.
            if ("user-suspended".equals(subcode) && statusElement.getContent().get(0) != null) {

                Element value = (Element) statusElement.getContent().get(0);
                responseMap.put("suspend-value", value.getAttributeValue("value"));

            }

            // This check runs after the suspension check, so a no-access child overrides any
            // earlier subcode with "no-access".
            if ("invalid".equals(statusCode) && null != statusElement.getChild("no-access")) {

                responseMap.put("subcode", "no-access");

                Element noAccessElement = statusElement.getChild("no-access");
                responseMap.put("account-id", noAccessElement.getAttributeValue("account-id"));
                responseMap.put("user-id", noAccessElement.getAttributeValue("user-id"));

            }

        }


        return responseMap;
    }

    /**
     * Parses the APIResult into a list of event fields: the session field,
     * the event fields (with multiple-choice options matched up by
     * interaction ID) and the user fields.
     */
    private List<EventField> parseFields(APIResult result) 
    		throws ConnectServiceException {

        // Choice options are collected separately first, because they are matched to fields only
        // after every option has been read.
        List<EventField> eventFields = new ArrayList<EventField>();
        List<MultipleChoiceOption> choiceOptions = new ArrayList<MultipleChoiceOption>();

        String assetId, description, displaySeq, interactionId;
        String interactionType, inputDataType, isRequired, defaultValue;
        String name, srcInteractionId, value, sessionId;

        // These locals are reused across all three loops, and each loop reassigns the values it
        // passes on.
        assetId = null;
        description = null;
        displaySeq = null;
        interactionId = null;
        interactionType = null;
        inputDataType = null;
        isRequired = null;
        defaultValue = null;
        name = null;
        srcInteractionId = null;
        value = null;
        sessionId = null;

        try {

            /**
             * Parse the session element first
             */
            List<Object> sessionElements = SESSION_XPATH.selectNodes(result.getResponse());

            // The hidden session field prefers the session cookie from the result and falls back
            // to the text read from the session element only when there is no cookie.
            if (sessionElements != null && !sessionElements.isEmpty()) {

            	sessionId = ContentUtils.getCookie(result);
            	if(null == sessionId) {
            		
            		Element sessionElement = (Element) sessionElements.get(0);
            		sessionId = ConnectUtil.parseField(SESSION_ID_XPATH, sessionElement);
            		
            	}
                // Arguments follow EventField's order: asset ID, description, display-seq,
                // interaction ID, interaction type, input type, required, name, source ID,
                // default, value. The session field uses display-seq "0", type HIDDEN, name
                // "session" and the session ID as its value.
                EventField eventField = new EventField(null,
                    null,
                    "0",
                    null,
                    EventField.FieldTypes.HIDDEN.toString(),
                    null,
                    null,
                    "session",
                    null,
                    null,
                    sessionId);


                eventFields.add(eventField);

            }

            /**
             * Parse the multiple choice options
             */
            List<Object> choiceOptionList = ASSET_RESP_XPATH.selectNodes(result.getResponse());

            Element choiceOptionElement = null;
            MultipleChoiceOption choiceOption = null;

            // Each asset response becomes an option holding its description text plus its
            // interaction-id and display-seq attributes.
            for (Object object : choiceOptionList) {
                choiceOptionElement = (Element) object;

                interactionId = ConnectUtil.parseAttribute(INTERACT_ID_XPATH, choiceOptionElement);
                displaySeq = ConnectUtil.parseAttribute(DISP_SEQ_XPATH, choiceOptionElement);
                description = ConnectUtil.parseField(DESC_XPATH, choiceOptionElement);

                choiceOption = new MultipleChoiceOption(description, displaySeq, interactionId);

                choiceOptions.add(choiceOption);
            }

            // Options are sorted before they are attached, so each choice field receives them in
            // the order MultipleChoiceOption's compareTo defines.
            Collections.sort(choiceOptions);

            /**
             * Parse the list of fields
             */
            List<Object> fieldList = EVENT_FIELDS_XPATH.selectNodes(result.getResponse());

            Element fieldElement = null;
            EventField eventField = null;

            // Event fields are read mostly from attributes; only description, default value, name
            // and response come from child elements.
            for (Object object : fieldList) {

                fieldElement = (Element) object;

                assetId = ConnectUtil.parseAttribute(ASSET_ID_XPATH, fieldElement);
                description = ConnectUtil.parseField(DESC_XPATH, fieldElement);
                displaySeq = ConnectUtil.parseAttribute(DISP_SEQ_XPATH, fieldElement);
                interactionId = ConnectUtil.parseAttribute(INTERACT_ID_XPATH, fieldElement);
                interactionType = ConnectUtil.parseAttribute(INTERACT_TYPE_XPATH, fieldElement);
                inputDataType = ConnectUtil.parseAttribute(INPUT_DATA_TYPE_XPATH, fieldElement);
                isRequired = ConnectUtil.parseAttribute(REQUIRED_XPATH, fieldElement);
                defaultValue = ConnectUtil.parseField(DEFAULT_VALUE_XPATH, fieldElement);
                name = ConnectUtil.parseField(NAME_XPATH, fieldElement);
                srcInteractionId = ConnectUtil.parseAttribute(SRC_INTERACT_ID_XPATH, fieldElement);
                value = ConnectUtil.parseField(INTERACT_VALUE_XPATH, fieldElement);


                eventField = new EventField(assetId,
                    description,
                    displaySeq,
                    interactionId,
                    interactionType,
                    inputDataType,
                    isRequired,
                    name,
                    srcInteractionId,
                    defaultValue,
                    value);

                eventFields.add(eventField);


                // Only fields whose interaction type is the CHOICE string get options. Each gets
                // every option with an equal interaction ID, so a field with ID "7" collects all
                // options whose interaction-id is "7".
                if (EventField.FieldTypes.CHOICE.toString().equals(interactionType)) {

                    for (MultipleChoiceOption option : choiceOptions) {

                        if (option.getInteractionId().equals(interactionId)) {
                            eventField.addChoiceOption(option);
                        }

                    }

                }

            }

            /**
             * Parse the user fields
             */
            fieldList = USER_FIELDS_XPATH.selectNodes(result.getResponse());

            // User fields are read from child elements instead of attributes and have no asset ID,
            // source interaction ID or default value.
            fieldElement = null;
            eventField = null;

            for (Object object : fieldList) {

                fieldElement = (Element) object;

                description = ConnectUtil.parseField(DESC_XPATH, fieldElement);
                displaySeq = ConnectUtil.parseField(USER_FIELDS_SEQ_XPATH, fieldElement);
                interactionType = ConnectUtil.parseField(USER_FIELDS_INTYPE_XPATH, fieldElement);
                inputDataType = ConnectUtil.parseField(USER_FIELDS_INPUT_TYPE_XPATH, fieldElement);
                isRequired = ConnectUtil.parseField(USER_FIELDS_ISREQ_XPATH, fieldElement);
                name = ConnectUtil.parseField(USER_FIELDS_NAME_XPATH, fieldElement);
                value = ConnectUtil.parseField(USER_FIELDS_VALUE_XPATH, fieldElement);

                // The user field's name is passed as both its interaction ID and its name.
                eventField = new EventField(null,
                    description,
                    displaySeq,
                    name,
                    interactionType,
                    inputDataType,
                    isRequired,
                    name,
                    null,
                    null,
                    value);

                eventFields.add(eventField);

            }


            // One sort merges the session, event and user fields into EventField's natural order.
            Collections.sort(eventFields);

            return eventFields;

        } catch (JDOMException e) {
            // An XPath evaluation failure in any of the loops is wrapped as an INTERNAL_ERROR
            // ConnectServiceException.
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR, "Exception while iterating through event field list", e);
        }

    }

}
