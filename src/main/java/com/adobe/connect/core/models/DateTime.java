package com.adobe.connect.core.models;

import com.adobe.connect.core.models.impl.AbstractConnectComponentImpl;
import com.adobe.connect.core.models.impl.EventInfoImpl;
import com.adobe.connect.core.models.impl.TimeZoneImpl;
import com.adobe.connect.core.util.ConnectUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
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
 * The model class for dateTime component.
 */
@Model (
        adaptables = { Resource.class, SlingHttpServletRequest.class }
)
public class DateTime extends AbstractConnectComponentImpl {

    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(EventInfo.class);

    /**
     * The default start date of the event.
     */
    private String defaultBeginDate;


    /**
     * The default end date of the event.
     */
    private String defaultEndDate;

    /**
     * The default language for locale comparison.
     */
    private static String defaultLang = "en";

    /**
     * time format for time.
     */
    @ValueMapValue
    @Optional
    private String timeFormat;

    /**
     * date format for date.
     */
    @ValueMapValue
    @Optional
    private String dateFormat;

    /**
     * date time format.
     */
    @ValueMapValue
    @Optional
    private String dateTimeFormat;

    /**
     * Info of an eventInfo.
     */
    private EventInfoImpl eventInfo;

    @PostConstruct
    @Override
    public void initModel() {
        super.initModel();
        // Fallback dates are ISO-8601 local date-times with no zone, used when no event is loaded.
        defaultBeginDate = LocalDateTime.now().toString();
        // The fallback end is two and a half hours after the fallback begin, e.g. 10:00 to 12:30.
        defaultEndDate = LocalDateTime.now().plusHours(2).plusMinutes(30).toString();
        if (scoId != null) {
            try {
                // A failed lookup leaves eventInfo null, so every getter below falls back to the
                // default dates and language.
                eventInfo = apiProvider.getEvent(scoId);
            } catch (Exception ex) {
                logger.error("Error initializing EventInfo Model. " + ex);
            }
        }
    }

    /**
     * Gets the time of the event according to the viewer's timezone and language.
     * @return The localized date and time of the event.
     */
    public String getEventTime() {
        try {
            if (eventInfo != null) {
                return ConnectUtil.getLocalizedEventTime(eventInfo.getBeginDate(), eventInfo.getEndDate(),
                                                            dateFormat, timeFormat, eventInfo.getLang(), request);
            } else {
                return ConnectUtil.getLocalizedEventTime(this.defaultBeginDate, this.defaultEndDate, dateFormat,
                                                            timeFormat, defaultLang, request);
            }
        } catch (Exception ex) {
            // The fallback is the raw ISO strings joined by " - ", not a localized value.
            logger.error("Not able to get event time. Returning current time" + ex);
            return defaultBeginDate + " - " + defaultEndDate;
        }
    }

    /**
     * Gets the duration of the event according to the viewer's language.
     * @return The duration of the event localized to the viewer's language.
     */
    public String getEventDuration() {
        try {
            if (eventInfo != null) {
                return ConnectUtil.getEventDuration(this.eventInfo.getBeginDate(), this.eventInfo.getEndDate(),
                        this.eventInfo.getLang(), this.i18n, this.request);
            } else {
                return ConnectUtil.getEventDuration(this.defaultBeginDate, this.defaultEndDate, defaultLang,
                        this.i18n, this.request);
            }
        } catch (Exception ex) {
            logger.error("Not able to get event duration. Returning default duration" + ex);
            // The fallback is a translated fixed text, not computed from the dates.
            return i18n.get("defaultEventDuration");
        }
    }

    /**
     * Gets the date time of he event according to the viewer's timezone and language.
     * @return The localized date and time of the event.
     */
    public String getEventStartTime() {
        try {
            if (eventInfo != null) {
                return ConnectUtil.getLocalizedEventStartTime(eventInfo.getBeginDate(), dateTimeFormat,
                        eventInfo.getLang(), request);
            } else {
                return ConnectUtil.getLocalizedEventStartTime(defaultBeginDate, dateTimeFormat, defaultLang, request);
            }
        } catch (Exception ex) {
            logger.error("Not able to get event time. Returning current time" + ex);
            // The fallback is the raw ISO begin string.
            return this.defaultBeginDate;
        }
    }

    /**
     * Gets the list of valid iCal4j time zones, marking the viewer's one as selected.
     * @return the time zone list
     */
    public List<TimeZoneImpl> getTimeZones() {
        List<TimeZoneImpl> timeZoneObjs = new ArrayList<>();
        try {
            LinkedList<String> timeZones = ConnectUtil.getValidIcal4jTimeZones();
            TimeZone selectedTimeZone = ConnectUtil.getTimeZone(request);
            new Date().getTime();

            for (String tzId : timeZones) {
                TimeZone tz = TimeZone.getTimeZone(tzId);
                // Raw offset only, so daylight saving is ignored; e.g. -18000000 ms becomes -300
                // minutes.
                int offset = tz.getRawOffset() / 60000;
                char sign = offset < 0 ? '-' : '+';
                // The sign is taken before dropping it, so offsets between -1 and -59 minutes
                // still print as negative.
                offset = Math.abs(offset);
                // For 330 minutes this gives h=5, m=30, shown as "UTC+05:30".
                int h = offset / 60;
                int m = offset % 60;
                boolean selected = false;
                if (tzId.equals(selectedTimeZone.getID())) {
                    selected = true;
                }
                // Underscores in the zone id become spaces for display only; the id itself stays
                // unchanged.
                String timeZoneOption = String.format("%1$s (UTC%2$c%3$02d:%4$02d)",
                        tzId.replace('_', ' '), sign, h, m);

                timeZoneObjs.add(new TimeZoneImpl(tzId, timeZoneOption, selected));
            }
        } catch (Exception ex) {
            // On any failure the entries built so far are returned, possibly an empty list.
            logger.error("Unable to get timezones " + ex);
        }
        return timeZoneObjs;
    }
}
