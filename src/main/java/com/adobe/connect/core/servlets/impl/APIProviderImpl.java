/*
 * Builds request parameter maps for Connect server calls and runs each one through a fresh Action
 * object. Every public method puts the stored session id and server URL into a map along with its
 * own arguments, then calls execute once. It then casts one named entry of the returned map to the
 * declared type. The only shared state is the two fields set in the constructor and never
 * reassigned, so nothing is cached between calls. Any APIException is rethrown as a
 * ConnectServiceException with FailureCode.API_ERROR, keeping the message and cause, and a missing
 * result key yields null.
 */
package com.adobe.connect.core.servlets.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIFilter;
import com.adobe.connect.client.xmlapi.APIFilterName;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.action.impl.AccountIDPInfo;
import com.adobe.connect.core.action.impl.EventRegister;
import com.adobe.connect.core.action.impl.FetchAccountXFrameOptions;
import com.adobe.connect.core.action.impl.FetchEventFields;
import com.adobe.connect.core.action.impl.FetchEventInfo;
import com.adobe.connect.core.action.impl.FetchEventList;
import com.adobe.connect.core.action.impl.FetchEventSocialInfo;
import com.adobe.connect.core.action.impl.FetchMyMeetings;
import com.adobe.connect.core.action.impl.FetchOmnitureAccountInfo;
import com.adobe.connect.core.action.impl.FetchPasswordRules;
import com.adobe.connect.core.action.impl.FetchResolvedMsg;
import com.adobe.connect.core.action.impl.FetchTagList;
import com.adobe.connect.core.info.AccountXFrameOptions;
import com.adobe.connect.core.info.EventField;
import com.adobe.connect.core.info.EventSocialInfo;
import com.adobe.connect.core.info.Meeting;
import com.adobe.connect.core.info.OmnitureAcountInfo;
import com.adobe.connect.core.info.PasswordRules;
import com.adobe.connect.core.models.Tag;
import com.adobe.connect.core.models.TagGroupType;
import com.adobe.connect.core.models.impl.EventImpl;
import com.adobe.connect.core.models.impl.EventInfoImpl;
import com.adobe.connect.core.servlets.APIProvider;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

/**
 * Connect API Provider to make API call to the Adobe Connect server
 *
 */
public class APIProviderImpl implements APIProvider {
    /**
     * Sent as connect-server-url by every method. ConnectServiceImpl passes null here when its
     * zone lookup fails, and that null is forwarded unchanged to each action.
     */
    private String connectBaseUrl = null;
    /**
     * Sent as connect-session-id by every method except getEventResolvedMsg, which uses the id its
     * caller supplies.
     */
    private String connectSessionId = null;
    
    /**
     * Takes the session id first and the URL second, the reverse of the field order. Swapping the
     * arguments would send the URL as the session id.
     */
    public APIProviderImpl(String connectSessionId, String connectBaseUrl) {
        this.connectBaseUrl = connectBaseUrl;
        this.connectSessionId = connectSessionId;
    }

    /**
     * Fetches one event by sco-id and returns the event-info entry cast to EventInfoImpl.
     */
    @Override
    public EventInfoImpl getEvent(String scoId) throws ConnectServiceException {
        Action eventInfoAction = new FetchEventInfo();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("connect-session-id", this.connectSessionId);
        params.put("connect-server-url", this.connectBaseUrl);
        params.put("sco-id", scoId);

        try {
            Map<String, Object> result = eventInfoAction.execute(params);
            EventInfoImpl event = (EventInfoImpl) result.get("event-info");
            return event;
        } catch (APIException apiException) {
            throw new ConnectServiceException(FailureCode.API_ERROR, apiException.getMessage(), apiException);
        }
    }

    /**
     * Defaults onlyEventsEditableByMe to false and delegates to the fifteen-argument form, which
     * in turn supplies a null category.
     */
    @Override
    public List<EventImpl> getEventList(String[] eventIds, String accountId, Date dateBegin, 
        Date dateEnd, String folderId, List<String> tagIdList, String subFilterTagId,
        String filterTagsRule, boolean getUnpublished, String sortBy, String sortOrder, int pageSize, int pageNumber, 
        boolean includeRemoteCQEvents) throws ConnectServiceException {
        return getEventList(eventIds, accountId, dateBegin, 
            dateEnd, folderId, tagIdList, subFilterTagId,
            filterTagsRule, getUnpublished, sortBy, sortOrder, pageSize, pageNumber, includeRemoteCQEvents, false);
    }
    
