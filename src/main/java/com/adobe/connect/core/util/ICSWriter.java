package com.adobe.connect.core.util;

import com.adobe.connect.core.models.impl.EventImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Url;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.util.ResourceLoader;

/**
 * Writes events as an iCalendar (RFC 5545) file: a VCALENDAR with the VTIMEZONE of the viewer's time
 * zone and one VEVENT per event.
 */
public class ICSWriter {

    /** Where the calendar library keeps its VTIMEZONE definitions, one "&lt;zone id&gt;.ics" each. */
    static final String ZONEINFO = "zoneinfo/";

    public ICSWriter() {
    }

    /**
     * Writes the calendar. The times are given in the time zone when the calendar library has a
     * definition for it (see {@link ConnectUtil#getValidIcal4jTimeZones()}), otherwise in UTC with no
     * VTIMEZONE. The definition is read from the library's own files, never fetched.
     *
     * @param events the events: UID is the sco-id, URL the domain name plus URL path
     * @param tz the time zone
     * @param organizerEmail the organizer's e-mail address; empty leaves ORGANIZER out
     * @param description the DESCRIPTION of every event
     * @return the calendar, UTF-8 encoded
     * @throws IOException when the calendar cannot be written
     */
    public ByteArrayOutputStream write(List<EventImpl> events, TimeZone tz, String organizerEmail,
            String description) throws IOException {
        Calendar calendar = new Calendar();
        calendar.getProperties().add(new ProdId("-//Event microsites//Calendar invite//EN"));
        calendar.getProperties().add(Version.VERSION_2_0);
        calendar.getProperties().add(CalScale.GREGORIAN);

        net.fortuna.ical4j.model.TimeZone timeZone = null;
        // A null stream means the library has no definition for this zone. Then timeZone stays
        // null and every time is written in UTC. Try-with-resources skips closing a null resource.
        try (InputStream in = ResourceLoader.getResourceAsStream(ZONEINFO + tz.getID() + ".ics")) {
            if (in != null) {
                // Only the file's first VTIMEZONE is used.
                VTimeZone vTimeZone = (VTimeZone) new CalendarBuilder().build(in).getComponent(Component.VTIMEZONE);
                timeZone = new net.fortuna.ical4j.model.TimeZone(vTimeZone);
                // The VTIMEZONE is added once and serves the TZID of every event.
                calendar.getComponents().add(vTimeZone);
            }
        } catch (ParserException e) {
            // Wrapping the parse failure keeps IOException as the only checked exception callers
            // handle.
            throw new IOException("Unable to read the time zone " + tz.getID(), e);
        }

        for (EventImpl event : events) {
            VEvent vEvent = new VEvent(toDateTime(event.getBeginDate(), timeZone),
                    toDateTime(event.getEndDate(), timeZone), event.getName());
            vEvent.getProperties().add(new Uid(event.getScoId()));
            vEvent.getProperties().add(new Description(description));
            if (organizerEmail != null && !organizerEmail.isEmpty()) {
                // URI.create throws IllegalArgumentException when the address holds characters not
                // allowed in a URI, such as a space.
                vEvent.getProperties().add(new Organizer(URI.create("mailto:" + organizerEmail)));
            }
            if (event.getDomainName() != null) {
                // The path is appended as it is, so the domain name must supply the scheme and
                // host.
                vEvent.getProperties().add(new Url(URI.create(event.getDomainName() + event.getUrlPath())));
            }
            calendar.getComponents().add(vEvent);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // False turns off validation, so the calendar is written even if it breaks a rule the
        // library would check.
        new CalendarOutputter(false).output(calendar, out);
        return out;
    }

    private static DateTime toDateTime(String isoDate, net.fortuna.ical4j.model.TimeZone timeZone) {
        Date date = ConnectUtil.parseDate(isoDate).getTime();
        if (timeZone != null) {
            // Written as local wall-clock time with a TZID that names the VTIMEZONE added above.
            return new DateTime(date, timeZone);
        }
        DateTime dateTime = new DateTime(date);
        // Without the UTC flag the time would be written as floating local time, with no zone at
        // all.
        dateTime.setUtc(true);
        return dateTime;
    }
}
