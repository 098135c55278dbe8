/*
 * Builds an event-list request for the Connect XML API from a caller's parameter map, posts it
 * over an API session, and turns the XML reply into EventImpl objects. The constructor compiles
 * every XPath expression once into final fields, and both later steps depend on them. execute
 * normalises each optional parameter into the String[] form the request needs, then hands the
 * reply to parseEvent. parseEvent reads the account element once, then walks each event element
 * and joins it to its tags by sco-id. The returned map holds the parsed list under "event-list"
 * and a pretty-printed copy of the reply under "xml-response".
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIFilter;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.models.Tag;
import com.adobe.connect.core.models.impl.EventImpl;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.APIUtil;
import com.adobe.connect.core.util.ConnectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the events list from connect
 *
 */
public class FetchEventList implements Action {

    protected static final Logger log = LoggerFactory.getLogger(FetchEventList.class);

    /**
     * Compiled XPath expressions, each assigned exactly once in the constructor; those starting
     * with "@" select an attribute and the rest select a child element, relative to whatever node
     * they are evaluated against.
     */
    private final XPath ACCOUNT_XPATH;

    private final XPath BRIEF_INFO_XPATH;

    private final XPath DESC_XPATH;

    private final XPath DOMAIN_NAME_XPATH;

    private final XPath ACCOUNT_ID_XPATH;

    private final XPath DT_BEGIN_XPATH;

    private final XPath DT_END_XPATH;

    private final XPath DT_MODIFIED_XPATH;

    private final XPath DURATION_XPATH;

    private final XPath EVENT_BANNER_LARGE_XPATH;

    private final XPath EVENT_BANNER_LARGE_ALT_TEXT_XPATH;

    private final XPath EVENT_LIST_XPATH;

    private final XPath EVENT_LOGO_XPATH;

    private final XPath EVENT_LOGO_ALT_TEXT_XPATH;

    private final XPath EVENT_TEMPLATE_PATH_XPATH;

    private final XPath EVENT_CATEGORY_XPATH;

    private final XPath NAME_XPATH;

    private final XPath SCO_ID_XPATH;

    private final XPath TAG_ID_XPATH;

    private final XPath TAG_NAME_XPATH;

    private final XPath TIMEZONE_XPATH;

    private final XPath URL_XPATH;
    
    private final XPath LANG_XPATH;
    
    private final XPath ZONE_ID_XPATH;
    
    private final XPath AUTHOR_SERVER_URL_XPATH;
    
    private final XPath PUBLIS_SERVER_URL_XPATH;
    
    private final XPath RESPONSIVE_TEMPLATE_USED_XPATH; 

