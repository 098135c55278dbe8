/*
 * A Sling model for image components that can load event details by sco-id through the inherited
 * API provider and then builds the image's src URL, inline CSS, element id, title and alt text.
 * The component's resource type chooses which event asset, alt text and defaults apply, and the
 * page's content resource type switches email pages to fixed pixel widths and bundled default
 * images. The server URL helpers parse the inherited serverUrl with java.net.URI. Every getter
 * runs after initModel, which is the only place eventInfo is set.
 */
package com.adobe.connect.core.models;

import com.adobe.connect.core.models.impl.AbstractConnectComponentImpl;
import com.adobe.connect.core.models.impl.EventInfoImpl;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.PostConstruct;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.models.annotations.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adaptable from a resource or a request, so one model serves both ways of adapting.
 */
@Model(adaptables = { Resource.class, SlingHttpServletRequest.class })
public class EventImage extends AbstractConnectComponentImpl {
	// Event details fetched by sco-id; stays null when scoId is null or the fetch throws, and
	// getAlt and getImageUrl then fall back to authored properties or bundled defaults.
	private EventInfoImpl eventInfo;
    private final static Logger logger = LoggerFactory.getLogger(EventImage.class);
	
    @PostConstruct
    public void initModel(){
    	// Base initialization runs first because scoId and apiProvider, read just below, are
    	// inherited fields.
    	super.initModel();
    	
    	/* Check if scoId is defined */
    	if(scoId != null) {
    		try {
				eventInfo = apiProvider.getEvent(scoId);
			} catch (Exception ex) {
				// The failure is only logged, so eventInfo stays null and rendering goes on with
				// the fallbacks.
				logger.error("Error initializing EventInfo Model. " + ex);
			}
    	}
    }
    
	public String getFileReference() { return properties.get("fileReference", ""); }
	// A stored height is taken as a pixel count, e.g. height 250 gives "250px"; with no stored
	// height the result is "100%".
	public String getHeight() { 
		if(properties.get("height", null) != null) {
			return properties.get("height") + "px";
		} else {
			return "100%";
		}
	}
	/* Title text is prioritized as much as possible */
	public String getTitle() { 
		// A non-empty authored alt is also used as the title; otherwise getAlt is asked, and since
		// authored alt is empty here it can only yield event alt text or "".
		if(!properties.get("alt", "").equals("")) {
			return properties.get("alt", String.class);
		} else {
			return this.getAlt();
		}
	}
	
	/* Alt text is prioritzed as much as possible */
	public String getAlt() {
		// Event alt text for the matching resource type beats authored alt; if that text is null,
		// or the type has no event alt text (e.g. accountlogo), authored alt or "" is returned.
		if(eventInfo != null) {
			if(resourceType.equals("adobeconnect/components/eventbannerlarge") &&
			   eventInfo.getEventBannerLargeAltText() != null) {
				return eventInfo.getEventBannerLargeAltText();
			} else if(resourceType.equals("adobeconnect/components/eventbannersmall") &&
					  eventInfo.getEventBannerSmallAltText() != null) {
				return eventInfo.getEventBannerSmallAltText();
			} else if(resourceType.equals("adobeconnect/components/speakerimage") &&
					  eventInfo.getSpeakerImageAltText() != null) {
				return eventInfo.getSpeakerImageAltText();
			} else if(resourceType.equals("adobeconnect/components/eventlogo") &&
					  eventInfo.getEventLogoAltText() != null) {
				return eventInfo.getEventLogoAltText();
			}
		} 
		
		return properties.get("alt", "");
	}
	
	public String getDescription() { return properties.get("jcr:description", ""); }
	public String getServerUrl() { return serverUrl; }
	public String getDomainName() {
		try {
			// Only the host is returned, without scheme, port or path; a parsable URL with no host
			// part gives null from getHost.
			URI uri = new URI(serverUrl);			
			return uri.getHost();
		} catch (URISyntaxException ex) {
			/* If the server URL can't be parsed, just return whole server URL */
			return serverUrl;
		}
	}
	public String getServerUrlScheme() {
		try {
			URI uri = new URI(serverUrl);			
			// Returns null when the URL parses but has no scheme; "http" is used only when parsing
			// fails.
			return uri.getScheme();
		} catch (URISyntaxException ex) {
			/* If the server URL can't be parsed, fall back to "http" */
			return "http";
		}
	}
	
