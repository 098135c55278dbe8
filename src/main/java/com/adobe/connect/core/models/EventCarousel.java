/*
 * Builds the slides of an event carousel and exposes its timing and font settings to the view. In
 * edit or preview mode initModel fills the slide map with four placeholder slides; otherwise it
 * loads the featured tags, fetches matching events from the API provider and turns each event into
 * a Slide with a banner, an absolute landing page link and a localized time. Slides live in an
 * insertion-ordered map keyed by a name unique within this component, so getCrouselData returns
 * them in the order they were added and hasCarouselData reports whether any exist. The map is
 * filled only during initModel, so the getters read what that call left behind.
 */
package com.adobe.connect.core.models;

import com.adobe.connect.core.common.Constants;
import com.adobe.connect.core.models.impl.AbstractConnectComponentImpl;
import com.adobe.connect.core.models.impl.EventImpl;
import com.adobe.connect.core.models.impl.EventInfoImpl;
import com.adobe.connect.core.models.impl.Slide;
import com.adobe.connect.core.util.ConnectUtil;
import com.adobe.connect.core.util.ContentUtils;
import com.day.cq.wcm.api.WCMMode;
import com.day.text.Text;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.models.annotations.Model;
import org.apache.sling.models.annotations.Optional;
import org.apache.sling.models.annotations.injectorspecific.ValueMapValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model class for carousel component.
 */
@Model (
        adaptables = { Resource.class, SlingHttpServletRequest.class }
)
public class EventCarousel extends AbstractConnectComponentImpl {

    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(EventCarousel.class);

    /**
     * A map to store the carousel items.
     */
    private Map<String, Slide> slides = new LinkedHashMap<>();


    /**
     * The value of campaign id.
     */
    private String campaignId;

    /**
     * Time duration each carousel item will be shown in milliseconds.
     */
    @ValueMapValue
    @Optional
    private String playSpeed;

    /**
     * The time duration in ms for transition between two images.
     */
    @ValueMapValue
    @Optional
    private String transTime;

    /**
     * Info of an eventInfo.
     */
    private EventInfoImpl eventInfo;

