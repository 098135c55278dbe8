/*
 * Builds the data for an event list component. On initialization it loads the account's event and
 * featured-event tags and reads the page number and tag filter from request parameters. It then
 * queries the event API twice, once without paging to count pages and once for the requested page,
 * and turns each event into a list item with a localized time, a duration, landing and
 * registration URLs and a logo. The getters expose those items, or placeholder items while
 * authoring, along with the configured tag subset, the page count and CSS strings built from
 * component properties. initModel must run first because it fills tagList, pageCount and
 * eventList.
 */
package com.adobe.connect.core.models;

import com.adobe.connect.core.models.impl.AbstractConnectComponentImpl;
import com.adobe.connect.core.models.impl.EventImpl;
import com.adobe.connect.core.models.impl.EventListItemImpl;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.util.ConnectUtil;
import com.adobe.connect.core.util.ContentUtils;
import com.day.cq.wcm.api.WCMMode;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import javax.annotation.PostConstruct;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.models.annotations.Model;
import org.apache.sling.models.annotations.Optional;
import org.apache.sling.models.annotations.injectorspecific.ValueMapValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(adaptables = { org.apache.sling.api.resource.Resource.class,
		SlingHttpServletRequest.class })
public class EventList extends AbstractConnectComponentImpl {

	// Passed with timeFormat to ConnectUtil.getLocalizedEventTime for both real and placeholder
	// items.
	@ValueMapValue
	@Optional
	protected String dateFormat;

	@ValueMapValue
	@Optional
	protected String timeFormat;
	
	// In edit or preview mode, null or false makes initModel stop before any event is fetched.
	@ValueMapValue
	@Optional
	protected Boolean showRealData;
	
	// When true, getTagList returns every fetched tag instead of filtering by selectedTags.
	@ValueMapValue
	@Optional
	protected Boolean showAllTags;
	
	// The value "none" hides the tag panel in getIsShowTagPanel.
	@ValueMapValue
	@Optional
	protected String tagsPanelPosition;
	
	// Tag ids, matched against Tag.getTagId in getTagList.
	@ValueMapValue
	@Optional
	protected String[] selectedTags;
	
	// Length in days of the date window that starts today; initModel sets it to 365 when unset.
	@ValueMapValue
	@Optional
	protected Integer daysNo;
	
	// A primitive int, so an unset property leaves 0; it is both the page size of the second API
	// call and the divisor for pageCount.
	@ValueMapValue
	@Optional
	protected int pageSize;

	private static final Logger logger = LoggerFactory.getLogger(EventList.class);

	// Stays null if initModel returns early or fails before the list is created.
	private ArrayList<EventListItemImpl> eventList;

	private List<Tag> tagList;
	
	// Preset to 1 with a search tag and 2 without, then replaced by the computed count once events
	// are fetched, so the preset only survives an early return or a failure.
	private int pageCount;
	
	private String currentSearchTag;
	
	// The value "0" or an absent parameter means the first page, which is page 0.
	private String pageNumberParam;
	