     /**
      * Passes null for the category, so the full form adds no event-category filter.
      */
     @Override
    public List<EventImpl> getEventList(String[] eventIds, String accountId, Date dateBegin, 
        Date dateEnd, String folderId, List<String> tagIdList, String subFilterTagId, 
        String filterTagsRule, boolean getUnpublished, String sortBy, String sortOrder, int pageSize, int pageNumber,
        boolean includeRemoteCQEvents, boolean onlyEventsEditableByMe) throws ConnectServiceException {

        return getEventList(eventIds, accountId, dateBegin, 
            dateEnd, folderId, tagIdList, null, subFilterTagId,
            filterTagsRule, getUnpublished, sortBy, sortOrder, pageSize, pageNumber, includeRemoteCQEvents,
            onlyEventsEditableByMe);
    }

     /**
      * Fetches the event list, optionally filtered by event category.
      */
    @Override
    public List<EventImpl> getEventList(String[] eventIds, String accountId, Date dateBegin, 
        Date dateEnd, String folderId, List<String> tagIdList, EventImpl.EventCategory filterByCategory, String subFilterTagId, 
        String filterTagsRule, boolean getUnpublished, String sortBy, String sortOrder, int pageSize, int pageNumber,
        boolean includeRemoteCQEvents, boolean onlyEventsEditableByMe) throws ConnectServiceException {
        
        // an empty id list matches no events
        if(null != eventIds && eventIds.length == 0) {
            // return an empty list.
            return new ArrayList<EventImpl>();
        }
        
        // A null eventIds means no id restriction. Only an empty, non-null array short-circuits
        // above without contacting the server.
        Action eventListAction = new FetchEventList();

        Map<String, Object> params = new HashMap<>();
        
        params.put("connect-session-id", this.connectSessionId);
        params.put("connect-server-url", this.connectBaseUrl);
        params.put("account-id", accountId);
        // whether to include unpublished events.
        params.put(EventImpl.FilterFields.GET_UNPUBLISHED.toString(), getUnpublished);
        // To get only those events editable by me
        if(onlyEventsEditableByMe) {
            // The key is set only when requested, so when the flag is false it is absent rather
            // than mapped to FALSE.
            params.put("editable-by-me", Boolean.TRUE);
        }
        
        // A null folderId leaves the key out entirely instead of mapping it to null.
        if(folderId != null)
            params.put("folder-id", folderId);

        // Filters are collected here and handed over as an array in the order added: sort, date
        // bounds, row count, start row, category.
        List<APIFilter> filters = new ArrayList<>();
        // sort only when both field and order are given
        if(sortBy != null && sortBy.length() > 0 && sortOrder != null && sortOrder.length() > 0) {
            // Only the exact lowercase string asc sorts ascending. Any other non-empty order, such
            // as ASC or desc, becomes DESC.
            APIFilter sortfilter = new APIFilter(sortBy, "asc".equals(sortOrder) ? APIFilterName.ASC : APIFilterName.DESC, null);
            filters.add(sortfilter);
        }
        if(dateBegin != null) {
            Calendar calBegin = Calendar.getInstance();
            calBegin.setTime(dateBegin);

            // The calendar uses the JVM default time zone, and printDateTime renders it as an ISO
            // 8601 dateTime string carrying that offset.
            String iso8601dateBegin = DatatypeConverter.printDateTime(calBegin);

            // filter for when given date-filter falls/overlaps (exactly at the start or after) with fullrange of
            // event...
            APIFilter dateEndFilter =
                    new APIFilter("date-end", APIFilterName.SAME_AND_AFTER_DATE, iso8601dateBegin);
            // Keeps events ending at or after dateBegin. Together with the date-begin bound below,
            // this selects events overlapping the requested range rather than ones lying wholly
            // inside it.
            filters.add(dateEndFilter);

            // if end date is not after begin date reset end date!
            if(dateEnd != null && !dateEnd.after(dateBegin)) {
                // An end equal to or before the begin is dropped, leaving the range open-ended.
                // For example, begin 10:00 with end 10:00 or 09:00 yields only the date-end
                // filter. Only the local parameter is reassigned; the caller's Date is not
                // modified.
                dateEnd = null;
            }
        }

        // Also reached when no begin was given, so an end date alone adds just this upper bound.
        if(dateEnd != null) {
            Calendar calEnd = Calendar.getInstance();
            calEnd.setTime(dateEnd);
            String iso8601dateEnd = DatatypeConverter.printDateTime(calEnd);

            // filter for when given date-filter falls/overlaps (exactly at the end or before) with fullrange of
            // event...
            APIFilter dateBeginFilter =
                    new APIFilter("date-begin", APIFilterName.SAME_AND_BEFORE_DATE, iso8601dateEnd);
            // Keeps events starting at or before dateEnd.
            filters.add(dateBeginFilter);
        }

        // A pageSize of zero or less adds no ROWCOUNT filter.
        if(pageSize > 0) {
            APIFilter pageSizeFilter = new APIFilter(null, APIFilterName.ROWCOUNT, Integer.toString(pageSize));
            filters.add(pageSizeFilter);
        }

        if(pageNumber >= 0) {
            // Page numbers are zero-based: pageSize 20 with pageNumber 2 gives STARTROW 40, and
            // page 0 gives 0. A negative pageNumber adds no STARTROW, and with pageSize 0 every
            // page gives start row 0.
            APIFilter pageNumberFilter =
                    new APIFilter(null, APIFilterName.STARTROW, Integer.toString(pageSize * pageNumber));
            filters.add(pageNumberFilter);
        }
        
        // The category is matched with EQUALS against its toString value.
        if(null != filterByCategory) {
            APIFilter eventCategoryFilter =
                    new APIFilter("event-category", APIFilterName.EQUALS, filterByCategory.toString());
            filters.add(eventCategoryFilter);
        }
        
        // Passing a zero-length array makes toArray return a correctly sized APIFilter array. An
        // empty list yields an empty array, not null.
        params.put("filters", filters.toArray(new APIFilter[0]));
        // The tag list, sub-filter tag id and tag rule are put even when null, unlike folder-id
        // and event-id.
        params.put("tag-id-list", tagIdList);
        // Include remote events based on the query params.
        params.put("include-remote-cq-events", includeRemoteCQEvents);
        params.put(EventImpl.FilterFields.SUB_FILTER_TAG_ID.toString(), subFilterTagId);
        params.put(EventImpl.FilterFields.TAG_REQUIREMENT.toString(), filterTagsRule);
        // At this point a non-null array is known to be non-empty, because the empty case returned
        // earlier.
        if(null != eventIds) {
            params.put("event-id", eventIds);
        }

        try {
            Map<String, Object> result = eventListAction.execute(params);
            // The cast checks only that the value is a List; element types are not checked, and a
            // missing key returns null.
            List<EventImpl> eventList = (List<EventImpl>) result.get("event-list");
            return eventList;
        } catch (APIException apiException) {
            throw new ConnectServiceException(FailureCode.API_ERROR, apiException.getMessage(), apiException);
        }
    }