    @PostConstruct
    @Override
    public void initModel() {
        // The parent's initialization runs before any inherited field used below, such as request,
        // apiProvider or accountId, is read.
        super.initModel();
        try {
            // Edit and preview modes get placeholder slides, so authors see a filled carousel
            // without any call to the event API.
            if (!isPublishServer()) {
                createCarouselDummyData();
            } else {

                // The campaign-id request parameter, null when absent, is kept and passed into
                // each landing page path.
                campaignId = request.getParameter("campaign-id");
                // throws if the connect info node is missing
                currentNode.getSession().getNode(Constants.CONNECTINFO_NODE_PATH);
                // Only tags in the FEATURED_EVENT_TAGS group are requested; their ids become the
                // tag filter for the event query, and no tags still yields an empty id list rather
                // than null.
                List<Tag> tagList =  apiProvider.getTagList(accountId, EnumSet.of(TagGroupType.FEATURED_EVENT_TAGS));
                List<String> tagIdList = new ArrayList<>();
                for (Tag tag : tagList) {
                    tagIdList.add(tag.getTagId());
                }

                // Taken straight from the request, so it is null when the parameter is absent.
                String folderId = request.getParameter("folder-id");
                Date dateBegin = Calendar.getInstance().getTime();

                // Queries events with the current time, the folder and the featured tag ids,
                // sorted on the DATE_BEGIN field in "asc" order; a null result would throw on
                // isEmpty and be logged by the catch below.
                List<EventImpl> eventList = apiProvider.getEventList(null, accountId, dateBegin, null, folderId, tagIdList, null,
                        "any", false,
                        EventImpl.FilterFields.DATE_BEGIN.toString(), "asc", 0, 0, false);
                if (!eventList.isEmpty()) {
                    // Slide names are prefixed with "cqc-" and this resource's node name, so a
                    // resource named carousel gives "cqc-carousel-" and two carousels on one page
                    // do not share slide names.
                    String pfx = "cqc-" + Text.getName(currentResource.getPath()) + "-";
                    for (EventImpl event : eventList) {
                        String banner;
                        boolean hasImage = true;
                        String bannerRelativePath = event.getEventBannerLarge();
                        // A banner counts only when its relative path is non-empty; it is then
                        // made absolute with the event's domain, falling back to the inherited
                        // serverUrl when the event has none.
                        if (bannerRelativePath != null && !"".equals(bannerRelativePath)) {
                            String domainName = event.getDomainName();
                            if (domainName == null || "".equals(domainName)) {
                                domainName = serverUrl;
                            }
                            banner = domainName + bannerRelativePath;
                        } else {
                            // Events without a banner get the bundled placeholder image instead.
                            banner = "/etc.clientlibs/adobeconnect/clientlibs/clientlib-site/resources/images/CarouselNoImage.png";
                            hasImage = true;
                        }
                        String preview = request.getParameter("preview");
                        String landPageUrl = ContentUtils.buildEventPagePath("landing", event, null, session, campaignId, preview, currentPage);
                        // The landing path is made absolute with the event's author server URL on
                        // an instance running the author run mode and with its publish server URL
                        // otherwise; this checks run modes, not the WCM mode.
                        if (slingSettingsService.getRunModes().contains("author")) {
                            landPageUrl = event.getAuthorServerUrl() + landPageUrl;
                        } else {
                            landPageUrl = event.getPublishServerUrl() + landPageUrl;
                        }


                        // Strips every non-word character from the event name, so "Q3 Launch!"
                        // becomes "Q3Launch", for use as the slide id.
                        String slideId = event.getName().replaceAll("\\W", "");
                        Slide slide = new Slide(event.getName(), event.getBriefInfo(), banner, slideId, landPageUrl,
                                                    event.getBeginDate(), event.getEndDate());
                        // The slide time uses the fixed patterns "d MMM yyyy" and "hh:mm a" in the
                        // event's own language.
                        slide.setTimeZoneTime(ConnectUtil.getLocalizedEventTime(event.getBeginDate(), event.getEndDate(), "d MMM yyyy",
                                                                                    "hh:mm a", event.getLang(), request));
                        slide.setHasImage(hasImage);
                        // now, obtain a unique name...
                        String name = pfx + slide.name;
                        // Appends a counter until the key is free: if "cqc-carousel-Demo" is taken
                        // the next try is "cqc-carousel-Demo0", then "cqc-carousel-Demo1", because
                        // idx is read before it is incremented.
                        for (int idx = 0; slides.containsKey(name); name = pfx + slide.name + idx++);
                        slide.name = name;
                        // Storing under the unique name keeps an earlier slide with the same name
                        // from being overwritten.
                        slides.put(name, slide);
                    }
                }
            }

        } catch (Exception ex) {
            // Any failure ends the loop early; slides added before it stay in the map and are
            // still returned by getCrouselData.
            logger.error("Error initializing EventInfo Model. " + ex);
        }
    }

    private boolean isPublishServer() {
        // True whenever the WCM mode is neither EDIT nor PREVIEW, so every other mode is treated
        // as live and loads real events.
        return !wcmMode.equals(WCMMode.EDIT) && !wcmMode.equals(WCMMode.PREVIEW) ? true : false;
    }

    /**
     * Gets the list of slides of carousel component.
     * @return the list of slides.
     */
    public List<Slide> getCrouselData() {
        // Returns a fresh list in the map's insertion order, so callers changing the list do not
        // touch the map.
        return new ArrayList<>(slides.values());
    }

    /**
     * Creates the data for carousel component in case of authoring mode.
     */
    private void createCarouselDummyData() {
        Slide slide;
        Date date = new Date();
        // Placeholder slides span from now until two months later.
        String currentDate = getCurrentDummyDate(date);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 2);
        String cielingCurrentDate = getCurrentDummyDate(calendar.getTime());