	// Subtracts each calendar field of end from begin and borrows from the next larger unit when a
	// difference is negative, then prints only the nonzero units with a trailing space. For
	// example, 10:45 to 13:15 on the same day gives minutes -30 and hours 3, which become 30 and
	// 2, so the result is "2h 30m ". Equal times give "". Months and minutes both use the suffix
	// "m".
	private String calculateEventDuration(EventImpl event) throws Exception {
		StringBuffer duration = new StringBuffer();

		Calendar beginDate = ConnectUtil.parseDate(event.getBeginDate());
		Calendar endDate = ConnectUtil.parseDate(event.getEndDate());
		// The zone is set before any field is read, so the hour and day fields reflect the
		// viewer's time zone.
		beginDate.setTimeZone(ConnectUtil.getTimeZone(this.request));
		endDate.setTimeZone(ConnectUtil.getTimeZone(this.request));

		int minutes = endDate.get(Calendar.MINUTE) - beginDate.get(Calendar.MINUTE);

		int hours = endDate.get(Calendar.HOUR_OF_DAY) - beginDate.get(Calendar.HOUR_OF_DAY);

		int days = endDate.get(Calendar.DAY_OF_MONTH) - beginDate.get(Calendar.DAY_OF_MONTH);

		int months = endDate.get(Calendar.MONTH) - beginDate.get(Calendar.MONTH);

		int years = endDate.get(Calendar.YEAR) - beginDate.get(Calendar.YEAR);

		// Borrow from the next larger unit when a difference is negative
		if (minutes < 0) {
			minutes += 60;
			hours--;
		}

		if (hours < 0) {
			hours += 24;
			days--;
		}

		if (days < 0) {
			// Borrows the length of the begin month. For example, from the 30th of a 31-day month
			// to the 2nd of the next month, days is 2-30=-28, which becomes 3, and months drops
			// from 1 to 0, giving "3d ".
			days += beginDate.getActualMaximum(Calendar.DAY_OF_MONTH);
			months--;
			beginDate.add(Calendar.MONTH, 1);
		}

		if (months < 0) {
			months += 12;
			years--;
		}
		if(years != 0) {
			duration.append(years + "y ");
		}
		if(months != 0) {
			duration.append(months + "m ");
		}
		if(days != 0) {
			duration.append(days + "d ");
		}
		if(hours != 0) {
			duration.append(hours + "h ");
		}
		if(minutes != 0) {
			duration.append(minutes + "m ");
		}
		
		return duration.toString();
	}

