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
	 * Equivalent to the overload below without the getRemoteList flag.
	 */
	List<EventImpl> getEventList(String[] dateRange, String searchText, Date startTime,
                                 Date endTime, String path, List<String> selectors, String page, String limit,
                                 boolean sortFutureEvents, String timeZone, String type, int resultsCount,
                                 int width, boolean isTypeAhead) throws ConnectServiceException;

	/**
	 * Adds getRemoteList to the first overload; page and limit are passed as strings.
	 */
	List<EventImpl> getEventList(String[] dateRange, String searchText, Date startTime,
                                 Date endTime, String path, List<String> selectors, String page, String limit,
                                 boolean sortFutureEvents, String timeZone, String type, int resultsCount,
                                 int width, boolean isTypeAhead, boolean getRemoteList) throws ConnectServiceException;

	/**
	 * The fullest overload, which also filters by event category.
	 */
	List<EventImpl> getEventList(String[] dateRange, String searchText, Date startTime,
                                 Date endTime, String path, List<String> selectors, EventImpl.EventCategory eventCategory,
                                 String page, String limit, boolean sortFutureEvents, String timeZone,
                                 String type, int resultsCount, int width, boolean isTypeAhead, boolean getRemoteList)
			throws ConnectServiceException;

	/**
	 * Fetches tags under the given paths, limited to the given tag group types.
	 */
	List<Tag> getTagList(String tagPaths, Set<TagGroupType> tagGroupType) throws ConnectServiceException;

	/**
	 * Loads the registration form fields for an event; isRegEditUI chooses the edit-UI variant.
	 */
	List<EventField> getEventFields(String evientID, boolean isRegEditUI) throws ConnectServiceException;
	List<EventField> getEventFields(String evientID, boolean isRegEditUI, boolean isRegEdit) throws ConnectServiceException;
	/**
	 * Sends registration data and returns the service's response as a map.
	 */
	Map<String, Object> registerForEvent(Map<String, Object> data) throws ConnectServiceException;
	OmnitureAcountInfo getOmnitureAccountInfo(String eventId) throws ConnectServiceException;
	List<Meeting> getMyMeetings() throws ConnectServiceException;
    PasswordRules getPasswordRules(String eventId) throws ConnectServiceException;
	Map<String, Object> getAccountIdpInfo(String eventId) throws ConnectServiceException;
	EventSocialInfo getEventSocialInfo(String eventId, String deviceCategory) throws ConnectServiceException;
	/**
	 * The locale the message was resolved in is written into resolvedLocale for the caller to
	 * read.
	 */
	String getEventResolvedMsg(String msgId, String contextNode, String resourcePath,
			StringBuilder resolvedLocale) throws ConnectServiceException;
    /**
     * Returns the account's X-Frame-Options settings for the given URL.
     */
    AccountXFrameOptions getAccountXFrameOptions(String url) throws ConnectServiceException;
}