    /**
     * Compiling all expressions here makes a bad expression fail when the action is built rather
     * than on every request, and parseEvent relies on every field being non-null.
     */
    public FetchEventList() throws ConnectServiceException {
    	super();
        try {
            // Evaluated against the response root, so it matches only event elements directly
            // under a top-level event-list element.
            EVENT_LIST_XPATH = XPath.newInstance("./event-list/event");
            SCO_ID_XPATH = XPath.newInstance("@sco-id");
            DT_BEGIN_XPATH = XPath.newInstance("./date-begin");
            DT_END_XPATH = XPath.newInstance("./date-end");
            DT_MODIFIED_XPATH = XPath.newInstance("./date-modified");
            NAME_XPATH = XPath.newInstance("./name");
            URL_XPATH = XPath.newInstance("./url-path");
            DESC_XPATH = XPath.newInstance("./description");
            BRIEF_INFO_XPATH = XPath.newInstance("./event-info");
            EVENT_LOGO_XPATH = XPath.newInstance("./event-logo");
            EVENT_LOGO_ALT_TEXT_XPATH = XPath.newInstance("./event-logo-alt-text");
            DURATION_XPATH = XPath.newInstance("./duration");
            // The time zone value comes from the java-id child of the event, not from an element
            // named after time zones.
            TIMEZONE_XPATH = XPath.newInstance("./java-id");
            EVENT_TEMPLATE_PATH_XPATH = XPath.newInstance("./event-template-path");
            EVENT_BANNER_LARGE_XPATH = XPath.newInstance("./event-banner-large");
            EVENT_BANNER_LARGE_ALT_TEXT_XPATH = XPath.newInstance("./event-banner-large-alt-text");
            EVENT_CATEGORY_XPATH = XPath.newInstance("@event-category");
            LANG_XPATH = XPath.newInstance("@lang");
            // The account element is looked up from the response root, not from an event, so one
            // account is shared by all events in a reply.
            ACCOUNT_XPATH = XPath.newInstance("./account");
            DOMAIN_NAME_XPATH = XPath.newInstance("./domain-name");
            ACCOUNT_ID_XPATH = XPath.newInstance("@account-id");
            ZONE_ID_XPATH = XPath.newInstance("./zone-id");
            AUTHOR_SERVER_URL_XPATH = XPath.newInstance("./author-server-url");
            PUBLIS_SERVER_URL_XPATH = XPath.newInstance("./publish-server-url");
            RESPONSIVE_TEMPLATE_USED_XPATH = XPath.newInstance("./responsive-template-used");
            TAG_ID_XPATH = XPath.newInstance("@tag-id");
            TAG_NAME_XPATH = XPath.newInstance("./tag-name");
         } catch (JDOMException e) {
            // Any JDOMException from the expressions above surfaces as an INTERNAL_ERROR
            // ConnectServiceException, so no partly built instance escapes.
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
                    "Exception while instantiating event list", e);
        } 
    }

    /**
     * Reads request options from params without changing it; "event-id" must already be a String[]
     * and the date filters must be Date objects, otherwise the casts throw ClassCastException.
     */
    @Override
    public Map<String, Object> execute(Map<String, Object> params) throws ConnectServiceException,
            APIException {
        
        String connectServerUrl = (String) params.get("connect-server-url");
        
        String connectSessionId = (String) params.get("connect-session-id");
        
        APISession connectAPISession = null;
        
        // A known session id is reused against the given server URL; without one a fresh session
        // is created for that URL.
        if (connectSessionId != null) { // re-use session details
            connectAPISession = APIUtil.createAPISession(connectSessionId, connectServerUrl);
        } else { // create new session
            connectAPISession = APIUtil.createAPISession(connectServerUrl);
        }
        // Filters are passed through unchanged and stay null when the key is absent.
        APIFilter[] filters = null;
        if (params.containsKey("filters")) {
            filters = (APIFilter[]) params.get("filters");
        }
        
        Map<String, String[]> commandParams = new HashMap<String, String[]>();
        
        String[] eventIds = (String[]) params.get("event-id");
        if(eventIds != null){
            commandParams.put("event-id", eventIds);
        }
        
        String accountId = (String) params.get("account-id");
        if(accountId != null){
            commandParams.put("account-id", new String[] { accountId });
        }
        
        String folderId = (String) params.get("folder-id");
        if(folderId != null){
            commandParams.put("folder-id", new String[] { folderId });
        }
        
        String[] getMyEditableEvents = null;
        // Accepts a Boolean (Boolean.TRUE becomes {"true"}) or a String[] used as is; a value of
        // any other type leaves the option out of the request.
        if (params.containsKey("editable-by-me")) {
            if (params.get("editable-by-me") instanceof Boolean) {
            	getMyEditableEvents = new String[] { ((Boolean) params.get("editable-by-me")).toString() };
            }else if (params.get("editable-by-me") instanceof String []) {
            	getMyEditableEvents = (String[]) params.get("editable-by-me");
            }
            if (getMyEditableEvents != null) {
            	commandParams.put("editable-by-me", getMyEditableEvents);
            }
        }
    
        
        // Date.class.cast lets null through, so an absent begin date simply adds no parameter; the
        // date is formatted with the JVM default locale.
        Date dateBegin = Date.class.cast(params.get(EventImpl.FilterFields.DATE_BEGIN.toString()));
        if(dateBegin != null){
            String strDateBegin = ConnectUtil.formatDateTime(dateBegin, Locale.getDefault());
            commandParams.put(EventImpl.FilterFields.DATE_BEGIN.toString(), new String[] { strDateBegin });
        }
        
        Date dateEnd = Date.class.cast(params.get(EventImpl.FilterFields.DATE_END.toString()));
        if(dateEnd != null){
            String strDateEnd = ConnectUtil.formatDateTime(dateEnd, Locale.getDefault());
            commandParams.put(EventImpl.FilterFields.DATE_END.toString(), new String[] { strDateEnd });
        }
        
        // The tag list may arrive as a String[] or as a List<String>; an empty or missing list
        // adds neither the tag ids nor the tag rule.
        Object tagIds = params.get("tag-id-list");
        @SuppressWarnings("unchecked")
        List<String> tagIdList = tagIds instanceof String[] ? Arrays.asList((String[]) tagIds) : (List<String>) tagIds;
        if (tagIdList != null && !tagIdList.isEmpty()) {
            commandParams.put(EventImpl.FilterFields.TAG_ID.toString(), tagIdList.toArray(new String[1]));
            Object rule = params.get(EventImpl.FilterFields.TAG_REQUIREMENT.toString());
            // The rule is the first element of a String[] or a plain String; when no rule is
            // given, the request carries a one-element array holding null.
            String tagRule = rule instanceof String[] ? ((String[]) rule)[0] : (String) rule;
            commandParams.put(EventImpl.FilterFields.TAG_REQUIREMENT.toString(),  new String[] { tagRule });
        }
        
        // Both null and the empty string mean no sub-filter, so "" never reaches the request.
        String subFilterTagId = String.class.cast(params.get(EventImpl.FilterFields.SUB_FILTER_TAG_ID.toString()));        
        if (subFilterTagId != null && !("").equals(subFilterTagId)) {
            commandParams.put(EventImpl.FilterFields.SUB_FILTER_TAG_ID.toString(),  new String[] { subFilterTagId });
        }
        
        String[] getUnpublished = null;
        // Same Boolean-or-String[] handling as editable-by-me; other value types drop the option.
        if (params.containsKey(EventImpl.FilterFields.GET_UNPUBLISHED.toString())) {
            if (params.get(EventImpl.FilterFields.GET_UNPUBLISHED.toString()) instanceof Boolean) {
            	getUnpublished = new String[] { ((Boolean) params.get(EventImpl.FilterFields.GET_UNPUBLISHED.toString())).toString() };
            }
            else if (params.get(EventImpl.FilterFields.GET_UNPUBLISHED.toString()) instanceof String []) {
            	getUnpublished = (String[]) params.get(EventImpl.FilterFields.GET_UNPUBLISHED.toString());
            }
            if (getUnpublished != null) {
            	commandParams.put(EventImpl.FilterFields.GET_UNPUBLISHED.toString(), getUnpublished);
            }
        }
        
        String[] includeRemoteCQEvents = null;
        // Same conversion again, e.g. Boolean.FALSE becomes {"false"}.
        if (params.containsKey("include-remote-cq-events")) {
            if (params.get("include-remote-cq-events") instanceof Boolean) {
            	includeRemoteCQEvents = new String[] { ((Boolean) params.get("include-remote-cq-events")).toString() };
            }else if (params.get("include-remote-cq-events") instanceof String[]) {
            	includeRemoteCQEvents = (String[]) params.get("include-remote-cq-events");
            }
            if (includeRemoteCQEvents != null) {
            	commandParams.put("include-remote-cq-events", includeRemoteCQEvents);
            }
        }
        
        // Set last and unconditionally, so the request always asks for non-private events whatever
        // the caller supplied.
        commandParams.put(EventImpl.FilterFields.SHOW_PRIVATE.toString(), new String[]{ "false" });
        
        // The request is built only after every parameter is in commandParams, since later puts
        // would not be seen.
        APIRequest command = new APIRequest(APIName.EVENT_LIST, filters, commandParams);
        APIResult result = connectAPISession.apiPost(command);
        // The guard avoids concatenating the whole reply XML when debug logging is off.
        if(log.isDebugEnabled()) {
            log.debug("*** Response from Connect:\n" + result.getResultXML());
        }
        
        Map<String, Object> responseMap = new HashMap<String, Object>();
        // Parsing and the pretty-printed copy both read result.getResponse(), so callers get the
        // same reply in object and XML form.
        List<EventImpl> eventList = parseEvent(result);
        responseMap.put("event-list", eventList);
        String resultXml = new XMLOutputter(Format.getPrettyFormat())
        						.outputString(result.getResponse());
        responseMap.put("xml-response", resultXml);
        return responseMap;
        
    }

    /**
     * Parses the event list returned by Connect into a list of events.
     */
    @SuppressWarnings("unchecked")
    private List<EventImpl> parseEvent(APIResult result) throws ConnectServiceException {
        List<EventImpl> eventList = new ArrayList<EventImpl>();
        try {
            // These holders live outside the loop and are overwritten for each event, so every
            // value passed to EventImpl is reassigned in the current iteration before use.
            String beginDate = null;
            String endDate = null;
            String modifiedDate = null;
            String name = null;
            String urlPath = null;
            String lang = null;
            String timeZone = null;
            String description = null;
            String briefEventInfo = null;
            String eventLogoPath = null;
            String eventLogoAltText = null;
            String eventTemplatePath = null;
            String eventCategory = null;
            String duration = null;
            String scoId = null;
            String tagId = null;
            String tagName = null;
            String eventBannerLarge = null;
            String eventBannerLargeAltText = null;
            String zoneID = null;
            String authorServerUrl = null;
            String publishServerUrl = null;
            String responsiveTemplateUsed = null;
            
            // Domain name and account id are read once here and copied into every event built
            // below.
            Element accountElement = (Element) ACCOUNT_XPATH.selectSingleNode(result.getResponse());
            String domainName = ConnectUtil.parseField(DOMAIN_NAME_XPATH, accountElement);
            String accountId = ConnectUtil.parseAttribute(ACCOUNT_ID_XPATH, accountElement);
            
            // When the reply has no matching event elements the loop never runs and an empty list
            // is returned.
            List<Object> list = (List<Object>) EVENT_LIST_XPATH.selectNodes(result.getResponse());
            if (log.isDebugEnabled()) {
                log.debug("response list=" + list);
            }
            for (Iterator<Object> iter = list.iterator(); iter.hasNext();) {
                Element eventElement = (Element) iter.next();
                scoId = ConnectUtil.parseAttribute(SCO_ID_XPATH, eventElement);
                beginDate = ConnectUtil.parseField(DT_BEGIN_XPATH, eventElement);
                endDate = ConnectUtil.parseField(DT_END_XPATH, eventElement);
                modifiedDate = ConnectUtil.parseField(DT_MODIFIED_XPATH, eventElement);
                name = ConnectUtil.parseField(NAME_XPATH, eventElement);
                urlPath = ConnectUtil.parseField(URL_XPATH, eventElement);
                description = ConnectUtil.parseField(DESC_XPATH, eventElement);
                briefEventInfo = ConnectUtil.parseField(BRIEF_INFO_XPATH, eventElement);
                eventLogoPath = ConnectUtil.parseField(EVENT_LOGO_XPATH, eventElement);
                eventLogoAltText = ConnectUtil.parseField(EVENT_LOGO_ALT_TEXT_XPATH, eventElement);
                duration = ConnectUtil.parseField(DURATION_XPATH, eventElement);
                timeZone = ConnectUtil.parseField(TIMEZONE_XPATH, eventElement);
                eventTemplatePath = ConnectUtil.parseField(EVENT_TEMPLATE_PATH_XPATH, eventElement);
                eventBannerLarge = ConnectUtil.parseField(EVENT_BANNER_LARGE_XPATH, eventElement);
                eventBannerLargeAltText = ConnectUtil.parseField(EVENT_BANNER_LARGE_ALT_TEXT_XPATH, eventElement);
                // Category and language are attributes of the event element, unlike most other
                // fields, which are child elements.
                eventCategory = ConnectUtil.parseAttribute(EVENT_CATEGORY_XPATH, eventElement);
                lang = ConnectUtil.parseAttribute(LANG_XPATH, eventElement);
                zoneID = ConnectUtil.parseField(ZONE_ID_XPATH, eventElement);
                authorServerUrl = ConnectUtil.parseField(AUTHOR_SERVER_URL_XPATH, eventElement);
                publishServerUrl = ConnectUtil.parseField(PUBLIS_SERVER_URL_XPATH, eventElement);
                responsiveTemplateUsed = ConnectUtil.parseField(RESPONSIVE_TEMPLATE_USED_XPATH, eventElement);
                // A new expression is compiled per event with its sco-id embedded, searching the
                // tags under the response root; for sco-id 1234 it becomes
                // ./tags/tag[@sco-id='1234'].
                XPath tagListXpath = XPath.newInstance("./tags/tag[@sco-id='" + scoId + "']");
                List<Tag> tagList = new ArrayList<Tag>();
                List<Object> tagListElements = (List<Object>) tagListXpath.selectNodes(result.getResponse());
                for (Iterator<Object> tagIter = tagListElements.iterator(); tagIter.hasNext();) {
                    Element tagElement = (Element) tagIter.next();
                    tagId = ConnectUtil.parseAttribute(TAG_ID_XPATH, tagElement);
                    tagName = ConnectUtil.parseField(TAG_NAME_XPATH, tagElement);
                    // Only the tag id and name are known from the reply; the other two Tag
                    // arguments are passed as null.
                    tagList.add(new Tag(tagId, null, tagName,null));
                }
                
                // Any value other than "0" marks the event as responsive, so "1" yields true and
                // "0" yields false.
                boolean isResponsive = !(responsiveTemplateUsed.equals("0"));
                
                // The raw category string is converted through EventCategory.valueOfCustom; all
                // other fields are passed as the strings read above.
                EventImpl event = new EventImpl(scoId, name, description, urlPath, beginDate, 
                		endDate, modifiedDate, duration, EventImpl.EventCategory.valueOfCustom(eventCategory), 
                		eventLogoPath, eventLogoAltText, eventBannerLarge,eventBannerLargeAltText, 
                		eventTemplatePath, briefEventInfo,lang, timeZone, domainName, accountId, 
                		tagList, zoneID, authorServerUrl, publishServerUrl,isResponsive);
                eventList.add(event);
            }
            return eventList;
        } catch (JDOMException e) {
            // XPath failures while walking events, including compiling the per-event tag
            // expression, become INTERNAL_ERROR and no partial list is returned.
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
                    "Exception while iterating through event list", e);
        }
        

    }

}
