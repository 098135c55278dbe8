/*
 * A Sling model that loads one event per request and exposes its details. initModel resolves the
 * zone id and sco-id from the request, gets an API provider from ConnectService using the session
 * id read from a cookie, and fetches the event into eventInfo. The zone id is taken from
 * ContentUtils first, then from the "zone-id" request attribute; the sco-id is taken from the
 * request parameter first, then from the attribute. Any failure is logged and leaves eventInfo
 * unset. All getters except getZoneId and getGradientStyleCSS forward to that loaded object, so
 * they rely on initModel having set it.
 */
package com.adobe.connect.core.models;

import com.adobe.connect.core.models.impl.EventImpl;
import com.adobe.connect.core.models.impl.EventInfoImpl;
import com.adobe.connect.core.servlets.APIProvider;
import com.adobe.connect.core.servlets.ConnectService;
import com.adobe.connect.core.util.ConnectUtil;
import com.adobe.connect.core.util.ContentUtils;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.models.annotations.Model;
import org.apache.sling.models.annotations.injectorspecific.OSGiService;
import org.apache.sling.models.annotations.injectorspecific.Self;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(adaptables = { Resource.class, SlingHttpServletRequest.class })
public class EventInfo extends Event {
	private final static Logger logger = LoggerFactory.getLogger(EventInfo.class);
	
	/* Defining SlingHttpServletRequest object */
	@Self
	private SlingHttpServletRequest request;
	
	// Supplies an API provider for a given session and zone.
	@OSGiService
	private ConnectService connectService;
	
	/* Event details loaded through the API provider */
	private EventInfoImpl eventInfo;
	// Set before any API call, so it keeps the resolved value even when the event fetch later
	// fails.
	private String zoneId;
	
	@PostConstruct
    private void initModel() {
		try { 
			// The request attribute is consulted only when ContentUtils yields null.
			zoneId = ContentUtils.getZoneID(request);
			
			/* If zoneId is not found, try to resolve it from request attribute.*/
			if(zoneId == null) {
				zoneId = (String)request.getAttribute("zone-id");
			}
			
			// The session id and zone id together select the API provider.
			String connectSessionId = ConnectUtil.getConnectSessionFromCookie(request);
	
			APIProvider apiProvider = connectService.getAPIProvider(connectSessionId, zoneId);
			
			// A sco-id request parameter takes precedence over a request attribute of the same
			// name.
			String scoId = request.getParameter("sco-id");
			/* If the scoId is not found as request parameter, try to resolve it from request attribute */
			if(scoId == null) {
				scoId = (String)request.getAttribute("sco-id");
			}
			
			/* Check if scoId is found */
			if(scoId != null) {
				// This inner catch keeps a failed fetch from reaching the outer handler; either
				// way eventInfo stays null.
				try {
					eventInfo = apiProvider.getEvent(scoId);
				} catch (Exception ex) {
					logger.error("Error initializing EventInfo Model. " + ex);
				}
			}
		} catch (Exception ex) {
			// Covers the zone, cookie and provider steps; a throw there skips the event fetch
			// entirely.
			logger.error("Error initializing EventInfo Model. " + ex);
		}
    }
	
    // Each getter from here on reads the EventInfoImpl loaded in initModel and adds no logic of
    // its own.
    public String getEventBannerSmall() { return eventInfo.getEventBannerSmall(); }
    public String getEventBannerSmallAltText() { return eventInfo.getEventBannerSmallAltText(); }
    public String getSpeakerImage() { return eventInfo.getSpeakerImage(); }
    public String getSpeakerImageAltText() { return eventInfo.getSpeakerImageAltText(); }
    public String getSpeakerName() { return eventInfo.getSpeakerName(); }
    public String getSpeakerBriefOverview() { return eventInfo.getSpeakerBriefOverview(); }
    public String getSpeakerDetailedOverview() { return eventInfo.getSpeakerDetailedOverview(); }
    public String getLoginURL() { return eventInfo.getLoginURL(); }
    public String getRegLoginURL() { return eventInfo.getRegLoginURL(); }
    public boolean isApprovalRequired() { return eventInfo.isApprovalRequired(); }
    public EventInfoImpl.RegistrationType getRegistrationType() { return eventInfo.getRegistrationType(); }
    public boolean isPasswordBypass() { return eventInfo.isPasswordBypass(); }
    public boolean isSocialEnabled() { return eventInfo.isSocialEnabled(); }
    public boolean isEnded() { return eventInfo.isEnded(); }
    public boolean isRegistrationLimitEnabled() { return eventInfo.isRegistrationLimitEnabled(); }
    public int getRegistrationLimit() { return eventInfo.getRegistrationLimit(); }
    public int getNumberRegisteredUsers() { return eventInfo.getNumberRegisteredUsers(); }
    public String getEventStatus() { return eventInfo.getEventStatus(); }
    // The only mutator; it changes the status on the loaded event object, so later getEventStatus
    // calls on this model return the new value.
    public void setEventStatus(String status) { eventInfo.setEventStatus(status); }
    public EventInfoImpl.EventType getEventType() { return eventInfo.getEventType(); }
    public boolean getLoginIsEmail() { return eventInfo.getLoginIsEmail(); }
    public String getSCTrackingScoNameSignature() { return eventInfo.getSCTrackingScoNameSignature(); }
    public String getEventGuestPolicy() { return eventInfo.getEventGuestPolicy(); }
    public String getBeginDate() { return eventInfo.getBeginDate(); }
    public String getEndDate() { return eventInfo.getEndDate(); }
    public String getDateModified() { return eventInfo.getDateModified(); }
    public String getName() { return eventInfo.getName(); }
    public String getUrlPath() { return eventInfo.getUrlPath(); }
    public String getLang() { return eventInfo.getLang(); }
    public String getTimeZone() { return eventInfo.getTimeZone(); }
    public String getBriefInfo() { return eventInfo.getBriefInfo(); }
    public String getDescription() { return eventInfo.getDescription(); }
    public String getDuration() { return eventInfo.getDuration(); }
    public EventImpl.EventCategory getEventCategory() { return eventInfo.getEventCategory(); }
    public String getEventLogo() { return eventInfo.getEventLogo(); }
    public String getEventLogoAltText() { return eventInfo.getEventLogoAltText(); }
    public String getScoId() { return eventInfo.getScoId(); }
    public String getDomainName() { return eventInfo.getDomainName(); }
    public String getAccountId() { return eventInfo.getAccountId(); }
    public List<Tag> getTagList() { return eventInfo.getTagList(); }
    public String getEventTemplatePath() { return eventInfo.getEventTemplatePath(); }
    public String getEventBannerLarge() { return eventInfo.getEventBannerLarge(); }
    public String getEventBannerLargeAltText() { return eventInfo.getEventBannerLargeAltText(); }
	
    // Independent of the event fetch; it is null only if neither ContentUtils nor the request
    // attribute gave a zone.
    public String getZoneId() { return zoneId; }
	// Comes from a static utility and does not depend on the request or the loaded event.
	public String getGradientStyleCSS() { return ConnectUtil.getGradientStyleCSS(); }
}