	public String getZoneId() {
		return zoneId;
	}
	
	/*
	 * Helper method to prepare CSS string for image style.
	 * Uses preWidth and preHeight as fallback values of width and height
	 * when no size selector is set or the image is responsive.
	 */
	private String prepareCSS(String preWidth, String preHeight) {
		// Size rules are appended first, then exactly one position rule, so the result always ends
		// with either a float or auto margins.
		StringBuilder imageStyle = new StringBuilder();
       
		String sizeSelector = properties.get("sizeSelector", String.class);
		// With no size selector or "responsive", the caller's fallbacks apply; e.g. a speaker
		// image on a non-email page gets "width: 100%;height: 100%;" and an email page passes ""
		// as height so no height rule is added.
		if(sizeSelector == null || sizeSelector.equals("responsive")) {
			imageStyle.append("width: " + preWidth + ";");
			if(!preHeight.equals("")) {
				imageStyle.append("height: " + preHeight + ";");
			}
		} else if(sizeSelector != null && sizeSelector.equals("maintainAspectRatio")) {
			// Only one dimension is set, named by dimensionSelector, so the browser keeps the
			// aspect ratio; e.g. selector "width" and dimension 300 give "width:300px; ". If
			// either property is missing no size rule is written.
			String dimensionSelector = properties.get("dimensionSelector", String.class);;
			String dimensionSize     = properties.get("dimension", String.class);
			if(dimensionSelector != null && dimensionSize != null) {
				imageStyle.append(dimensionSelector + ":");
				imageStyle.append(dimensionSize);
				imageStyle.append("px; ");
			}
		} else if(sizeSelector != null && sizeSelector.equals("customSize")) {
			// Width and height are added independently, each only if stored; any other selector
			// value adds no size rule at all.
			String width = properties.get("width", String.class);
			if(width != null) {
				imageStyle.append("width:");
				imageStyle.append(width);
				imageStyle.append("px; ");
			}
			
			String height = properties.get("height", String.class);
			if(height != null) {
				imageStyle.append("height:");
				imageStyle.append(height);
				imageStyle.append("px; ");
			}			
		}
		
		/* Prepare position of the image */
		String position = properties.get("imagePosition", String.class);
		// Only "left" and "right" float the image; any other value, or none, centres it with auto
		// margins.
		if(position != null && (position.equals("left") || position.equals("right"))) {
			imageStyle.append("float:");
			imageStyle.append(position);
			imageStyle.append("; ");
		} else { 
			imageStyle.append("margin-left: auto; margin-right: auto;");
		}
		 
		return imageStyle.toString();		
	}
	
	public String getImageCSS() {
		/* Defaults here are used in case no size properties have been set */
		String pageType = currentPage.getContentResource().getResourceType();
		if(resourceType.equals("adobeconnect/components/speakerimage")) {
			if(pageType.equals("adobeconnect/components/emailpage")) {
				return this.prepareCSS("75px", "");
			} else {
				return this.prepareCSS("100%", "100%");
			}
		} else if(resourceType.equals("adobeconnect/components/eventbannersmall")) {
			return this.prepareCSS("600px", "");
		} else if(resourceType.equals("adobeconnect/components/eventbannerlarge")) {
			if(pageType.equals("adobeconnect/components/emailpage")) {
				return this.prepareCSS("600px", "");
			} else {
				return this.prepareCSS("100%", "100%");
			}
		} else if(resourceType.equals("adobeconnect/components/accountlogo")) {
			if(pageType.equals("adobeconnect/components/emailpage")) {
				return this.prepareCSS("360px", "");
			} else {
				return this.prepareCSS("100%", "100%");	
			}
		} else if(resourceType.equals("adobeconnect/components/eventlogo")) {
			if(pageType.equals("adobeconnect/components/emailpage")) {
				return this.prepareCSS("200px", "");
			} else {
				return this.prepareCSS("100%", "100%");	
			}
		} else {
			return "";
		}
	}
	