        slide = new Slide(i18n.get("defaultEventName"), null, "/etc.clientlibs/adobeconnect/clientlibs/clientlib-site/resources/images/CarouselDefault1.png",
                            "1", null, currentDate, cielingCurrentDate);
        // Fixed keys "1" to "4" are used since placeholder names cannot collide; the fourth slide
        // reuses the first image.
        slides.put("1", slide);
        slide = new Slide(i18n.get("defaultEventName"), null, "/etc.clientlibs/adobeconnect/clientlibs/clientlib-site/resources/images/CarouselDefault2.png",
                            "2", null, currentDate, cielingCurrentDate);
        slides.put("2", slide);
        slide = new Slide(i18n.get("defaultEventName"), null, "/etc.clientlibs/adobeconnect/clientlibs/clientlib-site/resources/images/CarouselDefault3.png",
                            "3", null, currentDate, cielingCurrentDate);
        slides.put("3", slide);
        slide = new Slide(i18n.get("defaultEventName"), null, "/etc.clientlibs/adobeconnect/clientlibs/clientlib-site/resources/images/CarouselDefault1.png",
                            "4", null, currentDate, cielingCurrentDate);
        slides.put("4", slide);
    }

    private String getCurrentDummyDate(Date currentDate) {
        // Formats with milliseconds and an offset suffix; since the zone is fixed at GMT+05:30 the
        // offset always prints as +05:30 whatever the server's own zone is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
        return dateFormat.format(currentDate);
    }

    /**
     * Returns true if the carousel data present.
     * @return true of carousel data present
     */
    public boolean hasCarouselData() {
        // True for the four placeholder slides in authoring as well as for any loaded event.
        return (slides.size() >= 1);
    }

    /**
     * Returns the play speed between carousel slides.
     * @return play speed
     */
    public String getPlaySpeed() {
        // An unset playSpeed falls back to "6000" milliseconds per slide; a set value is returned
        // as stored, without checking that it is numeric.
        if (playSpeed == null) {
            return "6000";
        } else {
            return playSpeed;
        }
    }

    /**
     * Returns the transition speed between carousel slides.
     * @return transition speed
     */
    public String getTransTime() {
        // An unset transTime falls back to a 1000 millisecond transition; a set value is returned
        // as stored.
        if (transTime == null) {
            return "1000";
        } else {
            return transTime;
        }
    }

    /**
     * Returns the CSS for the event title.
     * @return the CSS string.
     */
    public String getEventTitleFontCSS() {
        // When the inherited isCustomFontDisabled reports true, no inline CSS is emitted at all.
        if (isCustomFontDisabled()) {
            return "";
        }
        // Passes the seven eventTitle properties, each null when unset, and null for the last
        // three arguments.
        return ConnectUtil.getFontPropertiesCSS(properties.get("eventTitleFontColor", String.class),
                                                    properties.get("eventTitleFontSize", String.class),
                                                    properties.get("eventTitleFontUnit", String.class),
                                                    properties.get("eventTitleFontStyle", String.class),
                                                    properties.get("eventTitleFontWeight", String.class),
                                                    properties.get("eventTitleFontFamily", String.class),
                                                    properties.get("eventTitleTextDecoration", String.class),
                                                    null, null, null
                                                    );
    }

    /**
     * Returns the CSS for the event time.
     * @return the CSS string.
     */
    public String getEventTimeFontCSS() {
        if (isCustomFontDisabled()) {
            return "";
        }
        // Same as the title CSS, but built from the eventTime properties.
        return ConnectUtil.getFontPropertiesCSS(properties.get("eventTimeFontColor", String.class),
                                                    properties.get("eventTimeFontSize", String.class),
                                                    properties.get("eventTimeFontUnit", String.class),
                                                    properties.get("eventTimeFontStyle", String.class),
                                                    properties.get("eventTimeFontWeight", String.class),
                                                    properties.get("eventTimeFontFamily", String.class),
                                                    properties.get("eventTimeTextDecoration", String.class),
                                                    null, null, null
                                                    );
    }
}