    /**
     * Converts each TagGroupType to its toString form and sends them as a String array under the
     * group-type filter key. A null set throws NullPointerException in the loop.
     */
    @Override
    public List<Tag> getTagList(String accountId, Set<TagGroupType> groupTypeList) throws ConnectServiceException {
        Action tagListAction = new FetchTagList();

        Map<String, Object> params = new HashMap<>();
        params.put("connect-session-id", this.connectSessionId);
        params.put("connect-server-url", this.connectBaseUrl);
        params.put("account-id", accountId);
        List<String> groupTypes = new ArrayList<>();
        for (TagGroupType tagGroupType : groupTypeList) {
            groupTypes.add(tagGroupType.toString());
        }
        String[] groupTypesStrings = groupTypes.toArray(new String[1]);
        params.put(Tag.FilterFields.GROUP_TYPE.toString(), groupTypesStrings);

        try {
            Map<String, Object> result = tagListAction.execute(params);
            List<Tag> tagList = (List<Tag>) result.get("tag-list");
            return tagList;
        } catch (APIException apiException) {
            throw new ConnectServiceException(FailureCode.API_ERROR, apiException.getMessage(), apiException);
        }
    }

    /**
     * Builds the same request as the three-argument form but without an idp-auth key. Both forms
     * read event-registration-details.
     */
    @Override
    public List<EventField> getEventFields(String scoId, boolean isPreview) throws ConnectServiceException {
        Action eventFieldsAction = new FetchEventFields();

        Map<String, Object> params = new HashMap<>();
        params.put("preview", isPreview);

        params.put("connect-session-id", this.connectSessionId);
        params.put("connect-server-url", this.connectBaseUrl);
        params.put("sco-id", scoId);

        try {
            Map<String, Object> result = eventFieldsAction.execute(params);
            List<EventField> eventFieldList = (List<EventField>) result.get("event-registration-details");
            return eventFieldList;
        } catch (APIException apiException) {
            throw new ConnectServiceException(FailureCode.API_ERROR, apiException.getMessage(), apiException);
        }
    }
    
