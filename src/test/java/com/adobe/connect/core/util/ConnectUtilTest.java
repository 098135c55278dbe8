/*
 * Tests ConnectUtil's date parsing and its two availability checks. A date string either carries
 * an offset, and both its instant and its wall-clock hour are kept, or it has none and takes the
 * JVM's default zone. The availability tests build events whose begin and end lie a given number
 * of hours from now, then compare the enum each check returns.
 */
package com.adobe.connect.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.connect.core.models.impl.EventImpl;
import com.adobe.connect.core.models.impl.EventInfoImpl;
import com.adobe.connect.core.models.impl.EventInfoImpl.RegistrationType;
import com.adobe.connect.core.servlets.LoginAvailability;
import com.adobe.connect.core.servlets.RegistrationAvailability;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ConnectUtilTest {

    @Test
    void parseDateKeepsTheOffsetOrUsesTheDefaultZone() {
        // 10:00 at +05:30 is 04:30 UTC, so the instant must equal 04:30Z while the Calendar, kept
        // in the +05:30 zone, still reads hour 10.
        Calendar withOffset = ConnectUtil.parseDate("2024-01-01T10:00:00.000+05:30");
        assertEquals(Instant.parse("2024-01-01T04:30:00Z").toEpochMilli(), withOffset.getTimeInMillis());
        assertEquals(10, withOffset.get(Calendar.HOUR_OF_DAY));
        assertEquals(TimeZone.getTimeZone("GMT+05:30").getRawOffset(), withOffset.getTimeZone().getRawOffset());

        // LocalDateTime.toString() forms: with fractions, and without seconds
        for (String local : new String[] { "2024-01-01T10:00:00.123456", "2024-01-01T10:00" }) {
            // Both local forms must parse, the one with microseconds and the one without seconds,
            // and each reads hour 10 in the default zone.
            Calendar noOffset = ConnectUtil.parseDate(local);
            assertEquals(TimeZone.getDefault().getID(), noOffset.getTimeZone().getID());
            assertEquals(10, noOffset.get(Calendar.HOUR_OF_DAY));
        }
    }

    /** Begin and end are given in hours from now. */
    @ParameterizedTest
    @CsvSource({
        "-3, -1, ADVANCE_AND_INTIME, false, TOO_LATE",
        " 1,  3, INTIME,             false, NOT_STARTED",
        " 1,  3, ADVANCE,            false, REGISTER",
        " 1,  3, ADVANCE_AND_INTIME, true,  SUBMIT",
        "-1,  1, ADVANCE,            false, TOO_LATE",
        "-1,  1, INTIME,             false, CAN_JOIN" })
    void registrationAvailability(int begin, int end, RegistrationType type, boolean approval,
            RegistrationAvailability expected) {
        // For example, an event that began an hour ago and ends in an hour gives TOO_LATE for
        // ADVANCE but CAN_JOIN for INTIME.
        assertEquals(expected, ConnectUtil.eventRegistrationAvailability(event(begin, end, type, approval)));
    }

    @ParameterizedTest
    @CsvSource({ "1, 3, NOT_STARTED", "-1, 1, CAN_LOGIN", "-3, -1, TOO_LATE" })
    void loginAvailability(int begin, int end, LoginAvailability expected) {
        assertEquals(expected,
                ConnectUtil.eventLoginAvailability(event(begin, end, RegistrationType.ADVANCE_AND_INTIME, false)));
    }

    private static EventInfoImpl event(int beginHours, int endHours, RegistrationType type, boolean approval) {
        OffsetDateTime now = OffsetDateTime.now();
        // Begin and end are ISO strings with the current offset, for example now plus 1 hour; the
        // registration type and the approval flag are the only other inputs the rows vary.
        return new EventInfoImpl("2001", "Event", null, "/event/", now.plusHours(beginHours).toString(),
                now.plusHours(endHours).toString(), null, null, null, null, null, "en", null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, EventImpl.EventCategory.LIVE, approval,
                type, false, false, false, 0, 0, null, null, false, null, null);
    }
}
