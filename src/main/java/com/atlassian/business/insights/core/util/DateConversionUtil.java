package com.atlassian.business.insights.core.util;

import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Converts between instants and the ISO-8601 offset date-times of the REST API.
 */
public class DateConversionUtil {

    private final TimeZoneManager timeZoneManager;

    public DateConversionUtil(TimeZoneManager timeZoneManager) {
        this.timeZoneManager = timeZoneManager;
    }

    /**
     * The start of the day {@code yyyy-MM-dd} in the product's time zone.
     */
    public Instant parseDateAsLocalStartOfDay(String date) {
        return LocalDate.parse(date).atStartOfDay(timeZoneManager.getDefaultTimeZone().toZoneId()).toInstant();
    }

    /**
     * Parses an ISO-8601 offset date-time such as {@code 2020-10-12T22:01:59Z} or {@code 2020-10-12T23:01:59+01:00}.
     */
    public static Instant parseIsoOffsetDatetime(String isoOffsetDatetime) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(isoOffsetDatetime, Instant::from);
    }

    /**
     * Formats an instant as an ISO-8601 offset date-time in the given zone; a zero offset is written {@code Z}.
     */
    public static String formatToIso(Instant instant, ZoneId zoneId) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atZone(zoneId));
    }
}
