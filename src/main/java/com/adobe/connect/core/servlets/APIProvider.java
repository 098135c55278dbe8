package com.adobe.connect.core.servlets;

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
import com.adobe.connect.core.servlets.exception.ConnectServiceException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface to interact with Connect Events APIs.
 */
public interface APIProvider {

	/**
	 * @param id - event id
	 * @return eventInfo object
	 */
	EventInfoImpl getEvent(String id) throws ConnectServiceException;

	/**
	 * Equivalent to the overload below without the onlyEventsEditableByMe flag.
	 */
	List<EventImpl> getEventList(String[] eventIds, String accountId, Date dateBegin,
                                 Date dateEnd, String folderId, List<String> tagIdList, String subFilterTagId,
                                 String filterTagsRule, boolean getUnpublished, String sortBy, String sortOrder, int pageSize,
                                 int pageNumber, boolean includeRemoteCQEvents) throws ConnectServiceException;

	/**
	 * Adds onlyEventsEditableByMe to the first overload.
	 */
	List<EventImpl> getEventList(String[] eventIds, String accountId, Date dateBegin,
                                 Date dateEnd, String folderId, List<String> tagIdList, String subFilterTagId,
                                 String filterTagsRule, boolean getUnpublished, String sortBy, String sortOrder, int pageSize,
                                 int pageNumber, boolean includeRemoteCQEvents, boolean onlyEventsEditableByMe)
			throws ConnectServiceException;

	/**
	 * The fullest overload, which also filters by event category.
	 */
	List<EventImpl> getEventList(String[] eventIds, String accountId, Date dateBegin,
                                 Date dateEnd, String folderId, List<String> tagIdList,
                                 EventImpl.EventCategory filterByCategory, String subFilterTagId, String filterTagsRule,
                                 boolean getUnpublished, String sortBy, String sortOrder, int pageSize, int pageNumber,
                                 boolean includeRemoteCQEvents, boolean onlyEventsEditableByMe)
			throws ConnectServiceException;

	/**
	 * Fetches the account's tags, limited to the given tag group types.
	 */
	List<Tag> getTagList(String accountId, Set<TagGroupType> groupTypeList) throws ConnectServiceException;

	/**
	 * Loads the registration form fields for an event; isPreview is sent as the preview flag.
	 */
	List<EventField> getEventFields(String scoId, boolean isPreview) throws ConnectServiceException;
	List<EventField> getEventFields(String scoId, boolean isPreview, boolean idpAuth) throws ConnectServiceException;
	/**
	 * Sends registration data and returns the service's response as a map.
	 */
	Map<String, Object> registerForEvent(Map<String, Object> data) throws ConnectServiceException;
	OmnitureAcountInfo getOmnitureAccountInfo(String accountId) throws ConnectServiceException;
	List<Meeting> getMyMeetings() throws ConnectServiceException;
    PasswordRules getPasswordRules(String accountId) throws ConnectServiceException;
	Map<String, Object> getAccountIdpInfo(String accountId) throws ConnectServiceException;
	EventSocialInfo getEventSocialInfo(String accountId, String eventId) throws ConnectServiceException;
	/**
	 * The event owner's email is written into eventOwnerEmail for the caller to read.
	 */
	String getEventResolvedMsg(String eventId, String rawMsg, String breezeSessionId,
			StringBuilder eventOwnerEmail) throws ConnectServiceException;
    /**
     * Returns the account's X-Frame-Options settings.
     */
    AccountXFrameOptions getAccountXFrameOptions(String accountId) throws ConnectServiceException;
}