	@Override
	@PostConstruct
	public void initModel() {
		super.initModel();
		try {
			// Tags are fetched before the edit-mode return, so the tag getters still work when no
			// events are loaded.
			this.tagList = this.apiProvider.getTagList(this.accountId, 
					EnumSet.of(TagGroupType.EVENT_TAGS, TagGroupType.FEATURED_EVENT_TAGS));
			this.pageNumberParam = this.request.getParameter("paramPageNumber");
			this.currentSearchTag = this.request.getParameter("currentSearchTag");
			if (this.currentSearchTag != null) {
				// Overwritten below once events are fetched.
				this.pageCount = 1;
			}else {
				this.pageCount = 2;
			}
			// In edit/preview mode real events are loaded only when explicitly requested
			if(this.wcmMode == WCMMode.PREVIEW || this.wcmMode == WCMMode.EDIT) {
				if (this.showRealData == null || this.showRealData == false) {
					return;
				}
			}
			if (this.daysNo == null) {
				this.daysNo = 365;
			}
			// The window runs from today, after ConnectUtil.resetTime, to daysNo days later.
			Calendar currDate = ConnectUtil.resetTime(Calendar.getInstance());
			Date dateBegin = currDate.getTime();
			currDate.add(Calendar.DAY_OF_MONTH, this.daysNo);
			Date dateEnd = currDate.getTime();
			// Absent means null, which is passed through to the API unchanged.
			String folderId = this.request.getParameter("folder-id");
			int pageNumber = 0;
			if (this.pageNumberParam!= null){
				// A non-numeric value throws NumberFormatException, which the outer catch logs,
				// leaving eventList null.
				pageNumber = Integer.parseInt(pageNumberParam);
			}
			List<String> filterByTags = new ArrayList<>();
			if (this.currentSearchTag != null) {
				filterByTags.add(this.currentSearchTag);
			}
			
			// Paging arguments of 0 and 0 fetch every matching event, so list.size() is the total
			// count used for pageCount.
			List<EventImpl> list = apiProvider.getEventList(null, this.accountId, dateBegin, dateEnd, folderId, 
					filterByTags, null, "any", false, EventImpl.FilterFields.DATE_BEGIN.toString(), "asc", 0, 0, false);
			
			// This is a ceiling division that never goes below 1. For example, 20 events with
			// pageSize 10 give 2 pages, 21 give 3, and 0 events give 1. Without a pageSize (0) the
			// second call is not paged, so all events are on one page.
			if (this.pageSize == 0) {
				this.pageCount = 1;
			} else if (list.size()!=0 && list.size()%(this.pageSize) == 0 ) {
				this.pageCount = list.size()/this.pageSize;
			}else {
				this.pageCount = list.size()/this.pageSize + 1;
			}
			// Same filters as the first call, but limited to the requested page.
			list = apiProvider.getEventList(null, this.accountId, dateBegin, dateEnd, folderId, 
					filterByTags, null, "any", false, EventImpl.FilterFields.DATE_BEGIN.toString(), "asc", this.pageSize, pageNumber, false);
			this.eventList = new ArrayList<>();
			EventListItemImpl listItem;
            for (EventImpl eventItem:list) {
        		// Each event has its own try, so one event that fails is logged and skipped while
        		// the rest are still added.
        		try{
					String landingPage = ContentUtils.buildEventPagePath("landing", eventItem, null, this.session, 
							null, null, this.currentPage);

					// Responsive events register on their landing page, so both links point to the
					// same path.
					String registrationPage = landingPage;
					if (!eventItem.isResponsive()) {
						registrationPage = ContentUtils.buildEventPagePath("registration", eventItem, 
								null, this.session, null, null, this.currentPage);
					}

					// The page paths are relative, so they are prefixed with the event's author or
					// publish server URL depending on the instance run mode.
					if (this.slingSettingsService.getRunModes().contains("author")) {
						landingPage = eventItem.getAuthorServerUrl() + landingPage;
						registrationPage = eventItem.getAuthorServerUrl() + registrationPage;
					} else {
						landingPage = eventItem.getPublishServerUrl() + landingPage;
						registrationPage = eventItem.getPublishServerUrl() + registrationPage;
					}
	            	String eventTime = ConnectUtil.getLocalizedEventTime(eventItem.getBeginDate(), eventItem.getEndDate(), 
	            			this.dateFormat, this.timeFormat, eventItem.getLang(), this.request);
	        		String eventDuration = calculateEventDuration(eventItem);
	            	String eventLogo = eventItem.getEventLogo();
	            	// Without a logo, one of three bundled images is picked at random; a logo that
	            	// is set gets serverUrl prepended.
	            	if (eventLogo == null) {
	            		Random rand = new Random();
	            		eventLogo =  "/etc.clientlibs/adobeconnect/clientlibs/clientlib-site/resources/images/EventLogoPublish" +
	            				(rand.nextInt(3)+1) + ".png";
	            	}else {
	            		eventLogo = this.serverUrl + eventLogo;
	            	}
					listItem = new EventListItemImpl(
							eventItem.getName(), eventLogo, eventItem.getBriefInfo(), 
							eventTime, eventDuration, landingPage, registrationPage);
					this.eventList.add(listItem);
			    } catch (Exception ex) {
					logger.error("Unable to initialize event list: " + ex);
					logger.error(ex.getStackTrace().toString());
				}
			}
		} catch (ConnectServiceException ex) {
			logger.error("Unable to initialize event list. Connect Service Exception: " + ex);
			logger.error(ex.getStackTrace().toString());
		} catch (Exception ex) {
			logger.error("Unable to initialize event list: " + ex );
			logger.error(ex.getStackTrace().toString());
		}
	}

	public List<EventListItemImpl> getEventList() {
    	// Reads showRealData from properties again instead of the injected field. On an author
    	// instance with real data off and WCM not disabled, it returns new placeholder items;
    	// otherwise it returns eventList, which may be null after an early return or a failure.
    	Boolean showRealData = this.properties.get("showRealData", Boolean.class);
		if (this.isAuthor && (showRealData == null || !showRealData) 
				&& !wcmMode.equals(WCMMode.DISABLED)) {
			return getDummyEventList(); 
		}
		return this.eventList;
	}
	
	public List<Tag> getTagList() {		 
		// An unset showAllTags counts as false, here and in getIsShowTagPanel.
		if (Boolean.TRUE.equals(this.showAllTags)) {
			return this.tagList;
		}
		
		// The result keeps the order of tagList, and it is empty when no tags are selected.
		List<Tag> selectedTagList = new ArrayList<>();
		if(this.selectedTags == null || this.selectedTags.length == 0) {
			return selectedTagList;
		}
		
		for(Tag tag:this.tagList) {
			if (Arrays.asList(this.selectedTags).contains(tag.getTagId())){
				selectedTagList.add(tag);
			}
		}
		return selectedTagList;
	}
	