	/* Helper method, returns src string for images */
	public String getImageUrl() {
		// The page type matters because email pages replace a missing event asset with a bundled
		// default instead of null.
		String pageType = currentPage.getContentResource().getResourceType();
		
		if(resourceType.equals("adobeconnect/components/speakerimage")) {
			// On email pages a missing event image falls back to the bundled default, while
			// elsewhere it returns null; eventInfo is checked first, so an event that was not
			// loaded in initModel also gets the default.
			if(eventInfo != null &&
			  (eventInfo.getSpeakerImage() != null ||
					   !pageType.equals("adobeconnect/components/emailpage")	
			   )
			) {
				// Event asset paths are prefixed with serverUrl to form an absolute src.
				if(eventInfo.getSpeakerImage() != null) {
					return serverUrl + eventInfo.getSpeakerImage();
				} else {
					return null;
				}
			} else {
				return "/etc.clientlibs/adobeconnect/clientlibs/clientlib-site/resources/images/SpeakerImageDefault.png";
			}
		} else if(resourceType.equals("adobeconnect/components/eventbannersmall")) {
			// Same rule as the speaker image: event banner if present, null on non-email pages
			// without one, bundled default on email pages or when eventInfo is null.
			if(eventInfo != null &&
		       (eventInfo.getEventBannerSmall() != null ||
				!pageType.equals("adobeconnect/components/emailpage")	
			   )
			) {
				if(eventInfo.getEventBannerSmall() != null) {
					return serverUrl + eventInfo.getEventBannerSmall();
				} else  {
					return null;
				}
			} else {
				return "/etc.clientlibs/adobeconnect/clientlibs/clientlib-site/resources/images/EventBannerSmall.png";
			}
		} else if(resourceType.equals("adobeconnect/components/eventbannerlarge")) {
			if(eventInfo != null &&
				       (eventInfo.getEventBannerLarge() != null ||
						!pageType.equals("adobeconnect/components/emailpage")	
					   )
					) {
				if(eventInfo.getEventBannerLarge() != null) {
					return serverUrl + eventInfo.getEventBannerLarge();
				} else  {
					return null;
				}
			} else {
				return "/etc.clientlibs/adobeconnect/clientlibs/clientlib-site/resources/images/EventBannerLarge.png";
			}
		} else if(resourceType.equals("adobeconnect/components/eventlogo")) {
			if(eventInfo != null &&
				       (eventInfo.getEventLogo() != null ||
						!pageType.equals("adobeconnect/components/emailpage")	
					   )
					) {
				if(eventInfo.getEventLogo() != null) {
					return serverUrl + eventInfo.getEventLogo();
				} else  {
					return null;
				}
			} else {
				return "/etc.clientlibs/adobeconnect/clientlibs/clientlib-site/resources/images/EventLogo1.png";
			}
		} else if(resourceType.equals("adobeconnect/components/accountlogo")) {
			// Built only from serverUrl and accountId, with no event lookup; e.g. accountId 123
			// gives serverUrl + "/_a123/webappBanner/custom/images/logos/banner_logo.png".
			return serverUrl + "/_a" + accountId + "/webappBanner/custom/images/logos/banner_logo.png";
		} else {
			return null;
		}
	}
	
	public String getImgId() {
		// An authored imgId overrides the per-type default id; an unknown type with no imgId
		// yields null.
		if(properties.get("imgId", String.class) != null) {
			return properties.get("imgId", String.class);
		}
		
		if(resourceType.equals("adobeconnect/components/speakerimage")) {
			return "speaker_img";
		} else if(resourceType.equals("adobeconnect/components/eventbannersmall")) {
			return "event_banner_small_img";
		} else if(resourceType.equals("adobeconnect/components/eventbannerlarge")) {
			return "event_banner_large_img";
		} else if(resourceType.equals("adobeconnect/components/eventlogo")) {
			return "event_logo_img";
		} else if(resourceType.equals("adobeconnect/components/accountlogo")) {
			return "account_logo_img";
		} else {
			return null;
		}
	}
}