    @Override
    public List<EventField> getEventFields(String scoId, boolean isPreview, boolean idpAuth) throws ConnectServiceException {
        Action eventFieldsAction = new FetchEventFields();

        Map<String, Object> params = new HashMap<>();
        // Here idp-auth is always put, so false is sent explicitly rather than left absent.
        params.put("idp-auth", idpAuth);
        params.put("preview", isPreview);

        params.put("connect-session-id", this.connectSessionId);
        params.put("connect-server-url", this.connectBaseUrl);
        params.put("sco-id", scoId);

        try {
            Map<String, Object> result = eventFieldsAction.execute(params);
            List<EventField> eventFieldList = (List<EventField>) result.get("event-registration-details");
            return eventFieldList;
        } catch (APIException apiException) {
            throw new ConnectServiceException(FailureCode.API_ERROR, apiException.getMessage(), apiException);
        }
    }

    /**
     * Writes the session id and server URL into the caller's own map, overwriting any entries with
     * those keys, so that map must be mutable. The whole result map is returned as is.
     */
    @Override
    public Map<String, Object> registerForEvent(Map<String, Object> params) throws ConnectServiceException {
        Action eventRegister = new EventRegister();

        params.put("connect-session-id", this.connectSessionId);
        params.put("connect-server-url", this.connectBaseUrl);

        try {
            Map<String, Object> result = eventRegister.execute(params);
            return result;
        } catch (APIException apiException) {
            throw new ConnectServiceException(FailureCode.API_ERROR, apiException.getMessage(), apiException);
        }
    }

    @Override
    public OmnitureAcountInfo getOmnitureAccountInfo(String accountId) throws ConnectServiceException {
        // Reads the omniture-account-info entry for the given account.
        Action omnitureAccountInfoAction = new FetchOmnitureAccountInfo();

        Map<String, Object> params = new HashMap<>();
        params.put("connect-session-id", this.connectSessionId);
        params.put("connect-server-url", this.connectBaseUrl);
        params.put("account-id", accountId);

        try {
            Map<String, Object> result = omnitureAccountInfoAction.execute(params);
            OmnitureAcountInfo accountInfo = (OmnitureAcountInfo) result.get("omniture-account-info");
            return accountInfo;
        } catch (APIException apiException) {
            throw new ConnectServiceException(FailureCode.API_ERROR, apiException.getMessage(), apiException);
        }
    }

    @Override
    public List<Meeting> getMyMeetings() throws ConnectServiceException {
        // Sends only the session id and server URL, with no account or filter parameters.
        Action myMeetingsAction = new FetchMyMeetings();

        Map<String, Object> params = new HashMap<>();
        params.put("connect-session-id", this.connectSessionId);
        params.put("connect-server-url", this.connectBaseUrl);

        try {
            Map<String, Object> result = myMeetingsAction.execute(params);
            List<Meeting> myMeetings = (List<Meeting>) result.get("meeting-list");
            return myMeetings;
        } catch (APIException apiException) {
            throw new ConnectServiceException(FailureCode.API_ERROR, apiException.getMessage(), apiException);
        }
    }

    @Override
    public PasswordRules getPasswordRules(String accountId) throws ConnectServiceException {
        // Reads the password-rules entry for the given account.
        Action passwordRulesAction = new FetchPasswordRules();

        Map<String, Object> params = new HashMap<>();
        params.put("connect-session-id", this.connectSessionId);
        params.put("connect-server-url", this.connectBaseUrl);
        params.put("account-id", accountId);
        try {
            Map<String, Object> result = passwordRulesAction.execute(params);
            PasswordRules passwordRules = (PasswordRules) result.get("password-rules");
            return passwordRules;
        } catch (APIException apiException) {
            throw new ConnectServiceException(FailureCode.API_ERROR, apiException.getMessage(), apiException);
        }
    }