	 // Maps the currentSearchTag request parameter, a tag id, to that tag's name, and returns ""
	 // when the parameter is absent or matches no tag.
	 public String getCurrentSearchTag() { 
		 if(this.request.getParameter("currentSearchTag") == null) {
			 return "";
		 }
		 String searchTag = this.request.getParameter("currentSearchTag").toString();
		 for(Tag tag:this.tagList){
		     if(searchTag.equals(tag.getTagId())){
		    	 return tag.getTagName();
		     }
		 }
		 
		 return "";
	 }
	 
	 public int getPageCount() {
		 return this.pageCount;
	 }
	 
	 public String getComponentPath() {
		return this.componentContext.getResource().getPath();
	 }
	
	// Creates placeholder items that run from now to 2h 30m later, to match the fixed "2h 30m"
	// duration and "#" links; the preset eventTime is kept if localization throws.
	public List<EventListItemImpl> getDummyEventList(){
		List<EventListItemImpl> eventList = new ArrayList<>();
		
		String defaultBeginDate = LocalDateTime.now().toString();
        String defaultEndDate = LocalDateTime.now().plusHours(2).plusMinutes(30).toString();
        String eventTime = "29/04/2024 08:15 PM - 10:45 PM";
        
        try {
        	eventTime = ConnectUtil.getLocalizedEventTime(defaultBeginDate, defaultEndDate, 
        			this.dateFormat, this.timeFormat, "en", this.request);
        }catch (Exception ex) {
        	logger.warn("Not able to get localized time for current time");
        }
               
        Random rand = new Random();
        int eventCount;
        // The first page without a tag filter is filled up to pageSize, while other pages or
        // filtered views get a random count from 1 to pageSize.
        if (this.currentSearchTag == null  && (this.pageNumberParam == null || "0".equals(pageNumberParam))) {
        	eventCount = this.pageSize;
        }else {
        	eventCount = rand.nextInt(this.pageSize) + 1;
        }
        for (int i=0; i<eventCount; i++) {
        	EventListItemImpl eventListItem = new EventListItemImpl(
        			this.i18n.get("defaultEventName"), 
        			"/etc.clientlibs/adobeconnect/clientlibs/clientlib-site/resources/images/EventLogo" + (rand.nextInt(3)+1) + ".png", 
        			this.i18n.get("defaultEventInfoBrief"), eventTime, "2h 30m", "#", "#");
        	eventList.add(eventListItem);
        }
              
		return eventList;
	}
	
	// True when the position is not "none" and getTagList could return tags, meaning showAllTags
	// is true or selectedTags is non-empty.
	public boolean getIsShowTagPanel() {
		return !tagsPanelPosition.equals("none") && (Boolean.TRUE.equals(this.showAllTags) || (this.selectedTags != null && this.selectedTags.length != 0));
	}
	
	// Returns "" when custom fonts are disabled; otherwise it passes the seven eventName*
	// properties and null for the last three parameters. The font getters below follow the same
	// pattern with their own property prefix.
	public String getEventNameFontCSS() {
		if (isCustomFontDisabled()) {
			return "";
		}
		
		return ConnectUtil.getFontPropertiesCSS(
				this.properties.get("eventNameFontColor", String.class), 
				this.properties.get("eventNameFontSize", String.class), 
				this.properties.get("eventNameFontUnit", String.class), 
				this.properties.get("eventNameFontStyle", String.class), 
				this.properties.get("eventNameFontWeight", String.class), 
				this.properties.get("eventNameFontFamily", String.class), 
				this.properties.get("eventNameTextDecoration", String.class),
				null, null, null);
	}
	
