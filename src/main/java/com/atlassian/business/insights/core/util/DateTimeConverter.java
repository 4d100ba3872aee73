package com.atlassian.business.insights.core.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * Formats the date-time cells of exported CSV files.
 */
public final class DateTimeConverter {

    private DateTimeConverter() {
    }

    /**
     * The CSV form of an instant: ISO-8601 in UTC, to the second, e.g. {@code 2020-10-12T22:01:59Z}.
     */
    public static String convertTimestampToDateTime(Instant instant) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC));
    }

    public static Instant convertJodaInstantToJavaInstant(org.joda.time.Instant instant) {
        return Instant.ofEpochMilli(instant.getMillis());
    }
}