    @Override
    public Map<String, Object> getAccountIdpInfo(String accountId) throws ConnectServiceException {

        Action accountIDPInfo = new AccountIDPInfo();
        Map<String, Object> params = new HashMap<>();
        params.put("connect-session-id", this.connectSessionId);
        params.put("connect-server-url", this.connectBaseUrl);
        // The account id goes as a one-element String array here, whereas getPasswordRules and
        // getOmnitureAccountInfo pass a plain String. Changing the form changes what the action
        // receives.
        params.put("account-id", new String[] {accountId});

        try {
            // Returns the action's whole result map rather than a single entry.
            return accountIDPInfo.execute(params);
        } catch (APIException apiException) {
            throw new ConnectServiceException(FailureCode.API_ERROR, apiException.getMessage(), apiException);
        }
    }

    @Override
    public EventSocialInfo getEventSocialInfo(String accountId, String eventId) throws ConnectServiceException {
        Action fetchEventSocialInfo = new FetchEventSocialInfo();

        Map<String, Object> params = new HashMap<>();
        params.put("connect-session-id", this.connectSessionId);
        params.put("connect-server-url", this.connectBaseUrl);
        params.put("account-id", new String[] {accountId});
        // Like the account id, the event id is sent as a one-element array.
        params.put("event-id", new String[] {eventId});

        try {
            Map<String, Object> result = fetchEventSocialInfo.execute(params);
            EventSocialInfo eventSocialInfo = (EventSocialInfo) result.get("event-social-info");
            return eventSocialInfo;
        } catch (APIException apiException) {
            throw new ConnectServiceException(FailureCode.API_ERROR, apiException.getMessage(),
                apiException);
        }
    }
    
    /**
     * eventOwnerEmail doubles as an output: when it is non-null, the owner email is requested and
     * appended to it, so pass an empty builder to receive just the email. A null email value in
     * the result is appended as the text null.
     */
    @Override
    public String getEventResolvedMsg(String eventId, String rawMsg,
            String breezeSessionId, StringBuilder eventOwnerEmail) throws ConnectServiceException {
        Action fetchResolvedMsg = new FetchResolvedMsg();

        Map<String, Object> params = new HashMap<>();
        // the caller's breeze session id is used instead of the stored session id
        params.put("connect-session-id", breezeSessionId);
        params.put("connect-server-url", this.connectBaseUrl);
        params.put("event-id", new String[]{eventId});
        params.put("raw-msg", new String[]{rawMsg});
        if(null != eventOwnerEmail) {
            // The flag is the String true, not Boolean.TRUE as used for editable-by-me.
            params.put("fetch-event-owner-email", "true");
        }

        try {
            Map<String, Object> result = fetchResolvedMsg.execute(params);
            String resolvedMsg = (String)result.get("event-resolved-msg");
            if(null != eventOwnerEmail) {
                // The append happens only after execute succeeds, so the builder is untouched when
                // an APIException is thrown.
                eventOwnerEmail.append((String)result.get("event-owner-email"));
            }
            return resolvedMsg;
        } catch (APIException apiException) {
            throw new ConnectServiceException(FailureCode.API_ERROR, apiException.getMessage(),
                apiException);
        }
    }

    @Override
    public AccountXFrameOptions getAccountXFrameOptions(String accountId) throws ConnectServiceException {
        // Reads the account-xframe-options entry for the given account.
        Action xframeOptionsAction = new FetchAccountXFrameOptions();

        Map<String, Object> params = new HashMap<>();
        params.put("connect-session-id", this.connectSessionId);
        params.put("connect-server-url", this.connectBaseUrl);
        params.put("account-id", accountId);
        try {
            Map<String, Object> result = xframeOptionsAction.execute(params);
            AccountXFrameOptions xframeOptions = (AccountXFrameOptions) result.get("account-xframe-options");
            return xframeOptions;
        } catch (APIException apiException) {
            throw new ConnectServiceException(FailureCode.API_ERROR, apiException.getMessage(), apiException);
        }
    }
}