	public String getEventTimeFontCSS() {
		if (isCustomFontDisabled()) {
			return "";
		}
		
		return ConnectUtil.getFontPropertiesCSS(
				this.properties.get("eventTimeFontColor", String.class), 
				this.properties.get("eventTimeFontSize", String.class), 
				this.properties.get("eventTimeFontUnit", String.class), 
				this.properties.get("eventTimeFontStyle", String.class), 
				this.properties.get("eventTimeFontWeight", String.class), 
				this.properties.get("eventTimeFontFamily", String.class), 
				this.properties.get("eventTimeTextDecoration", String.class),
				null, null, null);
	}
	
	public String getEventInfoFontCSS() {
		if (isCustomFontDisabled()) {
			return "";
		}
		
		return ConnectUtil.getFontPropertiesCSS(
				this.properties.get("eventInfoFontColor", String.class), 
				this.properties.get("eventInfoFontSize", String.class), 
				this.properties.get("eventInfoFontUnit", String.class), 
				this.properties.get("eventInfoFontStyle", String.class), 
				this.properties.get("eventInfoFontWeight", String.class), 
				this.properties.get("eventInfoFontFamily", String.class), 
				this.properties.get("eventInfoTextDecoration", String.class),
				null, null, null);
	}
	
	public String getEventDurationFontCSS() {
		if (isCustomFontDisabled()) {
			return "";
		}
		
		return ConnectUtil.getFontPropertiesCSS(
				this.properties.get("eventDurationFontColor", String.class), 
				this.properties.get("eventDurationFontSize", String.class), 
				this.properties.get("eventDurationFontUnit", String.class), 
				this.properties.get("eventDurationFontStyle", String.class), 
				this.properties.get("eventDurationFontWeight", String.class), 
				this.properties.get("eventDurationFontFamily", String.class), 
				this.properties.get("eventDurationTextDecoration", String.class),
				null, null, null);
	}
	
	// Reads properties with the tagRegisterButton prefix, not eventRegisterButton.
	public String getEventRegisterButtonFontCSS() {
		if (isCustomFontDisabled()) {
			return "";
		}
		
		return ConnectUtil.getFontPropertiesCSS(
				this.properties.get("tagRegisterButtonFontColor", String.class), 
				this.properties.get("tagRegisterButtonFontSize", String.class), 
				this.properties.get("tagRegisterButtonFontUnit", String.class),
				this.properties.get("tagRegisterButtonFontStyle", String.class), 
				this.properties.get("tagRegisterButtonFontWeight", String.class), 
				this.properties.get("tagRegisterButtonFontFamily", String.class),
				this.properties.get("tagRegisterButtonTextDecoration", String.class),
				null, null, null);
	}
	
	// Reads properties with the tagDetailsButton prefix.
	public String getEventDetailsButtonFontCSS() {
		if (isCustomFontDisabled()) {
			return "";
		}
		
		return ConnectUtil.getFontPropertiesCSS(
				this.properties.get("tagDetailsButtonFontColor", String.class), 
				this.properties.get("tagDetailsButtonFontSize", String.class), 
				this.properties.get("tagDetailsButtonFontUnit", String.class), 
				this.properties.get("tagDetailsButtonFontStyle", String.class), 
				this.properties.get("tagDetailsButtonFontWeight", String.class), 
				this.properties.get("tagDetailsButtonFontFamily", String.class), 
				this.properties.get("tagDetailsButtonTextDecoration", String.class),
				null, null, null);
	}
	
	public String getTagsTitleFontCSS() {
		if (isCustomFontDisabled()) {
			return "";
		}
		
		return ConnectUtil.getFontPropertiesCSS(
				this.properties.get("tagsTitleFontColor", String.class), 
				this.properties.get("tagsTitleFontSize", String.class), 
				this.properties.get("tagsTitleFontUnit", String.class), 
				this.properties.get("tagsTitleFontStyle", String.class), 
				this.properties.get("tagsTitleFontWeight", String.class), 
				this.properties.get("tagsTitleFontFamily", String.class), 
				this.properties.get("tagsTitleTextDecoration", String.class),
				null, null, null);
	}
	
	public String getTagsClearButtonFontCSS() {
		if (isCustomFontDisabled()) {
			return "";
		}
		
		return ConnectUtil.getFontPropertiesCSS(
				this.properties.get("tagsClearButtonFontColor", String.class), 
				this.properties.get("tagsClearButtonFontSize", String.class), 
				this.properties.get("tagsClearButtonFontUnit", String.class), 
				this.properties.get("tagsClearButtonFontStyle", String.class), 
				this.properties.get("tagsClearButtonFontWeight", String.class), 
				this.properties.get("tagsClearButtonFontFamily", String.class), 
				this.properties.get("tagsClearButtonTextDecoration", String.class),
				null, null, null);
	}
	
	public String getTagsCancelButtonFontCSS() {
		if (isCustomFontDisabled()) {
			return "";
		}

		return ConnectUtil.getFontPropertiesCSS(
				this.properties.get("tagsCancelButtonFontColor", String.class), 
				this.properties.get("tagsCancelButtonFontSize", String.class), 
				this.properties.get("tagsCancelButtonFontUnit", String.class), 
				this.properties.get("tagsCancelButtonFontStyle", String.class), 
				this.properties.get("tagsCancelButtonFontWeight", String.class), 
				this.properties.get("tagsCancelButtonFontFamily", String.class), 
				this.properties.get("tagsCancelButtonTextDecoration", String.class),
				null, null, null);
	}
	
	public String getTagsDoneButtonFontCSS() {
		if (isCustomFontDisabled()) {
			return "";
		}

		return ConnectUtil.getFontPropertiesCSS(
				this.properties.get("tagsDoneButtonFontColor", String.class), 
				this.properties.get("tagsDoneButtonFontSize", String.class), 
				this.properties.get("tagsDoneButtonFontUnit", String.class), 
				this.properties.get("tagsDoneButtonFontStyle", String.class), 
				this.properties.get("tagsDoneButtonFontWeight", String.class), 
				this.properties.get("tagsDoneButtonFontFamily", String.class),
				this.properties.get("tagsDoneButtonTextDecoration", String.class),
				null, null, null);
	}
	public String getTagListFontCSS() {
		if (isCustomFontDisabled()) {
			return "";
		}

		return ConnectUtil.getFontPropertiesCSS(
				this.properties.get("tagListFontColor", String.class), 
				this.properties.get("tagListFontSize", String.class), 
				this.properties.get("tagListFontUnit", String.class), 
				this.properties.get("tagListFontStyle", String.class), 
				this.properties.get("tagListFontWeight", String.class), 
				this.properties.get("tagListFontFamily", String.class),
				this.properties.get("tagListTextDecoration", String.class),
				null, null, null);
	}
	
	// Border color and width are added only when a border style other than "none" is set. For
	// example, style "solid", color "#ccc", width "1px" and fill "transparent" give "border-style:
	// solid; border-color: #ccc; border-width: 1px;background-color : transparent;". With nothing
	// set, the result is just ";".
	public String getTagsPanelColorCSS() {
		StringBuffer styleBuffer = new StringBuffer("");
		String fillStyle = this.properties.get("eventListTagsFillStyle", String.class);
		String fillColor = this.properties.get("eventListTagsFillColor", String.class);
		String borderStyle = this.properties.get("eventListTagsBorderStyle", String.class);
		String borderColor = this.properties.get("eventListTagsBorderColor", String.class);
		String borderWidth = this.properties.get("eventListTagsBorderWidth", String.class);

		if (borderStyle != null) {
			styleBuffer.append("border-style: ").append(borderStyle);
		}
		
		if (borderColor != null && borderStyle != null && !borderStyle.equals("none")) {
			styleBuffer.append("; border-color: ").append(borderColor);
		}
		
		if (borderWidth != null && borderStyle != null && !borderStyle.equals("none")) {
			styleBuffer.append("; border-width: ").append(borderWidth);
		}

		// An opaque fill with no color adds no background.
		if (fillStyle != null && fillColor != null && fillStyle.equals("opaque")){
			styleBuffer.append(";background-color : ").append(fillColor);
		}else if (fillStyle != null && fillStyle.equals("transparent")) {
			styleBuffer.append(";background-color : ").append("transparent");
		}

		styleBuffer.append(";");

		return styleBuffer.toString();
	}
 }
